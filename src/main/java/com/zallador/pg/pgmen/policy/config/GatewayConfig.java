/*
 * Destination config fixed to the GATEWAY type; its constructor starts the request and response
 * header settings at NONE.
 */
package com.zallador.pg.pgmen.policy.config;

/**
 * Class to represent destinationConfiguration
 *
 */
public class GatewayConfig extends DestinationConfig {

  private static final long serialVersionUID = 1L;

  public GatewayConfig() {
    super(DestinationConfigType.GATEWAY);
    _includeRequest = PayloadType.NONE;
    _includeResponse = PayloadType.NONE;
    _includeRequestHeaders = PayloadType.NONE;
    _includeResponseHeaders = PayloadType.NONE;

  }

}
