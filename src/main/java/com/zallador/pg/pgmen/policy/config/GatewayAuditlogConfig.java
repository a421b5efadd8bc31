package com.zallador.pg.pgmen.policy.config;

/**
 * This class represents the DestinationInfo for the gateway auditlog 
 * static processing destination
 *
 * It contains information about the gateway auditlog endpoint and the content of the events.
 */
public class GatewayAuditlogConfig extends DestinationConfig
{
  /** Unique number */
  private static final long serialVersionUID = 1L;
  /**
   * Constructor.
   */
  public GatewayAuditlogConfig()
  {
    // The only type here that includes request payload and headers. The copies made by
    // applyDestConfigs still have them reset to NONE.
    super(DestinationConfigType.GATEWAY_AUDITLOG);
    // Only the request payload and request headers are always included.
    _includeRequest = PayloadType.ALWAYS;
    _includeResponse = PayloadType.NONE;
    _includeRequestHeaders = PayloadType.ALWAYS;
    _includeResponseHeaders = PayloadType.NONE;
  }
}
