package com.zallador.pg.pgmen.policy.config;

/**
 * This class represents the DestinationInfo for Gateway license data.
 *
 * It contains information about the API endpoint and the content of the events.
 */
public class GatewayLicenseConfig extends DestinationConfig
{
  /** Unique number */
  private static final long serialVersionUID = 1L;

  /**
   * Constructor.
   */
  public GatewayLicenseConfig()
  {
    // Uses the GATEWAY_LICENSE type. The flags below are set after the super call so they override
    // any base defaults.
    super(DestinationConfigType.GATEWAY_LICENSE);
    // Payloads will never be included.
    _includeRequest = PayloadType.NONE;
    _includeResponse = PayloadType.NONE;
    // Headers are excluded too, not only payloads.
    _includeRequestHeaders = PayloadType.NONE;
    _includeResponseHeaders = PayloadType.NONE;
  }
}
