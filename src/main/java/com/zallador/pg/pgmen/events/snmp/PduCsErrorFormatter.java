/*
 * Builds the trap variables for an ErrorEvent aimed at CENTRASITE destinations and labels it as
 * the error alert. It sends the service key in the contract-name slot, defaults a null key,
 * consumer IP or endpoint to empty strings, and adds the error source and description. When the
 * event carries an EventMarker, its cluster member, cycle tick, service name and runtime policy
 * name are added too. A non-error event is logged and rejected.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.ErrorEvent;
import com.zallador.pg.pgmen.events.EventMarker;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

/**
 * A CentraSite Formatter for built-in &lt;ERROR&gt; MEN event types.
 *
 */
public class PduCsErrorFormatter extends BasePduFormatter {
	/**
	 * Formatter to map the data in an &lt;ERROR&gt; MEN event to SNMP trap
	 * variables.
	 */
	public PduCsErrorFormatter() {
		// Passes the base class the CENTRASITE destination type and the Error event type.
		super(DestinationConfigType.CENTRASITE, EventType.Error);
	}

	@Override
	/**
	 * Map the &lt;ERROR&gt; MEN event to SNMP trap variables.
	 */
	protected Map<SnmpVariables, Object> toVarsMap(DCEvent inEvent, DestinationConfig inCfg) {
		Map<SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		if (inEvent instanceof ErrorEvent) {
			ErrorEvent polEvent = (ErrorEvent)inEvent;
			returnMap.put(SnmpVariables.RUNTIME_SESSION, polEvent.getSessionId());
			
			// the service key is sent as the contract name
			String key = polEvent.getServiceKey();
			// A missing key is sent as an empty string, so CONTRACT_NAME always has a text value.
			key = (key == null) ? "" : key;
			returnMap.put(SnmpVariables.CONTRACT_NAME, key);
			
			returnMap.put(SnmpVariables.SERVICE_VERSION, polEvent.getServiceVersion());
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			Calendar tm = polEvent.getTimestamp();
			long eventMillis = (tm == null) ? System.currentTimeMillis() : tm.getTimeInMillis();
			// When the timestamp is null, the current time stands in for the event time.
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			returnMap.put(SnmpVariables.CONSUMER, inEvent.getConsumerName());
			
			String ipAddr = (inEvent.getConsumerIP() == null) ? "" : inEvent.getConsumerIP();
			returnMap.put(SnmpVariables.CONSUMER_IP, ipAddr);
			// The error source and description are passed through unchanged, null included.
			returnMap.put(SnmpVariables.RUNTIME_ERROR_SOURCE, polEvent.getErrorSource());
			returnMap.put(SnmpVariables.RUNTIME_ERROR_DESC, polEvent.getDescription());
			returnMap.put(SnmpVariables.OPERATION_NAME, polEvent.getOperationName());

			String epURL = (polEvent.getTargetEPR() == null) ? "" : polEvent.getTargetEPR();
			returnMap.put(SnmpVariables.NATIVE_ENDPOINT, epURL);
			returnMap.put(SnmpVariables.CONSUMER_ID, inEvent.getConsumerId());
			// Without a marker, the four marker keys are left out of the map entirely rather than
			// mapped to null.
			EventMarker marker = inEvent.getEventMarker();
			if (marker != null)
			{
				returnMap.put(SnmpVariables.CLUSTER_MEMBER, marker.getClusterMember());
				returnMap.put(SnmpVariables.CYCLE_TICK, marker.getCycleTick());
				returnMap.put(SnmpVariables.SERVICE_NAME, marker.getServiceName());
				returnMap.put(SnmpVariables.RUNTIME_POLICY_NAME, marker.getRuntimePolicyName());
			}
             return returnMap;
		}
		// Any event that is not an ErrorEvent is logged under 0205.0017 with both class names and
		// rejected with PgMenException.
		Object[] params = new Object[] {getClass().getName(), inEvent.getClass().getName()};
		LOG_RES.logger().error("0205.0017", params);
		throw new PgMenException(BUNDLE_NAME, "0205.0017", params, CLASS_LOADER);
	}

	@Override
	protected SnmpAlerts getAlertType() {
		return SnmpAlerts.ERROR_ALERT;
	}
}
