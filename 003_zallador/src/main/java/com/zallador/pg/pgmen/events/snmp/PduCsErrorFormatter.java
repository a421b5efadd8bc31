/*
 * Builds the SNMP variable map for error events sent to the CENTRASITE destination type, as the
 * Error-event subclass of BasePduFormatter. toVarsMap accepts only PGErrorEvent and copies
 * session, API, timestamp, consumer, error, endpoint and correlation data into an EnumMap. It adds
 * event-marker fields when a marker is present, and any other event class is logged and thrown as
 * PgMenException. getAlertType maps these events to ERROR_ALERT, and the lifecycle hooks do
 * nothing.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventMarker;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGErrorEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.EnumMap;

public class PduCsErrorFormatter extends BasePduFormatter
{
	public static final String BEAN_NAME = "PduCsErrorFormatter";
	
	public PduCsErrorFormatter()
	{
		super(DestinationConfigType.CENTRASITE, EventType.Error);
	}

	@Override
	protected EnumMap<SnmpVariables, Serializable> toVarsMap(DCEvent inEvent, DestinationConfig inCfg)
	{							
		EnumMap<SnmpVariables, Serializable>  returnMap = new EnumMap<SnmpVariables, Serializable>(SnmpVariables.class);
		
		if (inEvent instanceof PGErrorEvent)
		{			
			final PGErrorEvent polEvent = (PGErrorEvent)inEvent;

			returnMap.put(SnmpVariables.RUNTIME_SESSION, polEvent.getSessionId());
			// The contract name is the API id with a fixed prefix, so API id abc gives uddi:abc. A
			// null id yields uddi:null through string concatenation.
			final String key = "uddi:" + polEvent.getApiId();
			returnMap.put(SnmpVariables.CONTRACT_NAME, key);
			returnMap.put(SnmpVariables.SERVICE_VERSION, polEvent.getApiVersion());
			
			// The target name is read from the centraSiteDestinationCommunicationConfig
			// configuration rather than from the PolicyGateway instance used by the SNMP
			// formatters.
			returnMap.put(SnmpVariables.TARGET_NAME, (String)Utils.getConfigurationPropertyValue(
							"centraSiteDestinationCommunicationConfig", "targetName"));
																
			Calendar tm = polEvent.getTimestamp();
			long eventMillis = (tm == null ? System.currentTimeMillis() : tm.getTimeInMillis());			
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));

			returnMap.put(SnmpVariables.CONSUMER, inEvent.getApplicationName());
			final String ipAddr = (inEvent.getApplicationIP() == null ? "" : inEvent.getApplicationIP());
			returnMap.put(SnmpVariables.CONSUMER_IP, ipAddr);
			
			returnMap.put(SnmpVariables.RUNTIME_ERROR_SOURCE,polEvent.getErrorSource() );
			returnMap.put(SnmpVariables.RUNTIME_ERROR_DESC,polEvent.getDescription() );
			returnMap.put(SnmpVariables.OPERATION_NAME, polEvent.getOperationName());
			
			String epURL = (polEvent.getTargetEPR() == null ? "" : polEvent.getTargetEPR());
			returnMap.put(SnmpVariables.NATIVE_ENDPOINT, epURL);

			returnMap.put(SnmpVariables.CONSUMER_ID, inEvent.getApplicationId());
			returnMap.put(SnmpVariables.CORRELATIONID, polEvent.getCorrelationID());
			// Cluster member, cycle tick, service name and runtime policy name are added only when
			// the event has a marker; without one, these keys stay absent from the map.
			EventMarker marker = inEvent.getEventMarker();
			if (marker != null)
			{
				returnMap.put(SnmpVariables.CLUSTER_MEMBER, marker.getClusterMember());
				// The int cycle tick is boxed to Integer so it can be stored as a Serializable map
				// value.
				returnMap.put(SnmpVariables.CYCLE_TICK, Integer.valueOf(marker.getCycleTick()));
				returnMap.put(SnmpVariables.SERVICE_NAME, marker.getServiceName());
				returnMap.put(SnmpVariables.RUNTIME_POLICY_NAME, marker.getRuntimePolicyName());
			}
		}
		else
		{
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
		return SnmpAlerts.ERROR_ALERT;
	}
}
