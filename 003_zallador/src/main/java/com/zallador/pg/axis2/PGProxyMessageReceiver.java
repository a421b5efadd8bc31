/*
 * Receives every inbound message for one API service, wraps the Axis2 context in a gateway Synapse
 * message context and drives the request through mediation. receive first prepares the message by
 * transport: it flags raw XML, validates method and content type for REST, merges JMS headers and
 * keeps the request URL. It then builds the envelope and, inside a tracer session, runs the
 * bulkhead, pushes the service fault handler, checks the Host header, captures context variables
 * and runs the in-line in-sequence and endpoint. Any exception goes to a fault path that marks the
 * service invoke event, runs the top fault handler and sets response headers. The finally blocks
 * remove the outbound callback, record trace and metrics data, and release the bulkhead in-flight
 * count taken by runBulkheadMediator.
 */
package com.zallador.pg.axis2;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.core.tracer.sources.ServerLogSource;
import com.zallador.apigateway.runtime.tracer.TraceSource;
import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.cors.CORSPreflightHandler;
import com.zallador.pg.ctxvar.ContextVariableException;
import com.zallador.pg.ctxvar.ContextVariableManager;
import com.zallador.pg.ctxvar.MediatorContextVariableType;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.filter.FilterProcessorFactory;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.jms.IJMSMessageService;
import com.zallador.pg.logging.LoggerState;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.PGDynamicFaultMediatorBase;
import com.zallador.pg.mediators.PGFaultSendMediator;
import com.zallador.pg.mediators.PGMediatorFaultHandler;
import com.zallador.pg.metering.MeteringReporter;
import com.zallador.pg.metrics.APIMetricsUtils;
import com.zallador.pg.metrics.SOAPMetrics;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.policy.IBulkheadProcessor;
import com.zallador.pg.service.Service;
import com.zallador.pg.tracer.GatewayTracerSession;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.Utils;
import com.zallador.pg.utils.VersioningUtils;
import com.webmethods.sc.StringUtils;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.wss.WSConstants;
import com.wm.util.Config;
import com.wm.util.Values;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisBinding;
import org.apache.axis2.description.AxisBindingOperation;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.axis2.transport.http.HTTPTransportUtils;
import org.apache.axis2.util.JavaUtils;
import org.apache.commons.lang.text.StrBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.core.axis2.ProxyServiceMessageReceiver;
import org.apache.synapse.mediators.base.SequenceMediator;

/**
 * Message receiver of an API service. It hands off any message read from an
 * inbound transport into the server.
 */
public class PGProxyMessageReceiver extends ProxyServiceMessageReceiver {

    /** The API service represented by this class */
    protected Service pgService;

