/*
 * Builds the gateway's TransactionEvent from an internal transaction event and its
 * ServiceInvokeEvent timing record. Provider time runs from request-out to response-in, total time
 * from request-in to response-out, and gateway time is their difference. Payloads, headers and
 * query parameters pass through helper checks that take the destination config and whether the
 * call faulted. Text fields are blank-normalised, and the server ID is taken from the request's
 * Host header.
 */
package com.zallador.pg.pgmen.events.gateway;

import com.zallador.apigateway.api.model.event.TransactionEvent;
import com.zallador.apigateway.api.model.microgateway.GatewayDetails;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.PGTransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;
import java.util.Map;

/**
 * Gateway event formatter. Formats transactional event
 *
 */
public class TransactionEventFormatter extends GatewayBaseFormatter {

    public static final String BEAN_NAME = "TransactionEventFormatter";

    /**
     * Constructor
     */
    public TransactionEventFormatter() {
        super(DestinationConfigType.GATEWAY, EventType.Transactional);
    }

    @Override
    public Serializable format(Event inEvent, DestinationConfig inCfg)
            throws Exception {
        // Any event that is not a PGTransactionEvent fails here with ClassCastException.
        PGTransactionEvent txnEvent = (PGTransactionEvent) inEvent;
        return makeEvent(txnEvent, inCfg);
    }

