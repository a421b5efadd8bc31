/*
 * Declares the single operation for delivering an API gateway Event.
 */
package com.zallador.pg.common;

import com.zallador.apigateway.api.model.Event;

public interface IGatewayEventManager {

    static final String BEAN_NAME = "gatewayEventManager";

    void sendToGateway(Event gatewayEvent) throws Exception;

}
