/*
 * Turns a policy violation event into a map of SNMP variable values and names its alert as an SLA
 * alert. toVarsMap fills a new map from the event's getters, the gateway's target name and the
 * optional event marker. It rejects any event that is not a PolicyViolationEvent with a logged
 * error and an exception.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventMarker;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PolicyViolationEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * Formatter for SNMP SLA violations for sending it to CentraSite.
 * 
 */
public class PduCsPolViolationFormatter extends BasePduFormatter {

	public PduCsPolViolationFormatter() {
		super(DestinationConfigType.CENTRASITE, EventType.PolicyViolation);
	}

	@Override
	protected Map<SnmpVariables, Object> toVarsMap(
			DCEvent inEvent,
			DestinationConfig inCfg) {
		Map<SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		if (inEvent instanceof PolicyViolationEvent) {
			PolicyViolationEvent polEvent = (PolicyViolationEvent) inEvent;
			// The session id is stored as returned, so it may be null. Contract name, consumer IP,
			// alert type and endpoint default to an empty string instead.
			returnMap.put(SnmpVariables.RUNTIME_SESSION, polEvent
					.getSessionId());
			String key = polEvent.getServiceKey();
			returnMap.put(SnmpVariables.CONTRACT_NAME, (key == null ? "" : key));
			returnMap.put(SnmpVariables.SERVICE_VERSION, polEvent
					.getServiceVersion());
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			// Without a timestamp the current time is formatted, so the date then reflects when
			// the map was built.
			Calendar tm = polEvent.getTimestamp();
			returnMap.put(
					SnmpVariables.TRANSACTION_DATE,
					formattedDateTime((tm == null ? System.currentTimeMillis()
							: tm.getTimeInMillis())));
			returnMap.put(SnmpVariables.CONSUMER, inEvent.getConsumerName());
			String ipAddr = inEvent.getConsumerIP();
			returnMap.put(SnmpVariables.CONSUMER_IP, (ipAddr == null ? ""
					: ipAddr));
			String alertStr = (polEvent.getAlertType() == null ? "" : polEvent
					.getAlertType().toString());
			returnMap.put(SnmpVariables.RUNTIME_ALERT_TYPE, alertStr);
			returnMap.put(SnmpVariables.RUNTIME_ALERT_SOURCE, polEvent
					.getAlertSource());
			returnMap.put(SnmpVariables.RUNTIME_ALERT_DESC, polEvent
					.getDescription());
			// The endpoint goes only into the native endpoint entry; no contract URL entry is
			// written here.
			String epURL = (polEvent.getTargetEPR() == null ? "" : polEvent
					.getTargetEPR());
			returnMap.put(SnmpVariables.NATIVE_ENDPOINT, epURL);
			returnMap.put(SnmpVariables.OPERATION_NAME, polEvent.getOperationName());
			returnMap.put(SnmpVariables.CONSUMER_ID, inEvent.getConsumerId());
			
			// Cluster member, cycle tick, service name and policy name appear only when a marker
			// is attached.
			EventMarker marker = inEvent.getEventMarker();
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
			// Mismatched event types are logged and thrown as message 0205.0017, with this class
			// name and the event's class name as parameters.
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
		return SnmpAlerts.SLA_ALERT;
	}

}