    /** For logging within the class */
    private final static PGLoggingResources LOG_RES = new PGLoggingResources(PGProxyMessageReceiver.class,
            ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
    /**
     * Transport-listener logger, used for receive-time tracing, payload parse errors and REST
     * validation debug output.
     */
    private static PGLogger logger = LOG_RES.logger();

    /** For runtime logging within the class */
    private static final PGLoggingResources LOG_RES_RT = new PGLoggingResources(PGProxyMessageReceiver.class,
            ILoggerProvider.LoggingFacility.RESPONSE_PROCESSING);
    /**
     * Separate logger under the response-processing facility, used for in-sequence tracing,
     * elapsed-time logging and callback-store messages.
     */
    private static PGLogger runtimeLogger = LOG_RES_RT.logger();

    /** Bulkhead processor bean */
    private IBulkheadProcessor getBulkheadProcessor() {
        // The bean is resolved from the bean provider on each call rather than cached. The run
        // call in receive and the decrement in its finally block each look it up at call time.
        return (IBulkheadProcessor)ConfigProvider.getInstance().getBeanProvider().getBean("IBulkheadProcessor");
    }
    
    /**
     * Constructs a new API service receiver.
     *
     * @param svc API service model
     */
    public PGProxyMessageReceiver(Service svc) {
        // The service is held for the receiver's lifetime; every method reads names, sequences,
        // the endpoint and the trace state from it.
        pgService = svc;
    }

    /**
     * Accepts an incoming message and processes it by sending it onward to its
     * intended destination or taking other appropriate action.
     *
     * @param mc the original message that was received
     *
     * @throws AxisFault in case of an unrecoverable error
     */
    @Override
    public void receive(MessageContext mc) throws AxisFault {
        // The timer starts before any other work, so the elapsed time logged after mediation and
        // the metrics counted in the finally block cover the whole of receive.
        SOAPMetrics.startTimerIfNotDone(mc);
        MeteringReporter.reportInvocation(); // Report the invocation

        // The versioned name is computed once and reused in log messages and as the suffix of the
        // per-service log name.
        String serviceDisplayName = VersioningUtils.getServiceNameWithVersion(pgService);

        /*
         * check Axis2 MC property to see if the original message
         * (inputEnvelope) was based on a raw XML
         */
        Object property = mc.getProperty("isRawXML");
        // A missing (null) property is not explicitly true, so pg:convertToSoap is only set when
        // the transport marked the input as raw XML.
        if (JavaUtils.isTrueExplicitly(property)) {

            /*
             * set a custom PG property (pg:convertToSoap), for later use
             * (when constructing the message context in the message
             * flow)
             */
            mc.setProperty("pg:convertToSoap", Boolean.toString(true));
        }

        // REST validation runs before the Synapse context exists. A 405 or 415 PGException thrown
        // here leaves receive before the bulkhead, the tracer session and the fault handlers are
        // involved.
        if (mc.isDoingREST()) {
            validateHttpMethodAndContentType(mc);
        }

        // Prepare JMS headers for incoming message
        if ("jms".equals(mc.getIncomingTransportName())) {
            // JMS headers are merged into the transport headers before they are copied into
            // incoming.transport.headers below, so they appear in that property too.
            setJMSHeadersInInboundHandler(mc);
        }

        // Keep the request URL from the transport state
        ProtocolState protocolState = (ProtocolState)mc.getProperty("transport.http.State");
        // Each level (transport, then http, then requestUrl) may be absent. The chain stops at the
        // first null and leaves TransportInURL unset.
        if (protocolState != null) {
            Values transport = (Values) protocolState.getProtocolProperty("transport");
            Values http = transport != null ? (Values) transport.getValue("http") : null;
            String requestUrl = http != null ? (String) http.getValue("requestUrl") : null;
            if (requestUrl != null)
                mc.setProperty("TransportInURL", requestUrl);
        }

        // Create Initial Message Context from Axis2
        org.apache.synapse.MessageContext synCtx = new PGAxis2MessageContext(mc, PolicyGateway.getPGConfiguration(),
                PolicyGateway.getPGSynapseEnvironment());

        // The MTOM streaming flag is read from the server configuration on every request.
        boolean isMtomStreamingEnabled = Boolean.parseBoolean(Config.getProperty(WSConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE, WSConstants.MTOM_STREAMING_ENABLE_KEY));
        // Create the request content unless the message is streamed as MTOM
        if (!(isMtomStreamingEnabled && synCtx.isDoingMTOM())) {
            // When MTOM streaming is on and the message is MTOM, no content object is created and
            // PG_REQUEST_CONTENT stays unset. The tracer's payloadMimeType entry below is guarded
            // by a null check on getContent().
            IContent iContent = ((PGAxis2MessageContext) synCtx).createContent();
            mc.setProperty("PG_REQUEST_CONTENT", iContent);
        }

        // Set service and proxy name
        synCtx.setProperty("PGService", pgService);
        // proxy.name takes the API name from the gateway API, not the versioned display name used
        // in logs.
        synCtx.setProperty("proxy.name", pgService.getGatewayAPI().getApiName());

        // Set sender message context in the mediation flow for future execution
        PGMessageSerializationHandler serialHandler = new PGMessageSerializationHandler();
        // The sender context is captured before mediation; the fault path later saves the receiver
        // context into this same handler.
        serialHandler.saveInitialSenderContext(mc);
        synCtx.setProperty("messageSerializationHandlerKey", serialHandler);

        // Store incoming transport headers in a separate property
        Map<String, String> incomingReqHeaders = HttpUtils.getRequestHeaders(synCtx);
        // Missing or empty headers leave the property unset. Otherwise the map is exposed only as
        // an unmodifiable view, so mediation cannot change it through this property.
        if (incomingReqHeaders != null && !incomingReqHeaders.isEmpty())
            synCtx.setProperty("incoming.transport.headers", Collections.unmodifiableMap(incomingReqHeaders));

        if (logger.isTraceEnabled()) {
            // Attachment content IDs and addressing details are logged only at trace level,
            // because collecting them walks the attachment map.
            traceInvoke(mc, serviceDisplayName);
        }

        /*
         * build the envelope and keep it as inputEnvelope for SOAP
         * requests without MTOM
         */
        try {
            ((Axis2MessageContext) synCtx).getAxis2MessageContext().getEnvelope().build();
            // Building the envelope forces a full parse, so a malformed payload fails here, before
            // the bulkhead or any sequence runs. inputEnvelope is kept only for plain SOAP, not
            // for REST or MTOM.
            if (!mc.isDoingREST() && !mc.isDoingMTOM()) {
                synCtx.setProperty("inputEnvelope", mc.getEnvelope());
            }
        } catch (Exception axEx) {
            // Prepare the response message
            HttpUtils.setResponseTransportHeaders(synCtx, mc);

            // The response transport headers are already set above, so the caller gets headers on
            // the error response even when debug logging is off.
            if (logger.isDebugEnabled()) {

                logger.debugString(() -> {
                    return "Error in request payload\\: proxy service " + serviceDisplayName + ". Message: " + axEx.getLocalizedMessage() + " Detail: " + Arrays.toString(axEx.getStackTrace());
                });

            }

            // For JMS the failure is wrapped in an AxisFault that keeps the message and cause.
            // Other transports get the original exception unchanged.
            if ("jms".equals(mc.getIncomingTransportName())) {
                throw new AxisFault(axEx.getMessage(), axEx);
            } else {
                throw axEx;
            }

        }

        // set up the service logger
        final Log serviceLog = LogFactory.getLog("SERVICE_LOGGER." + serviceDisplayName);
        ((Axis2MessageContext) synCtx).setServiceLog(serviceLog);

        // The service's trace state is copied onto the Synapse context before mediation starts.
        synCtx.setTracingState(pgService.getTraceState());

        // Both resources are closed by try-with-resources, the tracer first and then the session,
        // after the nested finally blocks have recorded response data.
        try (final GatewayTracerSession tracerSession = new GatewayTracerSession(Arrays.asList(new TraceSource[] { new ServerLogSource() }))) {
            try (final GatewayTracer.RequestResponseTracer tracer = new GatewayTracer.RequestResponseTracer("clientRequestResponse")) {

                // The correlation ID from the message context ties this session's trace entries to
                // the request.
                tracerSession.setCorrelationID(PGUuidStringGenerator.getCorrelationIDFromMsgCntx(mc));
                // The session is muted when there is no gateway API or tracing is disabled on it.
                // Request entries are still registered when the tracer instance is active.
                if (pgService.getGatewayAPI() == null || !pgService.getGatewayAPI().isTracingEnabled()) {
                    tracerSession.muteSession();
                }
                tracerSession.setApiId(pgService.getApiId());

                // Each request entry is a supplier, so the payload, headers and other values are
                // only computed if the tracer reads them.
                if (GatewayTracer.instance.get().isActive()) {

                    tracer.request("payload", () -> {
                        // REST payloads come from the jsonString property; SOAP payloads are
                        // extracted from the envelope.
                        if (mc.isDoingREST()) {
                            return mc.getProperty("jsonString");
                        } else { // SOAP
                            return Utils.getPayload(((PGAxis2MessageContext) synCtx).getAxis2MessageContext(), synCtx.getEnvelope());

                        }
                    });

                    if (((PGAxis2MessageContext) synCtx).getContent() != null) {
                        tracer.request("payloadMimeType", () -> ((PGAxis2MessageContext) synCtx).getContent().getContentType());
                    }

                    // Sensitive transport headers are masked first. Cookie values are then
                    // replaced under both spellings, because the map lookup may be case-sensitive.
                    // computeIfPresent leaves absent keys absent.
                    tracer.request("headers", () -> {
                        Map<String, String> headers = HttpUtils.maskUnNecessaryTransportHeadersForSIE(HttpUtils.getRequestHeaders(synCtx));
                        if (headers != null) {
                            headers.computeIfPresent("Cookie", (k, v) -> "********************************");
                            headers.computeIfPresent("Cookie".toLowerCase(), (k, v) -> "********************************");
                        }
                        return headers;
                    });

                    tracer.request("method", () -> synCtx.getProperty("HTTP_METHOD"));

                    // Returns the local part of the dispatched operation's name, or null when no
                    // operation was dispatched.
                    tracer.request("operation", () -> {
                        AxisOperation axisOperation = ((PGAxis2MessageContext) synCtx).getAxis2MessageContext().getAxisOperation();
                        if (axisOperation != null && axisOperation.getName() != null) {
                            return axisOperation.getName().getLocalPart();
                        }
                        return null;
                    });

                    tracer.request("url", () -> {
                        return (synCtx.getTo() != null) ? synCtx.getTo().getAddress() : null;
                    });
                }
                try {
                    // The bulkhead runs first. The matching decrement sits in the innermost
                    // finally block, so it runs whether mediation succeeds or throws.
                    getBulkheadProcessor().runBulkheadMediator(pgService, synCtx);
                    // The handler is pushed only after the bulkhead has run. If
                    // runBulkheadMediator throws, this service fault sequence is not on the stack,
                    // and faultHandler2Run depends only on handlers pushed earlier.
                    PGMediatorFaultHandler serviceFaultHandler = setupFaultHandler(synCtx);
                    if (serviceFaultHandler != null) {
                        synCtx.pushFaultHandler(serviceFaultHandler);
                    }
                    // The Host header is checked after the fault handler is pushed, so a rejected
                    // host is handled by the service's fault sequence.
                    RuntimeHttpUtils.validateHostHeader((PGAxis2MessageContext) synCtx);

                    /* this is false if the in-sequence stops the mediation */
                    boolean inSequenceResult = true;

                    // Each transient variable is read and written back before the in-sequence
                    // runs. A ContextVariableException goes to the catch block below like any
                    // mediation failure.
                    captureTransientContextVariables(mc);

                    /* put the service's in-line in-sequence (if we have one) into the flow */
                    if (pgService.getTargetInLineInSequence() != null) {
                        runtimeLogger.traceString(() -> "Executing the Mediator in-sequence for virtual service " + serviceDisplayName);

                        // mediate returns false when the in-sequence stops the flow. The endpoint
                        // send is then skipped, and a PGException is thrown after the debug log.
                        inSequenceResult = pgService.getInsequenceForCurrentInvoke(synCtx).mediate(synCtx);
                    }

                    /* put the service's in-line endpoint (if we have one) into the flow */
                    if (inSequenceResult && pgService.getTargetInLineEndpoint() != null) {

                        logger.traceString(() -> "Forwarding the message to the anonymous endpoint "
                                + "of the proxy service for the virtual service " + serviceDisplayName);
                        // The message is sent to the in-line endpoint only when an endpoint exists
                        // and the in-sequence did not stop the flow.
                        pgService.getTargetInLineEndpoint().send(synCtx);
                    }

                    // This log line takes the name from the Axis2 service on the message, not from
                    // pgService.
                    if (runtimeLogger.isDebugEnabled()) {
                        String proxyName = VersioningUtils.getServiceNameWithVersion(mc.getAxisService());
                        runtimeLogger.debugString(() -> "Proxy service: " + proxyName + ". Request executed "
                                + "in " + SOAPMetrics.getMetricsTimer(mc).getElapsedMs() + " millisecond(s).");
                    }
                    if (!inSequenceResult) {
                        // Because the exception is thrown inside the try, a stopped in-sequence
                        // reaches the same fault path as any other failure.
                        throw new PGException(PGProxyMessageReceiver.class, "0101.0004");
                    }

                } catch (Exception e) {
                    // Errors classed as policy errors mark the message with runtime.policy.error
                    // set to the string "true".
                    if (APIMetricsUtils.isToIndicatePolicyError(e)) {
                        mc.setProperty("runtime.policy.error", Boolean.TRUE.toString());
                    }
                    // The current service invoke event may be absent. Each fault update below is
                    // skipped when it is null.
                    ServiceInvokeEvent myEvent = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
                    // Whether a fault handler exists is decided before anything is popped, so the
                    // log line and the later pop use the same answer.
                    boolean faultHandler2Run = !(synCtx.getFaultStack().isEmpty());
                    boolean sieFound = myEvent != null;

                    // At trace level the exception is logged together with its stack; at other
                    // levels only its message goes to debug.
                    if (logger.isTraceEnabled()) {
                        logger.trace("0101.0005",
                                new Object[] { serviceDisplayName, sieFound, faultHandler2Run, e.getMessage() }, e);
                    } else {
                        logger.debug("0101.0005",
                                new Object[] { serviceDisplayName, sieFound, faultHandler2Run, e.getMessage() });
                    }

                    if (sieFound) {
                        myEvent.setProcessingFault(true);
                        myEvent.setFaultReason(e);
                        // Every failure handled here records the fixed fault code "0000" along
                        // with the exception as the reason.
                        myEvent.setFaultCode("0000");
                    }

                    LoggerState state = LoggingContextSupplier.getInstance().getStateForCurrentThread();
                    if (state != null) {
                        // The logging stage key is switched to fault processing while the fault
                        // handler runs, then cleared afterwards.
                        state.setStageKey("responseFaultProcessing");
                    }

                    // update serialHandler for storing in receiver message
                    // context
                    if (serialHandler != null) {
                        serialHandler.saveInitialReceiverContext(mc);
                    }

                    /*
                     * set the CORS headers of the error response.
                     */
                    new CORSPreflightHandler(synCtx).setCORSResponseForError();

                    // Only the top handler is popped and run; any handlers below it stay on the
                    // stack.
                    if (faultHandler2Run) {
                        // if there is a fault sequence, invoke it
                        ((FaultHandler) synCtx.getFaultStack().pop()).handleFault(synCtx, e);
                    }

                    if (state != null) {
                        state.setStageKey(null);
                    }

                    // set headers for the outgoing response
                    HttpUtils.setResponseTransportHeaders(synCtx, mc);
                    // Every registered filter processor is told about the outgoing fault, after
                    // the response headers have been set.
                    FilterProcessorFactory.getFilterProcessors().stream().forEach(filterProcessor -> filterProcessor.handleOutgoingFault(synCtx));
                } finally {
                    // The nested try/finally makes the bulkhead decrement run even if callback
                    // removal, tracing or metrics counting throws.
                    try {
                        removeCallBackFromStore(mc);

                        final ServiceInvokeEvent serviceInvokeEvent = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
                        if (serviceInvokeEvent != null) {
                            // Status code entries are recorded only when an invoke event exists.
                            // The status message comes from the Synapse context property.
                            tracer.response("statusCode", () -> serviceInvokeEvent.getResponseCode());
                        }
                        tracer.response("statusMessage", () -> synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE));
                        if (serviceInvokeEvent != null) {
                            tracer.statusCode(serviceInvokeEvent.getResponseCode());
                        }

                        // Metrics are counted once per receive, on both the success and the fault
                        // path.
                        SOAPMetrics.countMetrics(mc, pgService);
                    } finally {
                        if (synCtx != null) {
                            // Release the in-flight count held by the bulkhead
                            getBulkheadProcessor().decrementInFlightCount(pgService, synCtx);
                        }
                    }
                }
            }
        }
    }

