/*
 * Converts an internal error event into the gateway's ErrorEvent model, copying API, application,
 * session, operation and correlation data field by field. format casts its input and delegates to
 * a static builder, which also fills in the creation time and the details of the gateway that
 * produced the event. The destination config is not consulted.
 */
package com.zallador.pg.pgmen.events.gateway;

import com.zallador.apigateway.api.model.event.ErrorEvent;
import com.zallador.apigateway.api.model.microgateway.GatewayDetails;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGErrorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * Gateway event formatter. Formats error event
 *
 */
public class ErrorEventFormatter extends GatewayBaseFormatter {

    public static final String BEAN_NAME = "ErrorEventFormatter";
    private static final String NOT_FOUND_RESPONSE_CODE = "404";

    /**
     * Constructor
     */
    public ErrorEventFormatter() {
        super(DestinationConfigType.GATEWAY, EventType.Error);
    }

    @Override
    public Serializable format(Event inEvent, DestinationConfig inCfg) {
        // Any event that is not a PGErrorEvent fails here with ClassCastException instead of being
        // logged.
        PGErrorEvent errEvent = (PGErrorEvent) inEvent;
        return makeEvent(errEvent);
    }

    private static ErrorEvent makeEvent(PGErrorEvent errEvent) {
        ErrorEvent gatewayEvent = null;
        gatewayEvent = new ErrorEvent();
        // A null timestamp is replaced by the current clock time, so every built event carries a
        // creation date.
        long ts = errEvent.getTimestamp() == null ? System.currentTimeMillis()
                : errEvent.getTimestamp().getTimeInMillis();
        gatewayEvent.setApiId(errEvent.getApiId());
        gatewayEvent.setApiName(errEvent.getApiName());
        gatewayEvent.setApiVersion(errEvent.getApiVersion());
        gatewayEvent.setApplicationName(errEvent.getApplicationName());
        gatewayEvent.setApplicationIp(errEvent.getApplicationIP());
        gatewayEvent.setApplicationId(errEvent.getApplicationId());
        gatewayEvent.setSessionId(errEvent.getSessionId());
        gatewayEvent.setOperationName(errEvent.getOperationName());
        gatewayEvent.setCreationDate(ts);
        gatewayEvent.setEventSource(errEvent.getEventSource());
        gatewayEvent.setUserAgent(errEvent.getUserAgent());
        gatewayEvent.setEventType(errEvent.getEventType().toString());
        gatewayEvent.setErrorDesc(errEvent.getDescription());
        gatewayEvent.setResponseCode(errEvent.getResponseCode());

        // The HTTP method is copied only when the response code is not exactly the string "404".
        // For a 404 the field is left unset, while any other code, including a null one, keeps it.
        if (!NOT_FOUND_RESPONSE_CODE.equals(errEvent.getResponseCode())) {
            gatewayEvent.setHttpMethod(errEvent.getHttpMethod());
        }
        // When no GatewayDetails instance exists, both source gateway fields stay null rather than
        // failing.
        gatewayEvent
                .setSourceGateway(GatewayDetails.getInstance() != null ? GatewayDetails
                        .getInstance().getSourceGateway() : null);
        gatewayEvent
                .setSourceGatewayDetails(GatewayDetails.getInstance() != null ? GatewayDetails
                        .getInstance().getSourceGatewayDetails() : null);
        gatewayEvent.setCorrelationID(errEvent.getCorrelationID());
        // setting node Id
        gatewayEvent.setSourceGatewayNode(errEvent.getSourceGatewayNode());
        return gatewayEvent;
    }
}
