/*
 * Turns a lifecycle event into SNMP variables for a LIFECYCLE_ALERT: the target name, the event
 * time, the lifecycle state and a description. Any other event type is logged and rejected with
 * PgMenException.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGLifeCycleEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.util.Calendar;
import java.util.EnumMap;

public class Pdu3PLifeCycleFormatter extends BasePduFormatter
{

	public Pdu3PLifeCycleFormatter() {
		super(DestinationConfigType.SNMP, EventType.Lifecycle);
	}

	@Override
	protected EnumMap<SnmpVariables, Serializable> toVarsMap(DCEvent inEvent, DestinationConfig inCfg) {

		EnumMap<SnmpVariables, Serializable> returnMap = new EnumMap<SnmpVariables, Serializable>(SnmpVariables.class);

		if (inEvent instanceof PGLifeCycleEvent) {
			PGLifeCycleEvent lcEvent = (PGLifeCycleEvent) inEvent;

			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			Calendar tm = lcEvent.getTimestamp();
			long eventMillis = (null == tm) ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			// The state is stored as its toString text, and a null description becomes "", so the
			// description variable is present in every map this returns.
			returnMap.put(SnmpVariables.LIFECYCLE_STATUS, lcEvent.getLifeCycleState().toString());
			String desc = (lcEvent.getDescription() == null) ? "" : lcEvent.getDescription();
			returnMap.put(SnmpVariables.LIFECYCLE_ALERT_DESC, desc);

		} else {
			// On a mismatched event type no map is returned, and the error names both classes.
			Object[] params = { getClass().getName(), inEvent.getClass().getName() };
			LOG_RES.logger().error("0205.0017", params);
			throw new PgMenException(getBundleName(), "0205.0017", params, CLASS_LOADER);
		}

		return returnMap;
	}

	@Override
	protected SnmpAlerts getAlertType() {
		return SnmpAlerts.LIFECYCLE_ALERT;
	}

	@Override
	protected void onInit() throws Exception {
	}

	@Override
	protected void onDestroy() throws Exception {
	}
}
