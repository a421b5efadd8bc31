package com.zallador.pg.pgmen.policy.config;

/**
 * This class represents the DestinationInfo for Gateway Metrics.
 *
 * It contains information about the API endpoint and the content of the events.
 */
public class MetricsConfig extends DestinationConfig
{
  /** Unique number */
  private static final long serialVersionUID = 1L;
  /**
   * Constructor.
   */
  public MetricsConfig()
  {
    // Uses the GATEWAY type, the same one PolicyActionFactory deploys gateway performance data
    // under.
    super(DestinationConfigType.GATEWAY);
    // Payloads will never be included.
    _includeRequestPayload = PayloadType.NONE;
    _includeResponsePayload = PayloadType.NONE;
    _includeRequestHeaders = PayloadType.NONE;
    _includeResponseHeaders = PayloadType.NONE;
  }
}
