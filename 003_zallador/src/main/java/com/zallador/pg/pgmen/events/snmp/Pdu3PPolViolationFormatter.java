/*
 * Builds the SNMP variable map for policy violation events, as the SNMP-destination,
 * PolicyViolation-event subclass of BasePduFormatter. toVarsMap accepts only
 * PGPolicyViolationEvent and copies session, API, gateway target, timestamp, consumer, alert and
 * endpoint data into an EnumMap. Any other event class is logged and thrown as PgMenException.
 * getAlertType maps these events to SLA_ALERT, and the lifecycle hooks do nothing.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGPolicyViolationEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.util.Calendar;
import java.util.EnumMap;

public class Pdu3PPolViolationFormatter extends BasePduFormatter
{
	public Pdu3PPolViolationFormatter()
	{
		super(DestinationConfigType.SNMP, EventType.PolicyViolation);
	}


	@Override
	protected EnumMap<SnmpVariables, Serializable> toVarsMap(DCEvent inEvent, DestinationConfig inCfg)
	{							
		EnumMap<SnmpVariables, Serializable>  returnMap = new EnumMap<SnmpVariables, Serializable>(SnmpVariables.class);
		
		if (inEvent instanceof PGPolicyViolationEvent)
		{			
			final PGPolicyViolationEvent polEvent = (PGPolicyViolationEvent)inEvent;

			returnMap.put(SnmpVariables.RUNTIME_SESSION, polEvent.getSessionId());
			returnMap.put(SnmpVariables.CONTRACT_NAME, polEvent.getApiName());
			
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
			
			returnMap.put(SnmpVariables.SERVICE_VERSION, polEvent.getApiVersion());
												
			Calendar tm = polEvent.getTimestamp();
			// Without a timestamp on the event, the current time is used for TRANSACTION_DATE.
			long eventMillis = (tm == null ? System.currentTimeMillis() : tm.getTimeInMillis());			
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));

			// Consumer name, address and id come from the DCEvent base type rather than the cast.
			// A null address becomes an empty string, while a null name or id is stored as null,
			// which EnumMap allows.
			returnMap.put(SnmpVariables.CONSUMER, inEvent.getApplicationName());
			final String ipAddr = (inEvent.getApplicationIP() == null ? "" : inEvent.getApplicationIP());
			returnMap.put(SnmpVariables.CONSUMER_IP, ipAddr);
			
			String alertStr = (polEvent.getAlertType() == null ? "" : polEvent.getAlertType().toString());
			returnMap.put(SnmpVariables.RUNTIME_ALERT_TYPE, alertStr);

			returnMap.put(SnmpVariables.RUNTIME_ALERT_SOURCE,polEvent.getAlertSource() );
			returnMap.put(SnmpVariables.RUNTIME_ALERT_DESC,polEvent.getDescription() );
			
			// Only NATIVE_ENDPOINT gets the endpoint here; unlike the monitor and transaction
			// formatters, CONTRACT_URL is not set.
			String epURL = (polEvent.getTargetEPR() == null ? "" : polEvent.getTargetEPR());
			returnMap.put(SnmpVariables.NATIVE_ENDPOINT, epURL);

			returnMap.put(SnmpVariables.OPERATION_NAME, polEvent.getOperationName());
			returnMap.put(SnmpVariables.CONSUMER_ID, inEvent.getApplicationId());
		}
		else
		{
			// Reached for any event that is not a policy violation; the exception carries the
			// formatter and event class names.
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
		return SnmpAlerts.SLA_ALERT;
	}
}