    private TransactionEvent makeEvent(PGTransactionEvent txnEvent,
            DestinationConfig inCfg) {
        ServiceInvokeEvent sie = txnEvent.getServiceInvokeEvent();
        TransactionEvent gatewayEvent = null;
        gatewayEvent = new TransactionEvent();

        long providerTime, respOut, respIn, reqOut, reqIn;
        long totalTime = 0;

        respOut = sie.getResponseOutMillis();
        respIn = sie.getResponseInMillis();
        reqOut = sie.getRequestOutMillis();
        reqIn = sie.getRequestInMillis();

        // A negative response-in mark gives a provider time of 0. Otherwise, with request-out at
        // 1010 and response-in at 1200, the provider time is 190 ms.
        providerTime = respIn < 0 ? 0 : respIn - reqOut;

        long ts = txnEvent.getTimestamp() == null ? System.currentTimeMillis()
                : txnEvent.getTimestamp().getTimeInMillis();
        String eventType = txnEvent.getEventType().toString();
        // A transaction counts as faulted if either a processing fault or a service fault was
        // flagged, and this flag is passed to every inclusion helper below.
        boolean isFault = sie.isProcessingFault() || sie.isServiceFault();

        gatewayEvent.setEventType(eventType);
        gatewayEvent.setSessionId(formatValueForField(txnEvent.getSessionId()));
        gatewayEvent.setApiName(formatValueForField(txnEvent.getApiName()));
        gatewayEvent.setApiId(formatValueForField(txnEvent.getApiId()));
        gatewayEvent
                .setApiVersion(formatValueForField(txnEvent.getApiVersion()));
        // format consumer
        gatewayEvent.setApplicationName(formatValueForField(formatConsumer(txnEvent.getApplicationName())));
        gatewayEvent.setApplicationId(formatValueForField(txnEvent.getApplicationId()));
        gatewayEvent.setApplicationIp(formatValueForField(txnEvent.getApplicationIP()));
        gatewayEvent.setStatus(formatValueForField(txnEvent.formattedEventStatus()));
        // Total time follows the same pattern: a negative response-out mark yields 0. Otherwise,
        // with request-in at 1000 and response-out at 1215, the total is 215 ms.
        totalTime = respOut < 0 ? 0 : respOut - reqIn;
        gatewayEvent.setTotalTime(totalTime);
        gatewayEvent.setProviderTime(providerTime);
        gatewayEvent.setCreationDate(ts);
        // req payload, resp payload, msg, msgtype, origin
        gatewayEvent.setReqPayload(getRequestPayloadIfIncluded(txnEvent, inCfg, isFault));
        gatewayEvent.setResPayload(getResponsePayloadIfIncluded(txnEvent, inCfg, isFault));
        // Both checks can pass. Each writes the same message payload, so the result is the same
        // whether one or both apply, and the field stays unset when neither does.
        if (shouldIncludeClientMessageBody(inCfg, isFault, txnEvent.getOrigin())) {
            gatewayEvent.setMessagePayload(txnEvent.getMessagePayload());
        }
        if (shouldIncludeServerMessageBody(inCfg, isFault, txnEvent.getOrigin())) {
            gatewayEvent.setMessagePayload(txnEvent.getMessagePayload());
        }
        gatewayEvent.setTotalDataSize(txnEvent.getTotalDataSize());
        gatewayEvent.setResponseCode(sie.getResponseCode());
        gatewayEvent.setCachedResponse(sie.getCachedResponse());
        gatewayEvent.setOperationName(sie.getOperationName());
        gatewayEvent.setPackageName(sie.getPackageName());
        gatewayEvent.setPackageId(sie.getPackageId());
        gatewayEvent.setPlanName(sie.getPlanName());
        gatewayEvent.setPlanId(sie.getPlanId());
        gatewayEvent.setHttpMethod(txnEvent.getHttpMethod());
        gatewayEvent.setMessageType(txnEvent.getMessageType());
        gatewayEvent.setOrigin(txnEvent.getOrigin());
        gatewayEvent.setRequestHeaders(getRequestHeadersIfIncluded(txnEvent, inCfg, isFault));
        gatewayEvent.setResponseHeaders(getResponseHeadersIfIncluded(txnEvent, inCfg, isFault));
        gatewayEvent.setQueryParameters(getQueryParamsIfIncluded(txnEvent, inCfg, isFault));
        gatewayEvent.setCustomFields(txnEvent.getCustomFields());
        gatewayEvent.setCorrelationID(sie.getCorrelationID());
        gatewayEvent.setErrorOrigin(sie.getErrorOrigin());
        gatewayEvent.setCallbackRequest(sie.isCallbackRequest());
        gatewayEvent.setNativeRequestHeaders(getNativeRequestHeadersIfIncluded(txnEvent, inCfg, isFault));
        gatewayEvent.setNativeReqPayload(getNativeRequestPayloadIfIncluded(
                txnEvent, inCfg, isFault));
        gatewayEvent.setNativeResponseHeaders(getNativeResponseHeadersIfIncluded(txnEvent, inCfg, isFault));
        gatewayEvent.setNativeResPayload(getNativeResponsePayloadIfIncluded(
                txnEvent, inCfg, isFault));
        gatewayEvent.setExternalCalls(txnEvent.getExternalCalls());
        gatewayEvent.setNativeHttpMethod(txnEvent.getNativeHttpMethod());
        if (txnEvent.getNativeURL() != null) {
            gatewayEvent.setNativeURL(txnEvent.getNativeURL());
        } else {
            gatewayEvent.setNativeURL("");
        }
        // The server ID is the value of the "Host" request header. If there are no headers, the
        // map is empty or the key is absent, it becomes an empty string.
        Map<String, String> requestHeaders = txnEvent.getRequestHeaders();
        if (requestHeaders == null || requestHeaders.isEmpty()) {
            gatewayEvent.setServerID("");
        } else {
            String host = requestHeaders.get("Host");
            gatewayEvent.setServerID(host != null ? host : "");
        }

        // setting the node ID
        gatewayEvent.setSourceGatewayNode(txnEvent.getSourceGatewayNode());
        gatewayEvent
                .setSourceGateway(GatewayDetails.getInstance() != null ? GatewayDetails
                        .getInstance().getSourceGateway() : null);
        gatewayEvent
                .setSourceGatewayDetails(GatewayDetails.getInstance() != null ? GatewayDetails
                        .getInstance().getSourceGatewayDetails() : null);
        // Gateway time is total minus provider time, read back from the event just filled. With
        // the figures above, 215 - 190 gives 25 ms.
        gatewayEvent.setGatewayTime(gatewayEvent.getTotalTime()
                - gatewayEvent.getProviderTime());
        return gatewayEvent;
    }
}
