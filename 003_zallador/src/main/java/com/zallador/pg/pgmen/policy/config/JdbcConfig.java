package com.zallador.pg.pgmen.policy.config;

/**
 * JdbcConfig configuration item that describes configurable items required in a JDBC 
 * based destination.
 *
 */
public class JdbcConfig extends DestinationConfig
{
  /** Unique number */
  private static final long serialVersionUID = 1L;
  /**
   * Constructor.
   */
  public JdbcConfig()
  {
    // Uses the JDBC type. The overrides below also turn off request and response headers.
    super(DestinationConfigType.JDBC);
    // Payloads will never be included.
    _includeRequestPayload = PayloadType.NONE;
    _includeResponsePayload = PayloadType.NONE;
    _includeRequestHeaders = PayloadType.NONE;
    _includeResponseHeaders = PayloadType.NONE;
  }
}
