/*
 * Converts a transaction event and its attached ServiceInvokeEvent into the fullest SNMP variable
 * map of these formatters, tagged TRANSACTION_ALERT. Identity, time and consumer fields are filled
 * as in the other formatters. The map then takes partner, correlation and error-origin values
 * normalized by PGTransactionEvent.normalizeForLog, followed by custom fields, status, round-trip
 * times, endpoint, marker data, HTTP method, URL, external calls and source node. Request,
 * response and native headers and payloads pass through inherited *IfIncluded helpers that receive
 * the destination config and a fault flag, and map-valued results are stored as JSON. Any other
 * event is logged as 0205.0017 and rejected with a PgMenException.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.DCEvent;
import com.zallador.pg.pgmen.events.EventMarker;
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

/**
 * Formatter for Transactional events sent to CentraSite using SNMP protocol
 */
public class PduCsTransactionFormatter extends BasePduFormatter {
	public static final String BEAN_NAME = "PduCsTransactionFormatter";


    public PduCsTransactionFormatter() {
		// Registers the destination type and the Transactional event type with the base class.
		super(DestinationConfigType.CENTRASITE, EventType.Transactional);
	}

    @SuppressWarnings("deprecation")
	@Override
	protected EnumMap<SnmpVariables, Serializable> toVarsMap(DCEvent inEvent, DestinationConfig inCfg) {
        EnumMap<SnmpVariables, Serializable> returnMap = new EnumMap<SnmpVariables, Serializable>(SnmpVariables.class);

        if (inEvent instanceof PGTransactionEvent) {
            PGTransactionEvent xActEvent = (PGTransactionEvent)inEvent;
            // The invoke event supplies the partner, correlation, fault, timing and endpoint data
            // used below and is dereferenced without a check, so the transaction event must carry
            // one.
            ServiceInvokeEvent sie = xActEvent.getServiceInvokeEvent();

            returnMap.put(SnmpVariables.RUNTIME_SESSION, xActEvent.getSessionId());
            String key = "uddi:" + xActEvent.getApiId();
            returnMap.put(SnmpVariables.CONTRACT_NAME, key);
            returnMap.put(SnmpVariables.SERVICE_VERSION, xActEvent.getApiVersion());

            returnMap.put(SnmpVariables.TARGET_NAME,
					(String) Utils.getConfigurationPropertyValue(
							"centraSiteDestinationCommunicationConfig", "targetName"));

            Calendar tm = xActEvent.getTimestamp();
			// A null timestamp falls back to the current time.
			long eventMillis = tm == null ? System.currentTimeMillis() : tm.getTimeInMillis();
			returnMap.put(SnmpVariables.TRANSACTION_DATE, formattedDateTime(eventMillis));

            returnMap.put(SnmpVariables.CONSUMER, inEvent.getApplicationName());
	    	returnMap.put(SnmpVariables.CONSUMER_IP, inEvent.getApplicationIP());

	    	returnMap.put(SnmpVariables.PARTNER_ID, PGTransactionEvent.normalizeForLog(sie.getPartnerID()));
	    	returnMap.put(SnmpVariables.CORRELATIONID, PGTransactionEvent.normalizeForLog(sie.getCorrelationID()));
	    	returnMap.put(SnmpVariables.ERROR_ORIGIN, PGTransactionEvent.normalizeForLog(sie.getErrorOrigin()));

	    	//if event is a providerCallback, add custom field to transaction event
	    	if (xActEvent.getCustomFields() == null) {
	    		if (sie.isCallbackRequest()) {
	    			// The new map is set on the event itself, so the flag stays on the event after
	    			// formatting. This runs only when no custom fields existed, and the stored
	    			// value is always "true" because the branch requires a callback request.
	    			Map<String, String> customFields = new HashMap<String, String>(1);
	    			xActEvent.setCustomFields(customFields);
	    			xActEvent.getCustomFields().put("isCallbackRequest", String.valueOf(sie.isCallbackRequest()));
	    		}
	    	}

			// Custom fields are sent as JSON only when the map is non-empty; for example, a fresh
			// callback event gives a map with the single isCallbackRequest entry.
			if (xActEvent.getCustomFields() != null && xActEvent.getCustomFields().size() > 0) {
				returnMap.put(SnmpVariables.CUSTOM_FIELDS, Utils.convertMapToJson(xActEvent.getCustomFields()));
			}

	    	returnMap.put(SnmpVariables.REQUEST_STATUS, xActEvent.formattedEventStatus());

			returnMap.put(SnmpVariables.OPERATION_NAME, xActEvent.getOperationName());

			// Either kind of fault marks the exchange as faulted, so a service fault with no
			// processing fault gives true. This flag is handed to every *IfIncluded helper below.
			boolean isFault = sie.isProcessingFault() || sie.isServiceFault();

			returnMap.put(SnmpVariables.RESPONSE_PAYLOAD, getResponsePayloadIfIncluded(xActEvent, inCfg, isFault));

			// Header and query-parameter maps from the helpers are serialized with
			// Utils.convertMapToJson, while payloads are stored as the helpers return them.
			returnMap.put(SnmpVariables.RESPONSE_HEADERS,
					Utils.convertMapToJson(
							getResponseHeadersIfIncluded(xActEvent, inCfg, isFault)));

			returnMap.put(SnmpVariables.REQUEST_PAYLOAD, getRequestPayloadIfIncluded(xActEvent, inCfg, isFault));

			returnMap.put(SnmpVariables.REQUEST_HEADERS,
					Utils.convertMapToJson(
							getRequestHeadersIfIncluded(xActEvent, inCfg, isFault)));

			returnMap.put(SnmpVariables.QUERY_PARAMS,
					Utils.convertMapToJson(
							getQueryParamsIfIncluded(xActEvent, inCfg, isFault)));

            // Both timings are stored as decimal strings, so 125 becomes "125".
            returnMap.put(SnmpVariables.PROVIDER_ROUNDTRIP_TIME, String.valueOf(sie.getProviderRoundTripMillis()));
            returnMap.put(SnmpVariables.TOTAL_ROUNDTRIP_TIME, String.valueOf(sie.getTotalElapsedMillis()));

			// A null endpoint becomes an empty string, which is sent as both NATIVE_ENDPOINT and
			// CONTRACT_URL.
			String epURL = (sie.getTargetEPR() == null) ? ""
					: sie.getTargetEPR();
            returnMap.put(SnmpVariables.NATIVE_ENDPOINT, epURL);
            returnMap.put(SnmpVariables.CONTRACT_URL, epURL);

			// Unlike the other formatters, this one gives the consumer id the "uddi:" prefix.
			returnMap.put(SnmpVariables.CONSUMER_ID, "uddi:" + inEvent.getApplicationId());

            EventMarker marker = xActEvent.getEventMarker();
            // The four marker variables are present only when the event has a marker.
            if (marker != null) {
        		returnMap.put(SnmpVariables.CLUSTER_MEMBER, marker.getClusterMember());
        		returnMap.put(SnmpVariables.CYCLE_TICK, marker.getCycleTick());
        		returnMap.put(SnmpVariables.SERVICE_NAME, marker.getServiceName());
        		returnMap.put(SnmpVariables.RUNTIME_POLICY_NAME, marker.getRuntimePolicyName());
            }

				// Native request and response data go through the same helpers driven by the
				// config and the fault flag, with header maps converted to JSON.
				returnMap.put(SnmpVariables.NATIVE_REQUEST_HEADERS,
						Utils.convertMapToJson(
								getNativeRequestHeadersIfIncluded(xActEvent, inCfg, isFault)));

				returnMap.put(SnmpVariables.NATIVE_REQUEST_PAYLOAD,
						getNativeRequestPayloadIfIncluded(xActEvent, inCfg, isFault));

				returnMap.put(SnmpVariables.NATIVE_RESPONSE_HEADERS,
						Utils.convertMapToJson(
								getNativeResponseHeadersIfIncluded(xActEvent, inCfg, isFault)));

				returnMap.put(SnmpVariables.NATIVE_RESPONSE_PAYLOAD,
						getNativeResponsePayloadIfIncluded(xActEvent, inCfg, isFault));

			returnMap.put(SnmpVariables.NATIVE_HTTP_METHOD, xActEvent.getNativeHttpMethod());
			returnMap.put(SnmpVariables.NATIVE_URL, xActEvent.getNativeURL());

			returnMap.put(SnmpVariables.EXTERNAL_CALLS,
					Utils.convertListToJson(xActEvent.getExternalCalls()));

			returnMap.put(SnmpVariables.SOURCE_GATEWAY_NODE, xActEvent.getSourceGatewayNode());
		} else {
			Object params[] = { this.getClass().getName(), inEvent.getClass().getName() };
			LOG_RES.logger().error("0205.0017", params);
			throw new PgMenException(getBundleName(), "0205.0017", params, CLASS_LOADER);

        }

		return returnMap;
	}

	@Override
	protected SnmpAlerts getAlertType() {
		return SnmpAlerts.TRANSACTION_ALERT;
	}

	@Override
	protected void onInit() throws Exception {
		//no additional initialization required

	}

	@Override
	protected void onDestroy() throws Exception {
		//no free-able resources

	}

}
