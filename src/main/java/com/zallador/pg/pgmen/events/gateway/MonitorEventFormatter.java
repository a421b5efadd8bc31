/*
 * Converts an internal monitor event into the gateway's MonitorEvent, normalising several text
 * fields so that nulls become blanks. Unlike the other gateway formatters, format checks the input
 * type and, on a mismatch, logs an error and returns null instead of throwing. The creation time
 * falls back to the current clock when the event has no timestamp. The source gateway fields come
 * from the GatewayDetails singleton when it exists.
 */
package com.zallador.pg.pgmen.events.gateway;

import com.zallador.apigateway.api.model.event.MonitorEvent;
import com.zallador.apigateway.api.model.microgateway.GatewayDetails;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGMonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/**
 * Gateway event formatter. Formats monitor event
 *
 */
public class MonitorEventFormatter extends GatewayBaseFormatter {

    public static final String BEAN_NAME = "MonitorEventFormatter";
    private boolean includeCollectionKey = false;

    /**
     * Constructor
     */
    public MonitorEventFormatter() {
        super(DestinationConfigType.GATEWAY, EventType.Monitor);
    }

    @Override
    public Serializable format(Event inEvent, DestinationConfig inCfg) {
        MonitorEvent monEvent = null;
        // A null input also takes the logging branch, since instanceof is false for null, so
        // callers must accept a null result.
        if (inEvent instanceof PGMonitorEvent) {
            monEvent = makeEvent((PGMonitorEvent) inEvent);
        } else {
            LOG_RES.logger().error("0205.0727",
                    new Object[]{PGMonitorEvent.class.getName(), inEvent});
        }

        return monEvent;
    }

    private MonitorEvent makeEvent(PGMonitorEvent monEvent) {
        MonitorEvent gatewayEvent = null;
        gatewayEvent = new MonitorEvent();
        String eventType = monEvent.getEventType().toString();
        long ts = monEvent.getTimestamp() == null ? System.currentTimeMillis()
                : monEvent.getTimestamp().getTimeInMillis();
        // formatValueForField turns null or empty into an empty string. As a result, the API name,
        // ID, version, session ID, response code, monitored attribute and alert source are never
        // null.
        gatewayEvent.setApiName(formatValueForField(monEvent.getApiName()));
        gatewayEvent.setApiId(formatValueForField(monEvent.getApiId()));
        gatewayEvent
                .setApiVersion(formatValueForField(monEvent.getApiVersion()));
        // formatConsumer leaves null as null, maps an empty name to "Unknown" and trims any other
        // name. A name made only of spaces is trimmed to an empty string, not "Unknown", because
        // emptiness is tested before trimming.
        gatewayEvent.setApplicationName(formatConsumer(monEvent
                .getApplicationName()));
        gatewayEvent.setApplicationIp(monEvent.getApplicationIP());
        gatewayEvent.setApplicationId(monEvent.getApplicationId());

        gatewayEvent.setEventType(eventType);
        // The event source reuses the alert source value unchanged, while the alertSource field
        // below receives the blank-normalised copy.
        gatewayEvent.setEventSource(monEvent.getAlertSource());
        gatewayEvent.setSessionId(formatValueForField(monEvent.getSessionId()));
        gatewayEvent.setCreationDate(ts);
        gatewayEvent.setOperationName(monEvent.getOperationName());
        // A null alert type raises NullPointerException here, as does a null event type above.
        gatewayEvent.setAlertType(monEvent.getAlertType().toString());
        gatewayEvent.setAlertDesc(monEvent.getDescription());
        gatewayEvent.setResponseCode(formatValueForField(monEvent
                .getResponseCode()));
        gatewayEvent.setHttpMethod(monEvent.getHttpMethod());
        gatewayEvent
                .setSourceGateway(GatewayDetails.getInstance() != null ? GatewayDetails
                        .getInstance().getSourceGateway() : null);
        gatewayEvent
                .setSourceGatewayDetails(GatewayDetails.getInstance() != null ? GatewayDetails
                        .getInstance().getSourceGatewayDetails() : null);
        gatewayEvent.setMonitorAttr(formatValueForField(monEvent
                .getMonitoredAttribute()));
        gatewayEvent.setAlertSource(formatValueForField(monEvent
                .getAlertSource()));
        return gatewayEvent;
    }

    /**
     * @return boolean
     */
    public boolean isIncludeCollectionKey() {
        return includeCollectionKey;
    }

    /**
     * @param includeCollectionKey
     *            boolean
     */
    public void setIncludeCollectionKey(boolean includeCollectionKey) {
        this.includeCollectionKey = includeCollectionKey;
    }
}
