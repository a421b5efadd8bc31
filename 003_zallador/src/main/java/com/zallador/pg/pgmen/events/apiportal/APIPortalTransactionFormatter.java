/*
 * Turns a transaction event into an APIPortalEvent for the API Portal destination. makeEvent
 * copies identity and consumer fields and builds a customFields JSON string. It adds payloads,
 * headers and query parameters through inherited helpers that receive the destination config and a
 * fault flag. It also derives total, provider and gateway times from the four millisecond stamps
 * of the event's ServiceInvokeEvent. Anything other than a PGTransactionEvent is logged and yields
 * null.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGTransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * Formats transaction events for API Portal publishing.
 */
public class APIPortalTransactionFormatter extends APIPortalBaseFormatter {

	// spring bean name
	public static final String BEAN_NAME = "APIPortalTransactionFormatter";

	protected APIPortalTransactionFormatter() {
		super(DestinationConfigType.APIPORTAL, EventType.Transactional);
	}

	public Serializable format(Event inEvent, DestinationConfig inCfg)
			throws Exception {
		APIPortalEvent apiportalEvent = null;

		if (inEvent instanceof PGTransactionEvent) {
			// Of these formatters, only this one passes inCfg on, because the IfIncluded helpers
			// used below take it as an argument.
			apiportalEvent = makeEvent((PGTransactionEvent) inEvent, inCfg);
		} else {
			LOG_RES.logger().error(
					"0205.1105",
					new Object[] { PGTransactionEvent.class.getName(), inEvent });
		}
		// Null when the input was not a PGTransactionEvent, so callers must cope with a null
		// result.
		return apiportalEvent;
	}

