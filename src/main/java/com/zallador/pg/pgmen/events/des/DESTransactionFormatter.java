/*
 * Turns a gateway transaction event into a DESEvent that carries a TransactionalEvents record.
 * makeEvent reads the destination config and the fault state to decide whether to copy request and
 * response payloads, headers and query parameters. It picks the message payload by the event's
 * origin and adds a callback flag to the custom fields. It then derives timing values from the
 * invocation timestamps and fills the builder. Wrong input types are logged and produce null. A
 * missing event type or a builder failure is logged and rethrown as PgMenException.
 */
package com.zallador.pg.pgmen.events.des;

import com.zallador.events.EventBuilder;
import com.zallador.events.common.EventException;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.events.Event;
import com.zallador.pg.pgmen.events.EventType;
import com.zallador.pg.pgmen.events.IEventFormatter;
import com.zallador.pg.pgmen.events.PGTransactionEvent;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;
import com.zallador.pg.pgmen.policy.config.PayloadType;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Prepare events for Digital Event Services.
 */
public class DESTransactionFormatter extends DESBaseFormatter implements IEventFormatter {

    public static final String BEAN_NAME = "DESTransactionFormatter";


    protected DESTransactionFormatter() {
        // Binds this formatter to the DES destination and the Transactional event kind.
        super(DestinationConfigType.DES, EventType.Transactional);
    }


    /**
     * Returns a serializable event ie. an instance of DESEvent.
     *
     * @param inEvent  the PG event for DES formatting
     * @param inCfg    the DES destination configuration
     * @return the serializable <code>DESEvent</code>
     */
    @Override
    public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException {

        DESEvent desEvent = null;
        // The destination config is passed on, because the payload inclusion rules come from it.
        if (inEvent instanceof PGTransactionEvent) {
            desEvent = makeEvent((PGTransactionEvent)inEvent, inCfg);
        }
        else {
            // The mismatch is logged and null is returned without building anything.
            LOG_RES.logger().error("0205.0735", new Object[] {PGTransactionEvent.class.getName(), inEvent});
        }
        return desEvent;
    }


