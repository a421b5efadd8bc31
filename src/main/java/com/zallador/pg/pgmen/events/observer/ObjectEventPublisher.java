package com.zallador.pg.pgmen.events.observer;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventPublisher;
import com.zallador.pg.pgmen.policy.config.ObjectDestinationConfig;
import com.zallador.pg.pgmen.policy.config.PayloadType;

import java.util.Observer;

/**
 * The event publisher for application objects.
 */
public class ObjectEventPublisher {

    /** Default logging context for this class */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ObjectEventPublisher.class,
            PGLoggingResources.LoggingFacility.MEN_EVENTS);

    /**
     * Publish the event to the application.
     * 
     * @param dcEvent the event to publish.
     * @param callback the callback which is part of the event.
     */
    public static void publishIfAppropriate(DCEvent dcEvent, Observer callback) {
        // Both the request and the response payloads are always included.
        publishIfAppropriate(dcEvent, callback, PayloadType.ALWAYS, PayloadType.ALWAYS);
    }

    /**
     * Publish the event to the application.
     * 
     * @param dcEvent the event to publish.
     * @param callback the callback which is part of the event.
     * @param includeRequestPayload whether to include the request payload in the event (or not)
     * @param includeResponsePayload whether to include the response payload in the event (or not)
     */
    public static void publishIfAppropriate(DCEvent dcEvent, Observer callback, PayloadType includeRequestPayload,
            PayloadType includeResponsePayload) {
        // A new config is built on every call, so the callback and payload choices apply to this
        // event only.
        ObjectDestinationConfig objDestCfg = new ObjectDestinationConfig();
        objDestCfg.setCallback(callback);
        objDestCfg.setIncludeRequest(includeRequestPayload);
        objDestCfg.setIncludeResponse(includeResponsePayload);
        // The Object formatters wrap the event with the callback only for an
        // ObjectDestinationConfig, such as this one.
        EventPublisher.inst().publish(dcEvent, objDestCfg);
    }
}
