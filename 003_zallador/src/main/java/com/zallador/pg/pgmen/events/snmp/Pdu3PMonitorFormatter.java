/*
 * Builds the SNMP variable map for monitor events, as the SNMP-destination, Monitor-event subclass
 * of BasePduFormatter. toVarsMap accepts only PGMonitorEvent and copies its session, API, gateway
 * target, timestamp, consumer, alert and endpoint data into an EnumMap. It rejects any other event
 * class by logging and throwing. getAlertType names MONITOR_ALERT as the alert for these maps, and
 * the init and destroy hooks hold no state and do nothing.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGMonitorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.util.Calendar;
import java.util.EnumMap;

public class Pdu3PMonitorFormatter extends BasePduFormatter
{
	public Pdu3PMonitorFormatter()
	{
		super(DestinationConfigType.SNMP, EventType.Monitor);
	}


	@Override
	protected EnumMap<SnmpVariables, Serializable> toVarsMap(DCEvent inEvent, DestinationConfig inCfg)
	{							
		// EnumMap iterates in SnmpVariables declaration order, so the order of the puts below does
		// not decide the order in which entries are read back.
		EnumMap<SnmpVariables, Serializable>  returnMap = new EnumMap<SnmpVariables, Serializable>(SnmpVariables.class);
		
		if (inEvent instanceof PGMonitorEvent)
		{			
			final PGMonitorEvent monEvent = (PGMonitorEvent)inEvent;

			returnMap.put(SnmpVariables.RUNTIME_SESSION, monEvent.getSessionId());
			returnMap.put(SnmpVariables.CONTRACT_NAME, monEvent.getApiName());
			returnMap.put(SnmpVariables.SERVICE_VERSION, monEvent.getApiVersion());
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
									
			Calendar tm = monEvent.getTimestamp();
			// A null event timestamp falls back to the current clock, so TRANSACTION_DATE is
			// always set.
			long eventMillis = (tm == null ? System.currentTimeMillis() : tm.getTimeInMillis());			
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));

			final String ipAddr = (monEvent.getApplicationIP() == null ? "" : monEvent.getApplicationIP());
			returnMap.put(SnmpVariables.CONSUMER_IP, ipAddr);
			
			returnMap.put(SnmpVariables.MONITORED_ATTRIBUTE, monEvent.getMonitoredAttribute());

			String alertStr = (monEvent.getAlertType() == null ? "" : monEvent.getAlertType().toString());
			returnMap.put(SnmpVariables.RUNTIME_ALERT_TYPE, alertStr);

			returnMap.put(SnmpVariables.RUNTIME_ALERT_SOURCE,monEvent.getAlertSource() );
			returnMap.put(SnmpVariables.RUNTIME_ALERT_DESC,monEvent.getDescription() );
			
			// A null endpoint becomes an empty string, and the same value fills both
			// NATIVE_ENDPOINT and CONTRACT_URL.
			String epURL = (monEvent.getTargetEPR() == null ? "" : monEvent.getTargetEPR());
			returnMap.put(SnmpVariables.NATIVE_ENDPOINT, epURL);
			returnMap.put(SnmpVariables.CONTRACT_URL, epURL);

			returnMap.put(SnmpVariables.OPERATION_NAME, monEvent.getOperationName());
			returnMap.put(SnmpVariables.CONSUMER_ID, monEvent.getApplicationId());
		}
		else
		{
			// Any other event class ends here: the formatter class name and the received event
			// class name are logged under message key 0205.0017 and then thrown as PgMenException.
			Object[] params = new Object[] { getClass().getName(),
																	     inEvent.getClass().getName() };
			LOG_RES.logger().error("0205.0017", params);
			throw new PgMenException(getBundleName(), "0205.0017",  params, CLASS_LOADER);
		}
		
		return returnMap;
	}

	@Override
	protected void onInit() throws Exception
	{
		/*NO-OP*/
	}

	@Override
	protected void onDestroy() throws Exception
	{
		/*NO-OP*/
	}

	@Override
	protected SnmpAlerts getAlertType()
	{
		return SnmpAlerts.MONITOR_ALERT;
	}
}