    /**
     * Removes the callback object from callback store.
     *
     * @param messageCtx The Axis2 message context of the incoming message.
     */
    void removeCallBackFromStore(MessageContext messageCtx) {
        // The callback store is keyed by the outbound message ID, so nothing can be removed
        // without that ID.
        Object callback = null;
        String messageID = null;

        // Get outbound message ID from message context.
        Object messageIdProp = messageCtx.getProperty("OutboundMessageID");
        // A missing or non-string property leaves messageID null. The empty check below then logs
        // and returns.
        if (messageIdProp instanceof String) {
            messageID = (String) messageIdProp;
        }
        // Only log when the message ID is missing, without throwing
        if (StringUtils.isEmpty(messageID)) {
            String props = (messageCtx.getProperties() == null) ? "" : messageCtx.getProperties().toString();
            if (logger.isDebugEnabled()) {
                logger.debugString("Outbound message ID " + messageID + " not found for the proxy service "
                        + VersioningUtils.getServiceNameWithVersion(pgService) + " Message properties:" + props);
            }
            // A missing ID is not an error: the method logs at debug level and returns without
            // touching the store.
            return;
        }

        // Remove the callback from callback store. The message id is
        // required to locate the respective callback.
        AxisConfiguration axisConfig = null;
        // Without an Axis2 service, the callback receiver is looked up with a null Axis2
        // configuration.
        AxisService axisService = messageCtx.getAxisService();
        if (axisService != null) {
            axisConfig = axisService.getAxisConfiguration();
        }
        Object receiver = PGAnonymousServiceFactory.getCallbackReceiver(PolicyGateway.getPGConfiguration(), axisConfig);

        // Removal only happens through a PGSynapseCallbackReceiver. A receiver of any other type,
        // or null, falls to the debug log in the else branch.
        if (receiver instanceof PGSynapseCallbackReceiver) {
            callback = ((PGSynapseCallbackReceiver) receiver).removeCallback(messageID);

            // removeCallback returning null means no callback was registered under this ID; that
            // case is only logged.
            if (callback == null) {
                String props = (messageCtx.getProperties() == null) ? "" : messageCtx.getProperties().toString();
                runtimeLogger.debugString(() -> "Callback object not found for message ID: "
                        + VersioningUtils.getServiceNameWithVersion(pgService) + ". "
                        + "Hence, the callback was not removed, " + "Message properties: " + props
                        + ", Proxy service " + receiver);
            }
        } else {
            String props = (messageCtx.getProperties() == null) ? "" : messageCtx.getProperties().toString();
            runtimeLogger.debugString(
                    "Message receiver not found for message ID, " + messageID + ". Message properties: " + props);
        }

    }