    private DESEvent makeEvent(PGTransactionEvent txnEvent, DestinationConfig inCfg) {

        // The invocation supplies fault state, timestamps, cache, package and plan fields, and the
        // correlation and error origin values.
        ServiceInvokeEvent sie = txnEvent.getServiceInvokeEvent();
        DESEvent desEvent = new DESEvent(EventType.Transactional, getTypeName());

        // set the appropriate payloads
        String payload = "";
        // These defaults mean that excluded sections are sent as empty strings and empty maps,
        // never as null.
        String messagePayload = "";
        Map<String, String> requestHeaders = new HashMap<>();
        Map<String, String> queryParameters = new HashMap<>();
        Map<String, String> responseHeaders = new HashMap<>();
        Map<String, String> customFields = new HashMap<>();

        // A call counts as failed if either a processing fault or a service fault was recorded.
        boolean isFault = sie.isProcessingFault() || sie.isServiceFault();

        PayloadType includeRequest = inCfg.getIncludeRequestPayload();
        // ALWAYS includes the request. ONERROR includes it only for faults and ONSUCCESS only for
        // non-faults; any other setting leaves the defaults. For example, ONERROR on a successful
        // call keeps payload as "".
        if (includeRequest == PayloadType.ALWAYS
            || (includeRequest == PayloadType.ONERROR && isFault)
            || (includeRequest == PayloadType.ONSUCCESS && !isFault) ) {

            payload = formateValueforRequestResponse(txnEvent.getRequestPayload());

            Map<String,String> requestHeadersMap = txnEvent.getRequestHeaders();
            if (requestHeadersMap != null && !requestHeadersMap.isEmpty()) {
                // The record gets its own copy of the headers, and null or empty maps keep the
                // empty default.
                requestHeaders = new HashMap<>(requestHeadersMap);
            }

            Map<String,String> queryParametersMap = txnEvent.getQueryParameters();
            if (queryParametersMap != null && !queryParametersMap.isEmpty()) {
                queryParameters = new HashMap<>(queryParametersMap);
            }
            
            // The message payload is taken on the request side only for Client origin, ignoring
            // case. Calling equalsIgnoreCase on the constant tolerates a null origin.
            if ("Client".equalsIgnoreCase(txnEvent.getOrigin())){
            	messagePayload = txnEvent.getMessagePayload();
            } 
        }

        String responsePayload = "";
        PayloadType includeResponse = inCfg.getIncludeResponsePayload();
        if (includeResponse == PayloadType.ALWAYS
            || (includeResponse == PayloadType.ONERROR && isFault)
            || (includeResponse == PayloadType.ONSUCCESS && !isFault) ) {

            responsePayload = formateValueforRequestResponse(txnEvent.getResponsePayload());

            Map<String,String> responseHeadersMap = txnEvent.getResponseHeaders();
            if (responseHeadersMap != null && !responseHeadersMap.isEmpty()) {
                responseHeaders = new HashMap<>(responseHeadersMap);
            }
            
            // The Server origin takes the message payload on the response side. An origin matches
            // only one of Client and Server, so the payload is assigned at most once.
            if ("Server".equalsIgnoreCase(txnEvent.getOrigin())){
            	messagePayload = txnEvent.getMessagePayload();
            }
        }
         
        // The custom fields are copied, so the callback flag added below does not alter the
        // event's own map.
        Map<String, String> customFieldsMap = txnEvent.getCustomFields();
        if (customFieldsMap != null && !customFieldsMap.isEmpty()) {
            customFields = new HashMap<>(customFieldsMap);
        }
        
        // The flag is added only for callback requests, with the value "true"; otherwise the key
        // is absent.
        if (sie.isCallbackRequest()) {
        	customFields.put("isCallbackRequest", String.valueOf(sie.isCallbackRequest()));
        }
        
        
	
        long respOut = sie.getResponseOutMillis();
        long respIn = sie.getResponseInMillis();
        long reqOut = sie.getRequestOutMillis();
        long reqIn = sie.getRequestInMillis();

        // A negative response-in time counts as no response and gives 0. Otherwise the provider
        // time is respIn minus reqOut, so reqOut 1000 and respIn 1250 give 250.
        long elapsed = (respIn < 0) ? 0 : respIn - reqOut;

        long ts = (txnEvent.getTimestamp() == null) ? System.currentTimeMillis() : txnEvent.getTimestamp().getTimeInMillis();

        try {
            // Format the event.
            com.zallador.events.type.EventType eventType = getEventType("des.apigateway.runtime.events.TransactionalEvents");
            // The event type lookup can return null, which is logged and thrown as PgMenException
            // with no cause.
            if(eventType == null) {
            	LOG_RES.logger().error("0205.0738", new Object[] {"API gateway event types are not available in Digital Event Services"});
            	throw new PgMenException(getBundleName(), "0205.0738",
            	        new Object[] {"API gateway event types are not available in Digital Event Services"}, null, CLASS_LOADER);
            }
            
            EventBuilder transEventsBuilder =  eventType.createEventBuilder();
            		
            // totalTime is respOut minus reqIn, so reqIn 900 and respOut 1300 give "400". The
            // request and response payloads were formatted earlier, and responseCode and
            // totalDataSize are passed as they are.
            com.zallador.events.Event transDESEvent = transEventsBuilder.setValue("api", 
            		                            getAPIEvent(txnEvent))
            		                            .setValue("cachedResponse", formatValueForField(sie.getCachedResponse()))
            		                            .setValue("httpMethod", formatValueForField(txnEvent.getHttpMethod()))
            		                            .setValue("operationName", formatValueForField(txnEvent.getOperationName()))
            		                            .setValue("targetName", formatValueForField(PolicyGateway.getInstance().getTargetName()))
            		                            .setValue("application",getApplicationEvent(txnEvent))
                                                .setValue("status", formatValueForField(txnEvent.formattedEventStatus()))
                                                .setValue("request", payload)
                                                .setValue("response", responsePayload)
                                                .setValue("responseCode", txnEvent.getResponseCode())
                                                .setValue("totalDataSize", txnEvent.getTotalDataSize())
                                                .setValue("totalTime", String.valueOf(respOut - reqIn))
                                                .setValue("providerTime", String.valueOf(elapsed))
                                                .setValue("creationDate", new Date(ts))
                                                .setValue("eventUsername", formatValueForField(txnEvent.getEventUsername()))
                                                .setValue("eventSource", formatValueForField(txnEvent.getEventSource()))
                                                .setValue("nativeEndpoint",formatValueForField(txnEvent.getTargetEPR()))
                                                .setValue("messagePayload", formatValueForField(messagePayload))
                                                .setValue("messageType", formatValueForField(txnEvent.getMessageType()))
                                                .setValue("origin", formatValueForField(txnEvent.getOrigin()))
                                                .setValue("packageID", formatValueForField(sie.getPackageId()))
                                                .setValue("packageName", formatValueForField(sie.getPackageName()))
                                                .setValue("planID", formatValueForField(sie.getPlanId()))
                                                .setValue("planName", formatValueForField(sie.getPlanName()))
                                                .setValue("requestHeaders", requestHeaders)
                                                .setValue("queryParameters", queryParameters)
                                                .setValue("responseHeaders", responseHeaders)
                                                .setValue("correlationID",formatValueForField(txnEvent.getServiceInvokeEvent().getCorrelationID()))
                                                .setValue("errorOrigin",formatValueForField(txnEvent.getServiceInvokeEvent().getErrorOrigin()))
                                                .setValue("customFields", customFields)
                                                .build();

            // The record is attached only after a successful build, so callers never get a
            // half-filled wrapper.
            desEvent.setDESEvent(transDESEvent);

            return desEvent;
        }
        catch(EventException eventException) {

            // The builder failure is logged with its cause and then rethrown as an unchecked
            // PgMenException, since makeEvent declares no throws clause.
            LOG_RES.logger().error("0205.0738", new Object[]{eventException.getMessage()}, eventException);

            throw new PgMenException(getBundleName(), "0205.0738",
                    new Object[]{eventException.getMessage()}, eventException, CLASS_LOADER);
        }
    }
}
