package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventMarker;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGPolicyViolationEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.EnumMap;

/**
 * Formatter for Policy violation events sent to CentraSite using SNMP protocol.
 */
public class PduCsPolViolationFormatter extends BasePduFormatter {
	public static final String BEAN_NAME = "PduCsPolViolationFormatter";


	public PduCsPolViolationFormatter() {
		// Registers the destination type and the PolicyViolation event type with the base class.
		super(DestinationConfigType.CENTRASITE, EventType.PolicyViolation);
	}

	@Override
	protected EnumMap<SnmpVariables, Serializable> toVarsMap(DCEvent inEvent, DestinationConfig inCfg) {
        EnumMap<SnmpVariables, Serializable> returnMap = new EnumMap<SnmpVariables, Serializable>(SnmpVariables.class);

        if (inEvent instanceof PGPolicyViolationEvent) {
            PGPolicyViolationEvent polEvent = (PGPolicyViolationEvent)inEvent;
            // The session id is stored as returned, with no empty-string fallback.
            returnMap.put(SnmpVariables.RUNTIME_SESSION, polEvent.getSessionId());
            String key = "uddi:" + polEvent.getApiId();
            returnMap.put(SnmpVariables.CONTRACT_NAME, key);
            returnMap.put(SnmpVariables.SERVICE_VERSION, polEvent.getApiVersion());

            returnMap.put(SnmpVariables.TARGET_NAME,
					(String) Utils.getConfigurationPropertyValue(
							"centraSiteDestinationCommunicationConfig", "targetName"));

            Calendar tm = polEvent.getTimestamp();
			// A null timestamp is replaced by the current time before formatting.
			long eventMillis = tm == null ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));

            returnMap.put(SnmpVariables.CONSUMER, inEvent.getApplicationName());

			// A null consumer IP, alert type or endpoint is each sent as an empty string.
			String ipAddr = (inEvent.getApplicationIP() == null) ? ""
					: inEvent.getApplicationIP();
	    	returnMap.put(SnmpVariables.CONSUMER_IP, ipAddr);

			String alertStr = (polEvent.getAlertType() == null) ? ""
					: polEvent.getAlertType().toString();
            returnMap.put(SnmpVariables.RUNTIME_ALERT_TYPE, alertStr);
            returnMap.put(SnmpVariables.RUNTIME_ALERT_SOURCE, polEvent.getAlertSource());
            returnMap.put(SnmpVariables.RUNTIME_ALERT_DESC, polEvent.getDescription());

			String epURL = (polEvent.getTargetEPR() == null) ? ""
					: polEvent.getTargetEPR();
            // In this map the endpoint fills only NATIVE_ENDPOINT.
            returnMap.put(SnmpVariables.NATIVE_ENDPOINT, epURL);

            returnMap.put(SnmpVariables.OPERATION_NAME, polEvent.getOperationName());
            returnMap.put(SnmpVariables.CONSUMER_ID, inEvent.getApplicationId());

            EventMarker marker = inEvent.getEventMarker();
            // Marker variables are added only when the event carries a marker; otherwise those
            // four keys stay absent.
            if (marker != null) {
        		returnMap.put(SnmpVariables.CLUSTER_MEMBER, marker.getClusterMember());
        		returnMap.put(SnmpVariables.CYCLE_TICK, marker.getCycleTick());
        		returnMap.put(SnmpVariables.SERVICE_NAME, marker.getServiceName());
        		returnMap.put(SnmpVariables.RUNTIME_POLICY_NAME, marker.getRuntimePolicyName());
            }

		} else {
			// The error parameters are this formatter's class name and the class name of the
			// rejected event.
			Object params[] = { this.getClass().getName(), inEvent.getClass().getName() };
			LOG_RES.logger().error("0205.0017", params);
			throw new PgMenException(getBundleName(), "0205.0017", params, CLASS_LOADER);
        }

        return returnMap;
	}

	@Override
	protected SnmpAlerts getAlertType() {
		return SnmpAlerts.SLA_ALERT;
	}

	@Override
	protected void onInit() throws Exception {
    	//no additional initialization required

	}

	@Override
	protected void onDestroy() throws Exception {
    	//no free-able resources

	}
}