    /**
     * Reads the inbound method, inbound IP, inbound protocol and SOAP header variables from the
     * message and writes each value back through the same manager. Any ContextVariableException
     * from either call propagates to receive.
     */
    private void captureTransientContextVariables(MessageContext msgCtx) throws ContextVariableException {
        QName[] varNameQs = { MediatorContextVariableType.INBOUND_METHOD.toQName(),
                MediatorContextVariableType.INBOUND_IP.toQName(), MediatorContextVariableType.INBOUND_PROTOCOL.toQName(),
                MediatorContextVariableType.SOAP_HEADERS.toQName() };
        Serializable serValue = null;
        for (QName varNameQ : varNameQs) {
            ContextVariableManager inst = ContextVariableManager.inst();
            // serValue is overwritten on each pass; only the pair of calls for the current name
            // uses it.
            serValue = inst.getContextVariableValue(varNameQ, msgCtx);
            inst.setContextVariableValue(varNameQ, serValue, msgCtx);
        }
    }

    // Builds the fault handler that runs the service's fault sequence
    protected PGMediatorFaultHandler setupFaultHandler(org.apache.synapse.MessageContext ctx) {
        // Returns null when the service has no fault sequence for the current invoke; receive then
        // pushes no handler.
        PGMediatorFaultHandler faultHandler = null;
        if (pgService.getFaultsequenceForCurrentInvoke(ctx) != null) {
            // The mediator order is fixed: the property mediator, stats, the dynamic fault base,
            // then the service's own mediators, with the send mediator always last so the fault
            // response goes out after the custom steps.
            SequenceMediator faultSeq = new SequenceMediator();
            faultSeq.addChild(SoapFaultMediator.setupPropertyMediator());
            faultSeq.addChild(new StatsFaultMediator());
            faultSeq.addChild(new PGDynamicFaultMediatorBase());
            // The service's mediators are added only when its fault sequence has any. The other
            // four mediators are present in every case.
            if (!pgService.getFaultsequenceForCurrentInvoke(ctx).getAsSynapseMediators().isEmpty()) {
                faultSeq.addAll(pgService.getFaultsequenceForCurrentInvoke(ctx).getAsSynapseMediators());
            }
            faultSeq.addChild(new PGFaultSendMediator());
            faultHandler = new PGMediatorFaultHandler(faultSeq);
        }
        return faultHandler;
    }

