/*
 * Builds the SNMP variable map for transaction events, as the SNMP-destination,
 * Transactional-event subclass of BasePduFormatter. toVarsMap accepts only PGTransactionEvent and
 * draws on both the event and its ServiceInvokeEvent. It copies identity, timing, consumer and
 * endpoint fields, correlation and error origin, and custom fields as JSON, and adds request,
 * response and native payloads and headers through the inherited include helpers. Any other event
 * class is logged and thrown as PgMenException. getAlertType maps these events to
 * TRANSACTION_ALERT, and the lifecycle hooks do nothing.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGTransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;
import java.util.Calendar;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;

public class Pdu3PTransactionFormatter extends BasePduFormatter
{

	public Pdu3PTransactionFormatter()
	{
		super(DestinationConfigType.SNMP, EventType.Transactional);
	}


	@Override
	protected EnumMap<SnmpVariables, Serializable> toVarsMap(DCEvent inEvent, DestinationConfig inCfg)
	{							
		EnumMap<SnmpVariables, Serializable>  returnMap = new EnumMap<SnmpVariables, Serializable>(SnmpVariables.class);
		
		if (inEvent instanceof PGTransactionEvent)
		{			
			final PGTransactionEvent xActEvent = (PGTransactionEvent)inEvent;
			// The service invoke event supplies partner, correlation, fault, callback and timing
			// data below. It is used directly, so each transaction event reaching this method
			// needs one.
			final ServiceInvokeEvent sie = xActEvent.getServiceInvokeEvent();

			returnMap.put(SnmpVariables.RUNTIME_SESSION, xActEvent.getSessionId());
			returnMap.put(SnmpVariables.CONTRACT_NAME, xActEvent.getApiName());
			returnMap.put(SnmpVariables.SERVICE_VERSION, xActEvent.getApiVersion());
			returnMap.put(SnmpVariables.TARGET_NAME, PolicyGateway.getInstance().getTargetName());
									
			Calendar tm = xActEvent.getTimestamp();
			long eventMillis = (tm == null ? System.currentTimeMillis() : tm.getTimeInMillis());			
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));

			returnMap.put(SnmpVariables.CONSUMER, inEvent.getApplicationName());
			// Unlike the fields given empty-string defaults, CONSUMER_IP is stored as returned, so
			// it may be null.
			returnMap.put(SnmpVariables.CONSUMER_IP, inEvent.getApplicationIP());
			returnMap.put(SnmpVariables.REQUEST_STATUS, xActEvent.formattedEventStatus());
						
			final String epURL = (xActEvent.getTargetEPR() == null ? "" : xActEvent.getTargetEPR());
			returnMap.put(SnmpVariables.NATIVE_ENDPOINT, epURL);
			returnMap.put(SnmpVariables.CONTRACT_URL, epURL);

			returnMap.put(SnmpVariables.OPERATION_NAME, xActEvent.getOperationName());
			
			returnMap.put(SnmpVariables.CONSUMER_ID, inEvent.getApplicationId());			
			returnMap.put(SnmpVariables.PARTNER_ID, sie.getPartnerID());
			returnMap.put(SnmpVariables.CORRELATIONID, PGTransactionEvent.normalizeForLog( sie.getCorrelationID() ));
			returnMap.put(SnmpVariables.ERROR_ORIGIN, PGTransactionEvent.normalizeForLog(sie.getErrorOrigin()));

			// This writes back into the event. When policy produced no custom fields but the
			// request is a callback, a one-entry map {isCallbackRequest=true} is attached to the
			// event itself, so later readers of the event see it too.
			if ((xActEvent.getCustomFields() == null) && sie.isCallbackRequest())
			{
				// add CF indicator if there are no CFs from policy but system sets it
				Map<String, String> customFields = new HashMap<String, String>(1);
				xActEvent.setCustomFields(customFields);
				xActEvent.getCustomFields().put("isCallbackRequest", String.valueOf(sie.isCallbackRequest()));
			}

			// CUSTOM_FIELDS is added only for a non-empty map; an empty map leaves the key absent
			// rather than mapping it to empty JSON.
			if ((xActEvent.getCustomFields() != null) && (xActEvent.getCustomFields().size() > 0))
			{
				returnMap.put(SnmpVariables.CUSTOM_FIELDS, Utils.convertMapToJson(xActEvent.getCustomFields()));
			}

			// Either a processing fault or a service fault counts as a fault. This one flag is
			// passed to every include helper along with the destination config, so each helper
			// sees the same fault decision.
			boolean isFault = (sie.isProcessingFault() || sie.isServiceFault());
			returnMap.put(SnmpVariables.RESPONSE_PAYLOAD, getResponsePayloadIfIncluded(xActEvent, inCfg, isFault));
			returnMap.put(SnmpVariables.RESPONSE_HEADERS, Utils.convertMapToJson(getResponseHeadersIfIncluded(xActEvent, inCfg, isFault)));
			returnMap.put(SnmpVariables.REQUEST_PAYLOAD, getRequestPayloadIfIncluded(xActEvent, inCfg, isFault));
			
			returnMap.put(SnmpVariables.REQUEST_HEADERS, Utils.convertMapToJson(getRequestHeadersIfIncluded(xActEvent, inCfg, isFault)));
			returnMap.put(SnmpVariables.QUERY_PARAMS, Utils.convertMapToJson(getQueryParamsIfIncluded(xActEvent, inCfg, isFault)));

	      // Round-trip times are stored as decimal strings, so their conversion to an SNMP type
	      // follows the data type declared for these variables.
	      returnMap.put(SnmpVariables.PROVIDER_ROUNDTRIP_TIME, String.valueOf(sie.getProviderRoundTripMillis()));
	      returnMap.put(SnmpVariables.TOTAL_ROUNDTRIP_TIME, String.valueOf(sie.getTotalElapsedMillis()));

			returnMap.put(SnmpVariables.NATIVE_REQUEST_HEADERS, Utils.convertMapToJson(getNativeRequestHeadersIfIncluded(xActEvent, inCfg, isFault)));
			returnMap.put(SnmpVariables.NATIVE_REQUEST_PAYLOAD, getNativeRequestPayloadIfIncluded(xActEvent, inCfg, isFault));

			returnMap.put(SnmpVariables.NATIVE_RESPONSE_HEADERS, Utils.convertMapToJson(getNativeResponseHeadersIfIncluded(xActEvent, inCfg, isFault)));
			returnMap.put(SnmpVariables.NATIVE_RESPONSE_PAYLOAD, getNativeResponsePayloadIfIncluded(xActEvent, inCfg, isFault));

			returnMap.put(SnmpVariables.NATIVE_HTTP_METHOD, xActEvent.getNativeHttpMethod());
			returnMap.put(SnmpVariables.NATIVE_URL, xActEvent.getNativeURL());

			returnMap.put(SnmpVariables.EXTERNAL_CALLS, Utils.convertListToJson(xActEvent.getExternalCalls()));
			
			returnMap.put(SnmpVariables.SOURCE_GATEWAY_NODE, xActEvent.getSourceGatewayNode());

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
		return SnmpAlerts.TRANSACTION_ALERT;
	}
}
