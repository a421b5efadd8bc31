package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.ErrorEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * This class acts as an interface between the <code>ErrorEvent</code> (which is the event which holds the error information) object. This interface does the marshalling of the
 * event information required to send an SNMP trap for third party monitoring.
 */

public class Pdu3PErrorFormatter extends BasePduFormatter {

    /**
     * Default Constructor
     */
    public Pdu3PErrorFormatter() {
        super(DestinationConfigType.SNMP, EventType.Error);
    }

    /**
     * Generate a map of data which this formatter encodes into <code>SnmpVariables</code>
     *
     * @param inEvent
     *            - PG Event for which the data has to be encoded into SNMP trap variables
     */
    @Override
    protected Map<SnmpVariables, Object> toVarsMap(final DCEvent inEvent, final DestinationConfig inCfg) {
        // A new map is built per call. Values taken straight from the event may be null; only the
        // consumer IP and endpoint are turned into empty strings.
        Map<SnmpVariables, Object> returnMap = new HashMap<>();
        if (inEvent instanceof ErrorEvent) {
            ErrorEvent polEvent = (ErrorEvent) inEvent;

            // Runtime session
            returnMap.put(SnmpVariables.RUNTIME_SESSION, polEvent.getSessionId());

            // Service or contract name
            returnMap.put(SnmpVariables.CONTRACT_NAME, polEvent.getServiceName());

            // Service version
            returnMap.put(SnmpVariables.SERVICE_VERSION, polEvent.getServiceVersion());

            // Pg Host name
            returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());

            // Event generation timestamp
            Calendar tm = polEvent.getTimestamp();
            // An event without a timestamp is stamped with the time it is formatted.
            long eventMillis = (tm == null) ? System.currentTimeMillis() : tm.getTimeInMillis();
            returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));

            // Consumer name
            returnMap.put(SnmpVariables.CONSUMER, inEvent.getConsumerName());

            // Consumer IP Address
            String ipAddr = (inEvent.getConsumerIP() == null) ? "" : inEvent.getConsumerIP();
            // A missing consumer IP is sent as an empty string rather than null.
            returnMap.put(SnmpVariables.CONSUMER_IP, ipAddr);

            // Error Source
            returnMap.put(SnmpVariables.RUNTIME_ERROR_SOURCE, polEvent.getErrorSource());

            // Error desc
            returnMap.put(SnmpVariables.RUNTIME_ERROR_DESC, polEvent.getDescription());

            // Endpoint Address
            String epURL = (polEvent.getTargetEPR() == null) ? "" : polEvent.getTargetEPR();
            // A missing target endpoint is sent as an empty string rather than null.
            returnMap.put(SnmpVariables.NATIVE_ENDPOINT, epURL);

            // Operation name
            returnMap.put(SnmpVariables.OPERATION_NAME, polEvent.getOperationName());

            // consumer id
            returnMap.put(SnmpVariables.CONSUMER_ID, inEvent.getConsumerId());

        } else {
            // Any event that is not an ErrorEvent is rejected. PgMenException is thrown without
            // being declared, so it is unchecked here and propagates out of format.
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
        return SnmpAlerts.ERROR_ALERT;
    }

}
