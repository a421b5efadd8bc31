package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.LifeCycleEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * This class acts as an interface between the <code>LifeCycleEvent</code> (which is the event which holds the lifecycle transition information) object. This interface does the
 * marshalling of the event information required to send an SNMP trap for third party monitoring.
 */

public class Pdu3PLifeCycleFormatter extends BasePduFormatter {

    /**
     * Default Constructor
     */
    public Pdu3PLifeCycleFormatter() {
        super(DestinationConfigType.SNMP, EventType.Lifecycle);
    }

    /**
     * Generate a map of data which this formatter encodes into <code>SnmpVariables</code>
     *
     * @param inEvent
     *            - PG Event for which the data has to be encoded into SNMP trap variables
     */
    @Override
    protected Map<SnmpVariables, Object> toVarsMap(final DCEvent inEvent, final DestinationConfig inCfg) {
        Map<SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
        if (inEvent instanceof LifeCycleEvent) {
            LifeCycleEvent lcEvent = (LifeCycleEvent) inEvent;

            // Pg Host name
            returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());

            // Event generation timstamp
            Calendar tm = lcEvent.getTimestamp();
            // An event without a timestamp is stamped with the time it is formatted.
            long eventMillis = (tm == null) ? System.currentTimeMillis() : tm.getTimeInMillis();
            returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
            // The lifecycle state is converted with toString, so the trap carries its text form.
            returnMap.put(SnmpVariables.LIFECYCLE_STATUS, lcEvent.getLifeCycleState().toString());

            // LC event description
            String desc = (lcEvent.getDescription() == null) ? "" : lcEvent.getDescription();
            // A missing description is sent as an empty string rather than null.
            returnMap.put(SnmpVariables.LIFECYCLE_ALERT_DESC, desc);
        } else {
            // Any event that is not a LifeCycleEvent is logged and rejected with an unchecked
            // PgMenException, which propagates out of format.
            Object[] params = { this.getClass().getName(), inEvent.getClass().getName() };
            LOG_RES.logger().error("0205.0017", params);

            throw new PgMenException(BUNDLE_NAME, "0205.0017", params, CLASS_LOADER);
        }

        return returnMap;
    }

    /**
     * Get the type of alert this formatter represents.
     */
    @Override
    protected SnmpAlerts getAlertType() {
        return SnmpAlerts.LIFECYCLE_ALERT;
    }

}
