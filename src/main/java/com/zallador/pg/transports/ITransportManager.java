package com.zallador.pg.transports;

import java.util.Map;

/**
 * The same transport type strings serve as keys for both lookup methods.
 */
public interface ITransportManager {

    // Return the current Map of transport types with their handler implementations
    public Map<String, APIGatewayTransport> getTransportMap();

    // Return the handler class given the transport type
    public APIGatewayTransport getTransport(String key);
}
