/*
 * Turns a policy-gateway error event into the map of SNMP variables that BasePduFormatter.format
 * wraps with the ERROR_ALERT type. Only PGErrorEvent is accepted; any other event type is logged
 * and rejected with PgMenException.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGErrorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.util.Calendar;
import java.util.EnumMap;

public class Pdu3PErrorFormatter extends BasePduFormatter
{

	public Pdu3PErrorFormatter() {
		super(DestinationConfigType.SNMP, EventType.Error);
	}

	@Override
	protected EnumMap<SnmpVariables, Serializable> toVarsMap(DCEvent inEvent, DestinationConfig inCfg) {
		// Keys are SnmpVariables constants, so the map iterates in enum order regardless of the
		// order of the put calls.
		EnumMap<SnmpVariables, Serializable> returnMap = new EnumMap<SnmpVariables, Serializable>(SnmpVariables.class);

		if (inEvent instanceof PGErrorEvent) {
			PGErrorEvent polEvent = (PGErrorEvent) inEvent;
			returnMap.put(SnmpVariables.RUNTIME_SESSION, polEvent.getSessionId());
			returnMap.put(SnmpVariables.CONTRACT_NAME, polEvent.getApiName());
			returnMap.put(SnmpVariables.SERVICE_VERSION, polEvent.getApiVersion());
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			Calendar tm = polEvent.getTimestamp();
			// A missing timestamp falls back to the current time. formattedDateTime then applies
			// the configured pattern or, when none is set, the xsd form, where an offset such as
			// "-0600" becomes "-06:00".
			long eventMillis = (null == tm) ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));
			returnMap.put(SnmpVariables.CONSUMER, inEvent.getApplicationName());
			// A null consumer IP, and below it a null endpoint, are replaced by "", while the
			// values from the other getters are stored exactly as returned.
			String ipAddr = inEvent.getApplicationIP() == null ? "" : inEvent.getApplicationIP();
			returnMap.put(SnmpVariables.CONSUMER_IP, ipAddr);
			returnMap.put(SnmpVariables.RUNTIME_ERROR_SOURCE, polEvent.getErrorSource());
			returnMap.put(SnmpVariables.RUNTIME_ERROR_DESC, polEvent.getDescription());
			String epURL = (polEvent.getTargetEPR() == null) ? "" : polEvent.getTargetEPR();
			returnMap.put(SnmpVariables.NATIVE_ENDPOINT, epURL);
			returnMap.put(SnmpVariables.OPERATION_NAME, polEvent.getOperationName());
			returnMap.put(SnmpVariables.CONSUMER_ID, inEvent.getApplicationId());
			returnMap.put(SnmpVariables.CORRELATIONID, polEvent.getCorrelationID());
		} else {
			// Both the formatter's and the event's class names go into the message, which is
			// logged and then thrown with the same parameters.
			Object[] params = { getClass().getName(), inEvent.getClass().getName() };
			LOG_RES.logger().error("0205.0017", params);
			throw new PgMenException(getBundleName(), "0205.0017", params, CLASS_LOADER);
		}

		return returnMap;
	}

	@Override
	protected SnmpAlerts getAlertType() {
		return SnmpAlerts.ERROR_ALERT;
	}

	@Override
	protected void onInit() throws Exception {
	}

	@Override
	protected void onDestroy() throws Exception {
	}
}