	/*
	 * Creates an APIPortalEvent from the specified transaction event object.
	 */
	private APIPortalEvent makeEvent(PGTransactionEvent txnEvent, DestinationConfig inCfg) {
		APIPortalEvent apiportalEvent = new APIPortalEvent(
				EventType.Transactional, getTypeName());
		apiportalEvent.addField(
				"eventType", formatValueForField(apiportalEvent.getTypeName()));
		apiportalEvent.addField(
				"sessionId", formatValueForField(txnEvent.getSessionId()));
		apiportalEvent.addField(
				"apiId", 
				CollectionUtils.removeUddiPrefix(formatValueForField(txnEvent.getApiId())));
		apiportalEvent.addField(
				"apiName", formatValueForField(txnEvent.getApiName()));
		apiportalEvent.addField(
				"apiVersion", formatValueForField(txnEvent.getApiVersion()));
		apiportalEvent.addField(
				"operationName", 
				formatValueForField(txnEvent.getOperationName()));
		apiportalEvent.addField("targetName", 
				formatValueForField(PolicyGateway.getInstance().getTargetName()));
		apiportalEvent.addField(
				"consumerName", formatValueForField(formatApplication(txnEvent.getApplicationName())));
		apiportalEvent.addField(
				"consumerIp", formatValueForField(txnEvent.getApplicationIP()));
		apiportalEvent.addField(
				"status", formatValueForField(txnEvent.formattedEventStatus()));
		apiportalEvent.addField(
				"consumerId", formatValueForField(txnEvent.getApplicationId()));
		apiportalEvent.addField(
				"responseCode", formatValueForField(txnEvent.getResponseCode()));
		// correlationID and errorOrigin are read from the ServiceInvokeEvent, not from the
		// transaction event itself.
		apiportalEvent.addField(
				"correlationID",
				formatValueForField(txnEvent.getServiceInvokeEvent()
						.getCorrelationID()));
		apiportalEvent.addField(
				"errorOrigin",
				formatValueForField(txnEvent.getServiceInvokeEvent()
						.getErrorOrigin()));

		Map<String, String> customFields = txnEvent.getCustomFields();
		// if this is a callback request and there is no other custom fields, add one
		if (txnEvent.getServiceInvokeEvent().isCallbackRequest() && (customFields == null || customFields.isEmpty())) {
			// A fresh map is created here, so the event's own custom field map is never written.
			// If custom fields already exist, no isCallbackRequest marker is added.
			customFields = new HashMap<String, String>();
			customFields.put("isCallbackRequest", "true");
		}
		if (customFields != null && !customFields.isEmpty()) {
			apiportalEvent.addField(
					"customFields", 
					Utils.convertMapToJson(customFields));
		} else {
			// With no custom fields, the field is set to an empty string instead of being passed
			// through convertMapToJson.
			apiportalEvent.addField("customFields", "");
		}

		// determine if the request/response payload, headers should be included
	    ServiceInvokeEvent sie = txnEvent.getServiceInvokeEvent();
        // Either a processing fault or a service fault counts as a fault. The flag is computed
        // once and passed to every IfIncluded helper below.
        boolean isFault = sie.isProcessingFault() || sie.isServiceFault();
        
		apiportalEvent.addField(
				"request", 
				getRequestPayloadIfIncluded(txnEvent, inCfg, isFault));
		apiportalEvent.addField(
				"response", 
				getResponsePayloadIfIncluded(txnEvent, inCfg, isFault));
		apiportalEvent.addField(
				"requestHeaders", 
				Utils.convertMapToJson(getRequestHeadersIfIncluded(txnEvent, inCfg, isFault)));
		apiportalEvent.addField(
				"responseHeaders", 
				Utils.convertMapToJson(getResponseHeadersIfIncluded(txnEvent, inCfg, isFault)));
		apiportalEvent.addField(
				"queryParameters", 
				Utils.convertMapToJson(getQueryParamsIfIncluded(txnEvent, inCfg, isFault)));
		apiportalEvent.addField(
				"totalDataSize", 
				String.valueOf(txnEvent.getTotalDataSize()));

		// For example, reqIn 1000, reqOut 1010, respIn 1090 and respOut 1100 give totalTime 100,
		// providerTime 80 and gatewayTime 100 - 80 = 20.
		long respOut = sie.getResponseOutMillis();
		long respIn = sie.getResponseInMillis();
		long reqOut = sie.getRequestOutMillis();
		long reqIn = sie.getRequestInMillis();
		
		// total time: the total round trip time
		apiportalEvent.addField(
				"totalTime", 
				String.valueOf(respOut - reqIn));
		// external or provider time: the time spent between forwarding request to service and receiving the response
		long elapsed = respIn < 0 ? 0 : respIn - reqOut;
		// A negative respIn makes providerTime 0, so gatewayTime then equals the whole totalTime.
		apiportalEvent.addField(
				"providerTime", 
				String.valueOf(elapsed));

		// A missing event timestamp falls back to the time of formatting, so creationDate is
		// always filled.
		long ts = (txnEvent.getTimestamp() == null) ? System
				.currentTimeMillis() : txnEvent.getTimestamp().getTimeInMillis();
		apiportalEvent.addField("creationDate", ts);

		apiportalEvent.addField(
				"nativeRequestPayload", getNativeRequestPayloadIfIncluded(txnEvent, inCfg, isFault));
		apiportalEvent.addField(
				"nativeResponsePayload", getNativeResponsePayloadIfIncluded(txnEvent, inCfg, isFault));
		apiportalEvent.addField(
				"nativeRequestHeaders", 
				Utils.convertMapToJson(getNativeRequestHeadersIfIncluded(txnEvent, inCfg, isFault)));
		apiportalEvent.addField(
				"nativeResponseHeaders", 
				Utils.convertMapToJson(getNativeResponseHeadersIfIncluded(txnEvent, inCfg, isFault)));

		// nativeHttpMethod, nativeURL and sourceGatewayNode are stored as the event returns them,
		// without formatValueForField.
		apiportalEvent.addField(
				"nativeHttpMethod", txnEvent.getNativeHttpMethod());
		apiportalEvent.addField(
				"nativeURL", txnEvent.getNativeURL());
		// The list of external calls is stored as a JSON string through convertListToJson.
		apiportalEvent.addField(
				"externalCalls", Utils.convertListToJson(txnEvent.getExternalCalls()));
		apiportalEvent.addField(
				"sourceGatewayNode", txnEvent.getSourceGatewayNode());
		// gateway time: the total processing time spent by the gateway itself
		apiportalEvent.addField(
				"gatewayTime", 
				String.valueOf(respOut - reqIn - elapsed));
		
		return apiportalEvent;
	}
}
