/*
 * Converts an internal policy violation event into the gateway's PolicyViolationEvent by copying
 * fields one to one, without blank-normalising any of them. format casts its input, so any other
 * event type fails with ClassCastException, and the destination config is ignored. The creation
 * time falls back to the current clock when the event has no timestamp.
 */
package com.zallador.pg.pgmen.events.gateway;

import com.zallador.apigateway.api.model.event.PolicyViolationEvent;
import com.zallador.apigateway.api.model.microgateway.GatewayDetails;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGPolicyViolationEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * Gateway event formatter. Formats policy violation event.
 *
 */
public class PolicyViolationEventFormatter extends GatewayBaseFormatter {

    public static final String BEAN_NAME = "PolicyViolationEventFormatter";

    /**
     * Constructor
     */
    public PolicyViolationEventFormatter() {
        super(DestinationConfigType.GATEWAY, EventType.PolicyViolation);
    }

    @Override
    public Serializable format(Event inEvent, DestinationConfig inCfg) {
        PGPolicyViolationEvent pvEvent = (PGPolicyViolationEvent) inEvent;
        return makeEvent(pvEvent);
    }

    private PolicyViolationEvent makeEvent(PGPolicyViolationEvent pvEvent) {
        PolicyViolationEvent gatewayEvent = null;
        gatewayEvent = new PolicyViolationEvent();
        long ts = pvEvent.getTimestamp() == null ? System.currentTimeMillis()
                : pvEvent.getTimestamp().getTimeInMillis();
        gatewayEvent.setApiId(pvEvent.getApiId());
        gatewayEvent.setApiName(pvEvent.getApiName());
        gatewayEvent.setApiVersion(pvEvent.getApiVersion());
        gatewayEvent.setApplicationName(pvEvent.getApplicationName());
        gatewayEvent.setApplicationIp(pvEvent.getApplicationIP());
        gatewayEvent.setApplicationId(pvEvent.getApplicationId());
        // Alert source and event source are read from separate getters here, unlike the monitor
        // formatter, which fills both from the alert source.
        gatewayEvent.setAlertSource(pvEvent.getAlertSource());
        gatewayEvent.setAlertDesc(pvEvent.getDescription());
        // The alert type and event type are converted with toString, so if either is null a
        // NullPointerException is raised and no event is produced.
        gatewayEvent.setAlertType(pvEvent.getAlertType().toString());
        gatewayEvent.setSessionId(pvEvent.getSessionId());
        gatewayEvent.setOperationName(pvEvent.getOperationName());
        gatewayEvent.setCreationDate(ts);
        gatewayEvent.setEventSource(pvEvent.getEventSource());
        // The user agent is always sent as an empty string, and the source event's value is not
        // copied.
        gatewayEvent.setUserAgent("");
        gatewayEvent.setResponseCode(pvEvent.getResponseCode());
        gatewayEvent.setEventType(pvEvent.getEventType().toString());
        gatewayEvent.setHttpMethod(pvEvent.getHttpMethod());
        // The source gateway name and details come from the GatewayDetails singleton and stay null
        // when it has not been created.
        gatewayEvent
                .setSourceGateway(GatewayDetails.getInstance() != null ? GatewayDetails
                        .getInstance().getSourceGateway() : null);
        gatewayEvent
                .setSourceGatewayDetails(GatewayDetails.getInstance() != null ? GatewayDetails
                        .getInstance().getSourceGatewayDetails() : null);
        // setting node Id
        gatewayEvent.setSourceGatewayNode(pvEvent.getSourceGatewayNode());

        return gatewayEvent;
    }

}
