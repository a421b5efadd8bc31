package com.zallador.pg.pgmen.policy.config;

/**
 * This class represents the DestinationInfo for the gateway global transaction info configuration
 *
 * It contains information about the gateway global transaction info configuration and the content of the events.
 */
public class GlobalTransactionInfoConfig extends DestinationConfig
{
  /** Unique number */
  private static final long serialVersionUID = 1L;
  /**
   * Constructor.
   */
  public GlobalTransactionInfoConfig()
  {
    // The class name differs from its type constant, GLOBAL_TRANSACTION_LIMITS. Headers are
    // excluded as well as payloads.
    super(DestinationConfigType.GLOBAL_TRANSACTION_LIMITS);
    // Payloads will never be included.
    _includeRequest = PayloadType.NONE;
    _includeResponse = PayloadType.NONE;
    _includeRequestHeaders = PayloadType.NONE;
    _includeResponseHeaders = PayloadType.NONE;
  }
}
