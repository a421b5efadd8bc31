/*
 * Builds the SNMP trap variables for a MonitorEvent and names the monitor alert as its trap type.
 * toVarsMap copies the session, service, consumer, alert and endpoint fields from the event, adds
 * the gateway target name and a formatted event time, and puts empty strings in place of some null
 * fields. Any other event class is logged and rejected with an exception.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.MonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * An SNMP PDU Formatter for built-in &lt;MONITOR_EVENT&gt; MEN event types.
 *
 */
public class Pdu3PMonitorFormatter extends BasePduFormatter {
	
	public Pdu3PMonitorFormatter() {
		// Passes the base class the SNMP destination type and the Monitor event type that this
		// formatter serves.
		super(DestinationConfigType.SNMP, EventType.Monitor);
	}

	@Override
	protected Map<SnmpVariables, Object> toVarsMap(DCEvent inEvent, DestinationConfig inCfg) {
		Map<SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		if (inEvent instanceof MonitorEvent) {
			MonitorEvent monEvent = (MonitorEvent)inEvent;
			returnMap.put(SnmpVariables.RUNTIME_SESSION, monEvent.getSessionId());
			returnMap.put(SnmpVariables.CONTRACT_NAME, monEvent.getServiceName());
			returnMap.put(SnmpVariables.SERVICE_VERSION, monEvent.getServiceVersion());
			// The target name is read from the PolicyGateway singleton on every call, not taken
			// from the event.
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			Calendar tm = monEvent.getTimestamp();
			// When the event has no timestamp, the current clock is used, so the date then shows
			// when the map was built rather than when the event happened.
			long eventMillis = (tm == null) ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			// Consumer names come from getConsumerNames here, while the other formatters use
			// getConsumerName.
			returnMap.put(SnmpVariables.CONSUMER, monEvent.getConsumerNames());
			String ipAddr = (monEvent.getConsumerIP() == null) ? "" : monEvent.getConsumerIP();
			returnMap.put(SnmpVariables.CONSUMER_IP, ipAddr);
			returnMap.put(SnmpVariables.MONITORED_ATTRIBUTE, monEvent.getMonitoredAttribute());
			
			// A null alert type becomes an empty string; otherwise the alert type's toString text
			// is sent.
			String alertStr = (monEvent.getAlertType() == null) ? "" : monEvent.getAlertType().toString();
			returnMap.put(SnmpVariables.RUNTIME_ALERT_TYPE, alertStr);
			returnMap.put(SnmpVariables.RUNTIME_ALERT_SOURCE, monEvent.getAlertSource());
			returnMap.put(SnmpVariables.RUNTIME_ALERT_DESC, monEvent.getDescription());
			String epURL = (monEvent.getTargetEPR() == null) ? "" : monEvent.getTargetEPR();
			returnMap.put(SnmpVariables.NATIVE_ENDPOINT, epURL);
			// The same endpoint string, which is empty when the event has none, fills both the
			// native endpoint and the contract URL variables.
			returnMap.put(SnmpVariables.CONTRACT_URL, epURL);
			returnMap.put(SnmpVariables.OPERATION_NAME, monEvent.getOperationName());
			returnMap.put(SnmpVariables.CONSUMER_ID, monEvent.getConsumerId());
			
             return returnMap;
		}
		// Reached only for events that are not MonitorEvent. The formatter and event class names
		// are logged under 0205.0017, and the same key and parameters go into the thrown
		// PgMenException.
		Object[] params = new Object[] {getClass().getName(), inEvent.getClass().getName()};
		LOG_RES.logger().error("0205.0017", params);
		throw new PgMenException(BUNDLE_NAME, "0205.0017", params, CLASS_LOADER);
	}

	@Override
	protected SnmpAlerts getAlertType() {
		return SnmpAlerts.MONITOR_ALERT;
	}
}