    /**
     * Add validations for HTTP method & Content-Type header
     *
     * @param mc the original message that was received
     * @throws AxisFault if the method or content type is not allowed
     */
    protected void validateHttpMethodAndContentType(MessageContext mc) throws AxisFault {
        // set Content Type properly
        replaceCustomContentTypeHeader(mc);
        // svcName is computed only when debug is enabled. It is read only inside debug-guarded log
        // lines, so it is null only when those lines do not run.
        String svcName = null;

        if (logger.isDebugEnabled()) {
            svcName = VersioningUtils.getServiceNameWithVersion(pgService);
            logger.debugString("Proxy service:" + svcName
                    + ".Validating HTTP method and content-type for REST request");
        }
        AxisService axisService = mc.getAxisService();
        // Any non-null pg.soapservice value, whatever it is, marks a SOAP service and skips all
        // REST checks.
        Object isSOAPService = axisService.getParameterValue("pg.soapservice");
        if (isSOAPService != null) {
            // do nothing SOAP request.
            return;
        }
        Object rest20ParamValue = axisService.getParameterValue("pg:isREST20");
        if (rest20ParamValue != null) {
            // The pg:isREST20 parameter is expected to hold a Boolean. When it is true, method and
            // content-type checks are skipped entirely.
            boolean isREST20 = ((Boolean) rest20ParamValue).booleanValue();
            if (isREST20) {
                // do nothing
                return;
            }
        }
        // Validation only applies when a binding operation was dispatched. Without one the request
        // passes unchecked.
        Object o = mc.getProperty("AxisBindingOperation");
        if (o instanceof AxisBindingOperation) {
            AxisBindingOperation operation = (AxisBindingOperation) o;

            // Determine allowed methods
            List<String> opMethods = getOperationMethods(operation);
            // The allowed methods are joined with commas, for example [GET, POST] becomes
            // "GET,POST". This string is used for logging, the Allow header and the exception
            // text.
            String allowedMethods = new StrBuilder().appendWithSeparators(opMethods, ",").toString();

            // Determine request method
            String reqMethod = (String) mc.getProperty("HTTP_METHOD_OBJECT");

            if (logger.isDebugEnabled()) {
                logger.debugString("Proxy service:" + svcName + ";Operation name: " + operation.getName());
                logger.debugString("Proxy service:" + svcName + ";HTTP method(s) allowed: " + allowedMethods);
                logger.debugString("Proxy service:" + svcName + ";Request HTTP method: " + reqMethod);
            }

            // A missing method, or one not among the operation's methods, gets status 405. When
            // the operation has no methods, every request is rejected with an empty Allow header.
            if (reqMethod == null || !opMethods.contains(reqMethod)) {
                mc.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 405);

                // add allowed methods to response headers
                Map httpHdrs = (Map) mc.getProperty("TRANSPORT_HEADERS");
                // A transport header map is created and stored when absent, so the Allow header
                // reaches the 405 response.
                if (httpHdrs == null) {
                    httpHdrs = new HashMap(); // raw object
                    mc.setProperty("TRANSPORT_HEADERS", httpHdrs);
                }
                // Allow carries the same comma-separated list the exception reports, so clients
                // see which methods the operation accepts.
                httpHdrs.put("Allow", allowedMethods);

                throw new PGException(this.getClass(), "0101.0013", reqMethod, operation.getName(), allowedMethods);

            }

            // check content-type for POST and PUT
            if ("POST".equalsIgnoreCase(reqMethod) || "PUT".equalsIgnoreCase(reqMethod)) {

                // Only POST and PUT bodies are checked. Their content type must be one that
                // Axis2's isRESTRequest accepts, otherwise the request fails with 415.
                String contentType = (String) mc.getProperty("ContentType");

                boolean isAcceptedContent = isRestRequest(contentType);

                if (!isAcceptedContent) {
                    mc.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 415);
                    throw new PGException(this.getClass(), "0101.0014", contentType);
                }

            }

        }
    }

    private boolean isRestRequest(String contentType) {
        return HTTPTransportUtils.isRESTRequest(contentType);
    }

    private List<String> getOperationMethods(AxisBindingOperation op) {
        List<String> methods = null;
        AxisBinding binding = op.getAxisBinding();
        // The table keys hold the method before the first slash. For example, "GET/orders/{id}"
        // yields "GET". A key with no slash or a leading slash is skipped because slashIdx must be
        // positive.
        Map locations = (Map) binding.getProperty("HTTPLocationTable");
        if (locations != null && locations.size() > 0) {
            methods = new ArrayList<String>(locations.size());
            for (Object o : locations.keySet()) {
                String key = (String) o;
                int slashIdx = key.indexOf('/');
                if (slashIdx > 0) {
                    String method = key.substring(0, slashIdx);
                    methods.add(method);
                }
            }
        }
        // Never returns null. A missing or empty table gives an empty list, which makes every
        // request method fail the 405 check.
        return methods == null ? Collections.emptyList() : methods;
    }

    /**
     * The value of "custom-content-type" header is put into "Content-Type"
     * header replacing the value of it. This method must be called before
     * REST service routes the request to its operation.
     *
     * @param messageContext axis MessageContext
     * @throws AxisFault
     */
    private void replaceCustomContentTypeHeader(MessageContext messageContext) throws AxisFault {
        // Get Transport Headers
        Map transportHeadersMap = HttpUtils.getRequestHeaders(messageContext);
        // When a custom-content-type header is present, its value becomes the message type and
        // ContentType. The POST/PUT content-type check later in validation therefore sees the
        // replaced value.
        if (transportHeadersMap != null && !transportHeadersMap.isEmpty()) {
            String customContentTypeHeader = HttpUtils.getHeaderValue(transportHeadersMap,
                    "custom-content-type", null);
            if (customContentTypeHeader != null) {
                // Use the custom content type as the message content type
                // and replace the custom header by "Content-Type"
                setContentEncodingHeader(customContentTypeHeader, null, messageContext);
                HttpUtils.removeHeader(transportHeadersMap, "custom-content-type");
                // The custom header is removed and its value put under Content-Type, overwriting
                // any Content-Type entry stored under that exact key.
                transportHeadersMap.put("Content-Type", customContentTypeHeader);
            }
        }
    }

    /**
     * Set default content type and character encoding in message context.
     *
     * @param header content type
     * @param charEncoding character encoding, may be null
     * @param messageContext message context
     */
    private void setContentEncodingHeader(String header, String charEncoding, MessageContext messageContext) {
        // The same value goes into messageType and ContentType, so message formatter selection and
        // the content-type check agree.
        messageContext.setProperty("messageType", header);
        messageContext.setProperty("ContentType", header);
        // set character set encoding when the value is provided
        if (charEncoding != null) {
            // The only caller passes null, so CHARACTER_SET_ENCODING is left as the transport set
            // it.
            messageContext.setProperty("CHARACTER_SET_ENCODING", charEncoding);
        }
    }

    /**
     * Set headers of JMS messages in transport headers.
     *
     * @param messageContext axis MessageContext
     */
    private void setJMSHeadersInInboundHandler(MessageContext messageContext) {
        // The map is created and stored when absent, so the JMS headers added below stay attached
        // to the message context.
        Map<String, String> transportHeaders = HttpUtils.getRequestHeaders(messageContext);
        if (transportHeaders == null) {
            transportHeaders = new HashMap<String, String>();
            messageContext.setProperty("TRANSPORT_HEADERS", transportHeaders);
        }
        IJMSMessageService jmsSvs = (IJMSMessageService) BeanConfigUtil.getInstance().getBean("JMSMessageService");

        // The headers come from the JMS message service bean resolved on each call, not from the
        // message context.
        Map<String, Object> reqHeaders = jmsSvs.getJMSMessageHeaders();

        for (Map.Entry<String, Object> header : reqHeaders.entrySet()) {
            String key = header.getKey();
            Object value = header.getValue();

            // Do not override headers already present in the transport headers
            if (!transportHeaders.containsKey(key))
                transportHeaders.put(key, value != null ? value.toString() : null);
        }
    }
    
    /**
     * Called only when trace logging is enabled. A missing To address is logged as the text
     * "null".
     */
    private void traceInvoke(MessageContext mc, String serviceDisplayName) {
        String remoteAddr = (String) mc.getProperty("REMOTE_ADDR");
        String soapAction = mc.getSoapAction();
        String wsaAction = mc.getWSAAction();
        String toAddress = (mc.getTo() != null) ? mc.getTo().getAddress() : "null";

        logger.traceString("Proxy service: " + serviceDisplayName + ". Message received from: " + remoteAddr
                + "; Message sent to: " + toAddress + "; SOAP action: " + soapAction + "; "
                + "WS-Addressing action: " + wsaAction);

        // Each attachment content ID is logged on its own line and then all of them as one list.
        // With no attachments, the list prints as "[]".
        String[] cids = mc.getAttachmentMap().getAllContentIDs();
        List<String> cidList = new ArrayList<String>();
        if (cids != null && cids.length > 0) {
            for (String cid : cids) {
                logger.traceString("Proxy service: " + serviceDisplayName + "; Content ID of the attachment: " + cid);
                cidList.add(cid);
            }
        }
        logger.traceString("Proxy service: " + serviceDisplayName + "; Content IDs " + cidList.toString());
    }
}
