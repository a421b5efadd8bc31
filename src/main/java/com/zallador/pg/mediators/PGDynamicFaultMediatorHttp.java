/*
 * Performs REST error processing for a response using the error criteria, default message and
 * per-thread processed flag of a configured PGDynamicFaultMediatorBase. mediate returns early if
 * the flag is already set on this thread. Otherwise it either marks the context for native
 * provider fault passthrough, or chooses an error text. The text comes from a criterion whose
 * content-type key appears in the Accept header, else from the default message, else from the
 * global default message when the response body itself is an error object with code and message.
 * The text is stored as exception.message.text and the response Content-Type is set.
 * pg.errorProccessing is then marked, and the flag is reset before returning.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.errorprocessing.ErrorMessage;
import com.zallador.pg.mediators.utils.AxisFreeUtil;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.BaseErrorUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.ContentTypeUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.transform.FaultMediator;
import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.springframework.http.MediaType;

@SupportedServiceTypes( ServiceType.REST)
public class PGDynamicFaultMediatorHttp extends FaultMediator {

    /**
     * JSON member names and XML local names that hasFault looks for in the provider's response
     * body.
     */
    private static final String ERROR = "error";
    private static final String CODE = "code";
    private static final String MESSAGE = "message";

    public static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(ILoggerProvider.LoggingFacility.RESPONSE_PROCESSING);
    private static ILogger logger = LOG_RES.logger();

    /**
     * Source of the parsed configuration and owner of the thread-local processed flag.
     */
    private PGDynamicFaultMediatorBase delegator;

    public PGDynamicFaultMediatorHttp(PGDynamicFaultMediatorBase base) {
        this.delegator = base;
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        logger.debugString(() -> "Conditional Error processing policy started");
        // A fault already handled on this thread ends the step at once, with no properties or
        // headers changed.
        if (delegator.isFaultProcessed()) {
            logger.debugString(() -> "Conditional Error processing policy finished");
            return true;
        }

        boolean faultProcessed = false;

        // Accessing the Incoming and Outgoing messages and headers
        Map<String, String> responseHeaders = RuntimeHttpUtils.getResponseHeaders(synCtx);

        // The raw Accept string is used for substring matching against criteria keys, while the
        // parsed list decides the output format.
        String acceptHeader = ContentTypeUtils.determineIncomingHeaderValue(synCtx, "Accept");
        List<MediaType> acceptHeaderList = AxisFreeUtil.determineIncomingAcceptHeaderValue(synCtx);
        // Empty when the response has no Content-Type, and that value is what hasFault uses to
        // pick JSON or XML parsing.
        String contentTypeHeader = RuntimeHttpUtils.getHeaderValue(responseHeaders, "Content-Type", "");
        String exceptionText = null;
        String exceptionContentType = null;

        // The property set here makes PGHttpExceptionMediator return true immediately, so the
        // provider's body passes through unchanged.
        if (sendNativeFault(synCtx)) {
            synCtx.setProperty("sendNativeProviderFault", "true");
            logger.debugString(() -> "Conditional Error processing policy finished");
            return true;
        }

        try {
            // Example: with a criterion keyed "application/json", an Accept of
            // "application/json;q=0.9" matches it; a "default" key matches only if the Accept text
            // contains "default".
            ErrorMessage errorMessage = getErrorMessageForType(acceptHeader);

            ErrorMessage defaultErrorMessage = delegator.getDefaultErrorMessage();
            Object globalErrorProperty = BaseErrorUtils.getGlobalErrorProperty("defaultErrorMessage");
            // A single-method implementation returning "responseProcessing", passed to every
            // substitution call below.
            IBaseMessageContextReaderWriter baseMessageContextReaderWriter = () -> "responseProcessing";
            // An empty criterion reason falls back to the global default error message before
            // substitution.
            if (errorMessage != null) {
                String reason = (String) errorMessage.get();
                if (CollectionUtils.isEmpty(reason)) {
                    reason = (String) globalErrorProperty;
                }
                exceptionText = BaseErrorUtils.substituteErrorValues(reason, synCtx, baseMessageContextReaderWriter);
            } else if (defaultErrorMessage != null) {
                String reason = (String) defaultErrorMessage.get();
                if (CollectionUtils.isEmpty(reason)) {
                    reason = (String) globalErrorProperty;
                }
                String message = BaseErrorUtils.substituteErrorValues(reason, synCtx, baseMessageContextReaderWriter);
                // A default with a specific content type, such as "text" from the old logic, is
                // sent as-is with that type; a "default" one is wrapped by restErrorResponse in an
                // Accept-based format.
                if (!"default".equals(defaultErrorMessage.getContentType())) {
                    exceptionContentType = defaultErrorMessage.getContentType();
                    exceptionText = message;
                } else {
                    exceptionText = AxisFreeUtil.restErrorResponse(acceptHeaderList, message);
                }
            } else if (hasFault(synCtx, contentTypeHeader)) {
                String faultReason = (String) globalErrorProperty;
                String message = BaseErrorUtils.substituteErrorValues(faultReason, synCtx, baseMessageContextReaderWriter);
                exceptionText = AxisFreeUtil.restErrorResponse(acceptHeaderList, message);
            }
        } catch (Exception e) {
            // Any exception, such as an unparsable body in hasFault, returns false without setting
            // pg.errorProccessing, so the following mediator still handles the response.
            e.printStackTrace();
            delegator.resetForNextThread();
            logger.debugString(() -> "Conditional Error processing policy finished");
            return false;
        }

        // A null text means no branch produced an error, and the response body and headers are
        // left untouched.
        if (exceptionText != null) {
            faultProcessed = true;
            delegator.isFaultProcessed(faultProcessed);
            synCtx.setProperty("exception.message.text", exceptionText);
            // Example: an Accept list preferring application/xml yields "application/xml"; any
            // other preference yields "application/json".
            if (exceptionContentType == null) {
                exceptionContentType = AxisFreeUtil.getPreferredMediaTypeXMLorJSON(acceptHeaderList) == MediaType.APPLICATION_XML ? "application/xml"
                        : "application/json";
            }

            RuntimeHttpUtils.setHeaderValue(responseHeaders, "Content-Type", exceptionContentType);
        }
        // Set even when no text was chosen, so PGHttpExceptionMediator returns true without
        // building its own error.
        synCtx.setProperty("pg.errorProccessing", "true");
        // Runs after the flag was set above, so the next message on this thread starts out
        // unprocessed.
        delegator.resetForNextThread();
        logger.debugString(() -> "Conditional Error processing policy finished");
        return faultProcessed;
    }

    /**
     * Returns the ErrorMessage from the error criteria whose content type key is contained
     * in the accept header.
     *
     * @param acceptHeader the incoming Accept header value
     * @return ErrorMessage, or null if none matches
     */
    private ErrorMessage getErrorMessageForType(String acceptHeader) {
        // A null or empty Accept header selects no criterion.
        if (CollectionUtils.isEmpty(acceptHeader)) {
            return null;
        } else {
            // The first key, in HashMap iteration order, that is a substring of the header wins,
            // so with overlapping keys such as "json" and "application/json" the choice follows
            // hash order.
            for (String key : delegator.getErrorCriterias().keySet()) {
                if (acceptHeader.contains(key)) {
                    return delegator.getErrorCriterias().get(key);
                }
            }
        }
        return null;
    }

    private boolean hasFault(MessageContext synCtx, String contentTypeHeader) throws Exception {
        boolean value = false;

        // Only a byte[] body is decoded as UTF-8; any other non-null body type is parsed as empty
        // text.
        Object body = ((RestMessageContext) synCtx).getResponseContent().getContent();
        if (body == null) {
            return value;
        }
        String text = "";
        if (body instanceof byte[]) {
            text = new String((byte[]) body, StandardCharsets.UTF_8);
        }

        // Example: {"error":{"code":"42","message":"x"}} returns true and stores the raw text as
        // $NATIVE_PROVIDER_ERROR, while an error object missing either member returns false.
        if (ContentTypeUtils.isJson(contentTypeHeader)) {
            JsonFactory factory = new JsonFactory();
            try (JsonParser jp = factory.createJsonParser(text)) {
                JsonNode jsonObj = jp.readValueAsTree();
                if (jsonObj.has(ERROR)) {
                    JsonNode error = jsonObj.get(ERROR);
                    if (error.has(CODE) && error.has(MESSAGE)) {
                        synCtx.setProperty("$NATIVE_PROVIDER_ERROR", text);
                        value = true;
                    }
                }
            }
        } else if (ContentTypeUtils.isXml(contentTypeHeader)) {
            // For XML, the root's local name must be error and it must have at least one code
            // child and one message child.
            OMElement omBody = AXIOMUtil.stringToOM(text);
            if (ERROR.equals(omBody.getLocalName()) && omBody.getChildrenWithLocalName(CODE).hasNext()
                    && omBody.getChildrenWithLocalName(MESSAGE).hasNext()) {
                synCtx.setProperty("$NATIVE_PROVIDER_ERROR", text);
                value = true;
            }
        }

        return value;
    }

    /**
     * Determines if Native is enabled on Error Processing Policy or not
     *
     * @param synCtx the message context
     * @return true if the native provider fault is to be sent
     */
    private boolean sendNativeFault(MessageContext synCtx) {
        boolean sendNativeResponse = false;

        // Passthrough needs the attribute to be present and true, and below a response body that
        // is not null.
        if (delegator.isErrorStepConfigured() && delegator.sendNativeProviderFault()) {
            sendNativeResponse = true;
        }

        if (sendNativeResponse) {
            IContent responseContent = ((RestMessageContext) synCtx).getResponseContent();
            if (responseContent != null) {
                Object body = responseContent.getContent();
                if (body == null) {
                    sendNativeResponse = false;
                }
            } else {
                sendNativeResponse = false;
            }
        } else {
            // Content-Encoding is removed only on the non-passthrough branch, where the body may
            // be replaced.
            Map<String, String> headers = RuntimeHttpUtils.getResponseHeaders(synCtx);
            RuntimeHttpUtils.removeHeader(headers, "Content-Encoding");
        }

        return sendNativeResponse;
    }
}
