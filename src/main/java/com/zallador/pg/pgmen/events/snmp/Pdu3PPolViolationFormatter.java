package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PolicyViolationEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * An SNMP PDU Formatter for built-in &lt;POLICY_VIOLATION&gt; MEN event types.
 *
 */
public class Pdu3PPolViolationFormatter extends BasePduFormatter {
	/**
	 * Formatter to map the data in a &lt;POLICY_VIOLATION&gt; MEN event to
	 * SNMP trap variables.
	 */
	public Pdu3PPolViolationFormatter() {
		// Passes the base class the SNMP destination type and the PolicyViolation event type.
		super(DestinationConfigType.SNMP, EventType.PolicyViolation);
	}

	@Override
	/**
	 * Map the &lt;POLICY_VIOLATION&gt; MEN event to SNMP trap variables.
	 */
	protected Map<SnmpVariables, Object> toVarsMap(DCEvent inEvent, DestinationConfig inCfg) {
		Map<SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		if (inEvent instanceof PolicyViolationEvent) {
			PolicyViolationEvent polEvent = (PolicyViolationEvent)inEvent;
			returnMap.put(SnmpVariables.RUNTIME_SESSION, polEvent.getSessionId());
			returnMap.put(SnmpVariables.CONTRACT_NAME, polEvent.getServiceName());
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			returnMap.put(SnmpVariables.SERVICE_VERSION, polEvent.getServiceVersion());
			Calendar tm = polEvent.getTimestamp();
			// When the timestamp is null, the time at formatting is used. Otherwise the Calendar's
			// epoch milliseconds are passed to the base-class formatter.
			long eventMillis = (tm == null) ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			returnMap.put(SnmpVariables.CONSUMER, inEvent.getConsumerName());
			// A null consumer IP is sent as an empty string rather than left null.
			String ipAddr = (inEvent.getConsumerIP() == null) ? "" : inEvent.getConsumerIP();
			returnMap.put(SnmpVariables.CONSUMER_IP, ipAddr);
			// A null alert type is replaced with an empty string before toString would be needed.
			String alertStr = (polEvent.getAlertType() == null) ? "" : polEvent.getAlertType().toString();
			returnMap.put(SnmpVariables.RUNTIME_ALERT_TYPE, alertStr);
			returnMap.put(SnmpVariables.RUNTIME_ALERT_SOURCE, polEvent.getAlertSource());
			returnMap.put(SnmpVariables.RUNTIME_ALERT_DESC, polEvent.getDescription());
			String epURL = (polEvent.getTargetEPR() == null) ? "" : polEvent.getTargetEPR();
			// Only the native endpoint is filled from the target EPR; CONTRACT_URL stays absent
			// from this map.
			returnMap.put(SnmpVariables.NATIVE_ENDPOINT, epURL);
			returnMap.put(SnmpVariables.OPERATION_NAME, polEvent.getOperationName());
			returnMap.put(SnmpVariables.CONSUMER_ID, inEvent.getConsumerId());
			
             return returnMap;
		}
		// Any event that is not a PolicyViolationEvent is logged under 0205.0017 with both class
		// names and then rejected with PgMenException.
		Object[] params = new Object[] {getClass().getName(), inEvent.getClass().getName()};
		LOG_RES.logger().error("0205.0017", params);
		throw new PgMenException(BUNDLE_NAME, "0205.0017", params, CLASS_LOADER);
	}

	@Override
	protected SnmpAlerts getAlertType() {
		// Every policy violation trap from this formatter carries the SLA alert type.
		return SnmpAlerts.SLA_ALERT;
	}
}
