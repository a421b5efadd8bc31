/*
 * Maps a monitor event onto an EnumMap of SNMP variables. The map holds the session, the API id
 * and version, the configured target name, the event time, consumer details, the monitored
 * attribute, alert details, the endpoint and the operation, plus the event marker fields when a
 * marker is present. A null session, consumer IP, alert type or endpoint is turned into an empty
 * string; other getters are stored as returned, and EnumMap accepts null values. A non-monitor
 * event is logged as 0205.0017 and raised as a PgMenException, and getAlertType reports
 * MONITOR_ALERT.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventMarker;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGMonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.EnumMap;

/**
 * Formatter for Monitor events sent to CentraSite using SNMP protocol.
 */
public class PduCsMonitorFormatter extends BasePduFormatter {
	public static final String BEAN_NAME = "PduCsMonitorFormatter";


    public PduCsMonitorFormatter() {
		// Registers the destination type and the Monitor event type with the base class.
		super(DestinationConfigType.CENTRASITE, EventType.Monitor);
	}

    @SuppressWarnings("deprecation")
	@Override
	protected EnumMap<SnmpVariables, Serializable> toVarsMap(DCEvent inEvent, DestinationConfig inCfg) {
		EnumMap<SnmpVariables, Serializable> returnMap = new EnumMap<SnmpVariables, Serializable>(SnmpVariables.class);

		if (inEvent instanceof PGMonitorEvent) {
			PGMonitorEvent monEvent = (PGMonitorEvent) inEvent;
			String sessid = monEvent.getSessionId();
			returnMap.put(SnmpVariables.RUNTIME_SESSION, (sessid == null) ? "" : sessid);
			// The contract name is the API id with a "uddi:" prefix, so an id abc becomes
			// uddi:abc.
			String key = "uddi:" + monEvent.getApiId();
			returnMap.put(SnmpVariables.CONTRACT_NAME, key);
			returnMap.put(SnmpVariables.SERVICE_VERSION, monEvent.getApiVersion());

			returnMap.put(SnmpVariables.TARGET_NAME,
					(String) Utils.getConfigurationPropertyValue(
							"centraSiteDestinationCommunicationConfig", "targetName"));

			Calendar tm = monEvent.getTimestamp();
			// Without a timestamp, the current time is formatted instead.
			long eventMillis = tm == null ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));

			returnMap.put(SnmpVariables.CONSUMER, monEvent.getApplicationName());

			String ipAddr = (monEvent.getApplicationIP() == null) ? ""
					: monEvent.getApplicationIP();
			returnMap.put(SnmpVariables.CONSUMER_IP, ipAddr);
			returnMap.put(SnmpVariables.MONITORED_ATTRIBUTE, monEvent.getMonitoredAttribute());

			// The alert type is sent through its toString, or as an empty string when it is
			// absent.
			String alertStr = (monEvent.getAlertType() == null) ? ""
					: monEvent.getAlertType().toString();
			returnMap.put(SnmpVariables.RUNTIME_ALERT_TYPE, alertStr);
			returnMap.put(SnmpVariables.RUNTIME_ALERT_SOURCE, monEvent.getAlertSource());
			returnMap.put(SnmpVariables.RUNTIME_ALERT_DESC, monEvent.getDescription());

			String epURL = (monEvent.getTargetEPR() == null) ? ""
					: monEvent.getTargetEPR();
			// The same endpoint string, which may be empty, is sent both as NATIVE_ENDPOINT and as
			// CONTRACT_URL.
			returnMap.put(SnmpVariables.NATIVE_ENDPOINT, epURL);
			returnMap.put(SnmpVariables.CONTRACT_URL, epURL);

			returnMap.put(SnmpVariables.OPERATION_NAME, monEvent.getOperationName());
			returnMap.put(SnmpVariables.CONSUMER_ID, monEvent.getApplicationId());

			EventMarker marker = monEvent.getEventMarker();
			// Cluster member, cycle tick, service name and policy name come from the marker, so
			// without a marker these four variables are absent from the map rather than empty.
			if (marker != null) {
	    		returnMap.put(SnmpVariables.CLUSTER_MEMBER, marker.getClusterMember());
	    		returnMap.put(SnmpVariables.CYCLE_TICK, marker.getCycleTick());
	    		returnMap.put(SnmpVariables.SERVICE_NAME, marker.getServiceName());
	    		returnMap.put(SnmpVariables.RUNTIME_POLICY_NAME, marker.getRuntimePolicyName());
			}
		} else {
			Object params[] = { this.getClass().getName(), inEvent.getClass().getName() };
			LOG_RES.logger().error("0205.0017", params);
			throw new PgMenException(getBundleName(), "0205.0017", params, CLASS_LOADER);
		}

		return returnMap;
	}

	@Override
	protected SnmpAlerts getAlertType() {
		return SnmpAlerts.MONITOR_ALERT;
	}

	@Override
	protected void onInit() throws Exception {
		// no additional initialization required

	}

	@Override
	protected void onDestroy() throws Exception {
		// no free-able resources

	}
}
