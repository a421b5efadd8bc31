/*
 * Turns a monitor event into a map of SNMP variable values and names its alert as a monitor alert.
 * toVarsMap fills a new map on each call from the event's getters, the gateway's target name and
 * the optional event marker. It logs and rejects any event that is not a MonitorEvent with an
 * exception.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventMarker;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Formatter for SNMP monitor events for sending it to CentraSite.
 * 
 */
public class PduCsMonitorFormatter extends BasePduFormatter {

	/**
	 * Ties this formatter to the destination type and event type handed to the base class.
	 */
	public PduCsMonitorFormatter() {
		super(DestinationConfigType.CENTRASITE, EventType.Monitor);
	}

	@Override
	protected Map<SnmpVariables, Object> toVarsMap(
			DCEvent inEvent,
			DestinationConfig inCfg) {
		Map<SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();

		if (inEvent instanceof MonitorEvent) {
			MonitorEvent monEvent = (MonitorEvent) inEvent;
			
			String sessid = monEvent.getSessionId();
			// Session, contract name, consumer IP, alert type and endpoint become an empty string
			// when null. The other values are stored as returned and may be null in the map.
			returnMap.put(SnmpVariables.RUNTIME_SESSION, (sessid == null ? "" : sessid));

			String key = monEvent.getServiceKey();
			returnMap.put(SnmpVariables.CONTRACT_NAME, (key == null ? "" : key));
			returnMap.put(SnmpVariables.SERVICE_VERSION,
					monEvent.getServiceVersion());
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());

			// A missing timestamp falls back to the current clock, so the reported date is then
			// when formatting ran, not when the event occurred.
			Calendar tm = monEvent.getTimestamp();
			returnMap.put(
					SnmpVariables.TRANSACTION_DATE,
					formattedDateTime((tm == null ? System.currentTimeMillis()
							: tm.getTimeInMillis())));
			returnMap.put(SnmpVariables.CONSUMER, monEvent.getConsumerNames());
			String ipAddr = monEvent.getConsumerIP();
			returnMap.put(SnmpVariables.CONSUMER_IP, (ipAddr == null ? ""
					: ipAddr));
			returnMap.put(SnmpVariables.MONITORED_ATTRIBUTE,
					monEvent.getMonitoredAttribute());
			String alertStr = (monEvent.getAlertType() == null ? "" : monEvent
					.getAlertType().toString());
			returnMap.put(SnmpVariables.RUNTIME_ALERT_TYPE, alertStr);
			returnMap.put(SnmpVariables.RUNTIME_ALERT_SOURCE,
					monEvent.getAlertSource());
			returnMap.put(SnmpVariables.RUNTIME_ALERT_DESC,
					monEvent.getDescription());
			// One endpoint string fills both the native endpoint and the contract URL.
			String epURL = (monEvent.getTargetEPR() == null ? "" : monEvent
					.getTargetEPR());
			returnMap.put(SnmpVariables.NATIVE_ENDPOINT, epURL);
			returnMap.put(SnmpVariables.CONTRACT_URL, epURL);
			returnMap.put(SnmpVariables.OPERATION_NAME, monEvent.getOperationName());
			returnMap.put(SnmpVariables.CONSUMER_ID, monEvent.getConsumerId());

			// Cluster member, cycle tick, service name and policy name are present only when the
			// event carries a marker.
			EventMarker marker = monEvent.getEventMarker();
			if (marker != null) {
				returnMap.put(SnmpVariables.CLUSTER_MEMBER,
						marker.getClusterMember());
				returnMap.put(SnmpVariables.CYCLE_TICK, marker.getCycleTick());
				returnMap.put(SnmpVariables.SERVICE_NAME,
						marker.getServiceName());
				returnMap.put(SnmpVariables.RUNTIME_POLICY_NAME,
						marker.getRuntimePolicyName());
			}
		} else {
			// Any other event type is logged and rejected with message 0205.0017, naming this
			// formatter class and the event class.
			Object params[] = { this.getClass().getName(),
					inEvent.getClass().getName() };
			LOG_RES.logger().error("0205.0017", params);
			throw new PgMenException(BUNDLE_NAME, "0205.0017", params,
					CLASS_LOADER);
		}
		return returnMap;
	}

	@Override
	protected SnmpAlerts getAlertType() {
		return SnmpAlerts.MONITOR_ALERT;
	}

}
