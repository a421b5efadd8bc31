/*
 * Turns a lifecycle event into an EnumMap of SNMP variables keyed by SnmpVariables. The map holds
 * the configured target name, the event time formatted by the inherited formattedDateTime, the
 * lifecycle state and a description. Any other event type is logged under message 0205.0017 and
 * rejected with a PgMenException, and getAlertType tags the result as LIFECYCLE_ALERT.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGLifeCycleEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.EnumMap;

/**
 * Formatter for Lifecycle events sent to CentraSite using SNMP protocol
 */
public class PduCsLifeCycleFormatter extends BasePduFormatter {
	public static final String BEAN_NAME = "PduCsLifeCycleFormatter";


    public PduCsLifeCycleFormatter() {
		// Passes the destination type and the event type this formatter is registered for to the
		// base class.
		super(DestinationConfigType.CENTRASITE, EventType.Lifecycle);
	}

    @Override
	protected EnumMap<SnmpVariables, Serializable> toVarsMap(DCEvent inEvent, DestinationConfig inCfg) {
		EnumMap<SnmpVariables, Serializable> returnMap = new EnumMap<SnmpVariables, Serializable>(SnmpVariables.class);

		if (inEvent instanceof PGLifeCycleEvent) {
			PGLifeCycleEvent lcEvent = (PGLifeCycleEvent) inEvent;
			returnMap.put(SnmpVariables.TARGET_NAME,
					(String) Utils.getConfigurationPropertyValue(
							"centraSiteDestinationCommunicationConfig", "targetName"));

			Calendar tm = lcEvent.getTimestamp();
			// A missing timestamp falls back to the current clock, so TRANSACTION_DATE is always
			// filled; for example a null Calendar yields
			// formattedDateTime(System.currentTimeMillis()).
			long eventMillis = tm == null ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			returnMap.put(SnmpVariables.LIFECYCLE_STATUS, lcEvent.getLifeCycleState().toString());

			// A null description is sent as an empty string rather than left out of the map.
			String desc = (lcEvent.getDescription() == null) ? ""
					: lcEvent.getDescription();
			returnMap.put(SnmpVariables.LIFECYCLE_ALERT_DESC, desc);
		} else {
			// The error parameters are this formatter's class name and the actual class of the
			// rejected event.
			Object params[] = { this.getClass().getName(), inEvent.getClass().getName() };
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
		// no additional initialization required

	}

	@Override
	protected void onDestroy() throws Exception {
		// no free-able resources

	}
}
