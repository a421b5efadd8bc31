package com.zallador.pg.pgmen.events.gateway;

import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.IEventPublisher;
import com.zallador.pg.pgmen.policy.config.GatewayConfig;

/**
 * Client utility to publish events to API Gateway.
 *
 */
public class GatewayEventPublisher {

    // Config entities for API Gateway.
    private static final GatewayConfig GATEWAY_CONFIG = new GatewayConfig();

    /**
     * Publishes the event through the publisher API with the gateway config.
     *
     * @param dcEvent
     *            DCEvent
     */
    public static void publishIfAppropriate(DCEvent dcEvent) {
        // Every call publishes with the one shared GatewayConfig instance. This method applies no
        // condition of its own.
        IEventPublisher.inst().publish(dcEvent, GATEWAY_CONFIG);
    }
}
