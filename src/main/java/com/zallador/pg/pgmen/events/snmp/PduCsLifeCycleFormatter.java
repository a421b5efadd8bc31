/*
 * Builds a short set of trap variables for a LifeCycleEvent sent to CENTRASITE destinations, as
 * the lifecycle alert. It holds only the gateway target name, a formatted event time, the
 * lifecycle state text and a description. No session, service or consumer values are included.
 */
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
 * A CentraSite Formatter for built-in &lt;LIFE_CYCLE&gt; MEN event types.
 *
 */
public class PduCsLifeCycleFormatter extends BasePduFormatter {
	/**
	 * Formatter to map the data in a &lt;LIFE_CYCLE&gt; MEN event to SNMP
	 * trap variables.
	 */
	public PduCsLifeCycleFormatter() {
		// Passes the base class the CENTRASITE destination type and the Lifecycle event type.
		super(DestinationConfigType.CENTRASITE, EventType.Lifecycle);
	}

	@Override
	/**
	 * Map the &lt;LIFE_CYCLE&gt; MEN event to SNMP trap variables.
	 */
	protected Map<SnmpVariables, Object> toVarsMap(DCEvent inEvent, DestinationConfig inCfg) {
		Map<SnmpVariables, Object> returnMap = new HashMap<SnmpVariables, Object>();
		if (inEvent instanceof LifeCycleEvent) {
			LifeCycleEvent lcEvent = (LifeCycleEvent)inEvent;
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			Calendar tm = lcEvent.getTimestamp();
			// When the timestamp is null, the current time is used instead.
			long eventMillis = (tm == null) ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			// The lifecycle state has no null default, so the event must carry a state for
			// toString to succeed.
			returnMap.put(SnmpVariables.LIFECYCLE_STATUS, lcEvent.getLifeCycleState().toString()); 
			
			// A null description becomes an empty string.
			String desc = (lcEvent.getDescription() == null) ? "" : lcEvent.getDescription();		
			returnMap.put(SnmpVariables.LIFECYCLE_ALERT_DESC, desc);
			
             return returnMap;
		}
		// Non-lifecycle events are logged under 0205.0017 with both class names, then rejected.
		Object[] params = new Object[] {getClass().getName(), inEvent.getClass().getName()};
		LOG_RES.logger().error("0205.0017", params);
		throw new PgMenException(BUNDLE_NAME, "0205.0017", params, CLASS_LOADER);
	}

	@Override
	protected SnmpAlerts getAlertType() {
		return SnmpAlerts.LIFECYCLE_ALERT;
	}
}
