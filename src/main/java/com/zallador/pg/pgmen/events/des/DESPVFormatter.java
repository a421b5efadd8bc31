/*
 * Turns a gateway policy-violation event into a DESEvent that wraps a record built for the
 * PolicyViolationEvents event type. format checks the runtime type of the incoming event and hands
 * matching events to makeEvent. makeEvent copies the alert, operation, endpoint and source fields
 * into the builder, and uses the current time when the event has no timestamp. An input of any
 * other type is logged and yields null. A builder failure is logged and rethrown as
 * PgMenException.
 */
package com.zallador.pg.pgmen.events.des;

import com.zallador.events.EventBuilder;
import com.zallador.events.common.EventException;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.IEventFormatter;
import com.zallador.pg.pgmen.events.PGPolicyViolationEvent;
import com.zallador.pg.pgmen.events.PolicyViolationEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.util.Date;

/**
 * Prepare events for Digital Event Services.
 */
public class DESPVFormatter extends DESBaseFormatter implements IEventFormatter {

    public static final String BEAN_NAME = "DESPVFormatter";


    /**
     * Fixes this formatter to the DES destination and the PolicyViolation event kind through the
     * base class, so an instance serves only that pair.
     */
    protected DESPVFormatter() {
        super(DestinationConfigType.DES, EventType.PolicyViolation);
    }


    /**
     * Returns a serializable event ie. an instance of DESEvent.
     *
     * @param inEvent  the PG event for DES formatting
     * @param inCfg    the DES destination configuration
     * @return the serializable <code>DESEvent</code>
     */
    @Override
    public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException {

        DESEvent esEvent = null;
        // Only PGPolicyViolationEvent carries the alert fields read in makeEvent; a null event
        // also fails instanceof and takes the else branch.
        if (inEvent instanceof PGPolicyViolationEvent) {
            esEvent = makeEvent((PGPolicyViolationEvent)inEvent);
        }
        else {
            // The expected class name and the actual event are logged, and format then returns
            // null instead of throwing, so callers must handle a null result.
            LOG_RES.logger().error("0205.0735", new Object[] {PolicyViolationEvent.class.getName(), inEvent});
        }
        return esEvent;
    }


    private DESEvent makeEvent(PGPolicyViolationEvent pvEvent) {

        // The wrapper is tagged with the PolicyViolation kind and the base class's type name, and
        // gets its payload only after build succeeds.
        DESEvent desEvent = new DESEvent(EventType.PolicyViolation, getTypeName());

        // A missing timestamp falls back to the clock at formatting time, so creationDate is never
        // null.
        long ts = (pvEvent.getTimestamp() == null) ? System.currentTimeMillis() : pvEvent.getTimestamp().getTimeInMillis();
        // A null alert type becomes an empty string here, so toString is never called on null.
        String alertType = (pvEvent.getAlertType() == null) ? "" : pvEvent.getAlertType().toString();
        try {
            // Format the event.
            EventBuilder orderBuilder =
                getEventType("des.apigateway.runtime.events.PolicyViolationEvents").createEventBuilder();
            // Most values pass through formatValueForField; api and application take nested values
            // from the base helpers, and creationDate takes a Date built from ts.
            com.zallador.events.Event pvDESEvent = orderBuilder.setValue("api", getAPIEvent(pvEvent))
                                                                 .setValue("operationName", formatValueForField(pvEvent.getOperationName()))
                                                                 .setValue("application",getApplicationEvent(pvEvent))
                                                                 .setValue("creationDate", new Date(ts))
                                                                 .setValue("alertSource", formatValueForField(pvEvent.getAlertSource()))
                                                                 .setValue("alertType", formatValueForField(alertType))
                                                                 .setValue("alertDesc", formatValueForField(pvEvent.getDescription()))
                                                                 .setValue("httpMethod", formatValueForField(pvEvent.getHttpMethod()))
                                                                 .setValue("nativeEndpoint", formatValueForField(pvEvent.getTargetEPR()))
                                                                 .setValue("eventSource",formatValueForField(pvEvent.getEventSource()))
                                                                 .setValue("responseCode",formatValueForField(pvEvent.getResponseCode()))
                                                                 .build();
            desEvent.setDESEvent(pvDESEvent);
            return desEvent;
        }
        catch(EventException eventException) {

            // PgMenException must be unchecked, because makeEvent declares no throws clause; the
            // EventException stays attached as the cause.
            LOG_RES.logger().error("0205.0738", new Object[]{eventException.getMessage()}, eventException);

            throw new PgMenException(getBundleName(), "0205.0738",
                    new Object[]{eventException.getMessage()}, eventException, CLASS_LOADER);
        }
    }
}
