/*
 * Records analytics for one API invocation in the ServiceInvokeEvent that ServiceInvokeEventHolder
 * holds for the current call, filling it from the message context stage by stage.
 * createNewRequestEvent handles the incoming request, updateNativeRequestEvent and
 * updateNativeResponseEvent handle the backend call, and updateResponseEvent or updateErrorEvent
 * handle the final reply; the last two then publish through BasePgMenHandlerHelper. Policy
 * enforcement runs through a ServiceInvokeGateway, which is stored on the context; a rejection
 * becomes an HTTP status, a status message and a thrown exception. Payloads are copied only when
 * the event asks to store them or the gateway tracer is active.
 */
package com.zallador.pg.pgmen;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.ParserTypes;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.event.ExternalCallData;
import com.zallador.apigateway.runtime.umc.ISUserManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.config.IAnalyticsManager;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.ILoggingContext;
import com.zallador.pg.logging.LoggingContextSupplier;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.policy.RejectionDetails;
import com.zallador.pg.pgmen.policy.ServiceInvokeGateway;
import com.zallador.pg.pgmen.policy.ServiceInvokeGatewayFactory;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.synapse.MessageContext;

public class BaseAnalyticsManager implements IAnalyticsManager {
    /**
     * Logging resources for the MEN_RUNTIME facility; the logger and class loader below are both
     * taken from this one instance.
     */
    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
        .getLoggingResources(BaseAnalyticsManager.class, ILoggerProvider.LoggingFacility.MEN_RUNTIME);
    protected static final ILogger logger = LOG_RES.logger();
    protected static final ClassLoader CLASS_LOADER = LOG_RES.loader();

    @Override
    public void updateNativeRequestEvent(MessageContext inMsgCtx) {
        // The cast assumes callers always pass a RestMessageContext; any other context type fails
        // here with a ClassCastException.
        RestMessageContext msgCtx = (RestMessageContext) inMsgCtx; //NOSONAR
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        // Runs before the null check on sie because updateIdentifiedApplication does its own null
        // check.
        updateIdentifiedApplication(msgCtx, sie);
        EndpointReference epr = msgCtx.getTo();

        if (sie != null) {
            // Time the request leaves for the backend; updateExternalCallData later uses it as the
            // default call start time.
            sie.setRequestOutMillis(new DateRange().now());
            // With no To endpoint, both the target and the native URL are recorded as an empty
            // string rather than null.
            sie.setTargetEPR(epr != null ? epr.getAddress() : "");
            sie.setNativeURL(epr != null ? epr.getAddress() : "");
            // The headers are copied into a new map, so later changes to the context's headers do
            // not alter what the event recorded.
            sie.setNativeRequestHeaders(new HashMap<>(getHeaders(msgCtx)));

            // The payload is decoded once and shared, whether it is stored, traced, or both.
            if (sie.isStoreRequestPayload() || GatewayTracer.instance.get().isActive()) {
                String payload = getRequestPayload(msgCtx);
                if (sie.isStoreRequestPayload()) {
                    sie.setNativeRequestPayload(payload);
                }
                // The tracer gets a supplier that returns the string already decoded above.
                GatewayTracer.instance.get().request("payload", () -> {
                    return payload;
                }, msgCtx.getExternalCallType());
            }

            // A missing property counts as false; the null check also keeps the Boolean unboxing
            // cast from throwing.
            boolean isMashupCall = msgCtx.getProperty("mashup.execution") != null
                && (boolean) msgCtx.getProperty("mashup.execution");

            if (isMashupCall) {
                // The call data is still added below; the skip flag is only a marker on the event.
                sie.setSkipExternalCallData(true);
            }

            sie.addExternalCallData(msgCtx.getExternalCallType());
        }
    }

    /**
     * Returns null when there is no request content, or when getPayloadString cannot turn the
     * content into a string.
     */
    public String getRequestPayload(RestMessageContext msgCtx) {
        if (msgCtx.getRequestContent() == null) {
            return null;
        }
        return getPayloadString(msgCtx.getRequestContent().getContent());
    }

    public String getResponsePayload(RestMessageContext msgCtx) {
        if (msgCtx.getResponseContent() == null) {
            return null;
        }
        return getPayloadString(msgCtx.getResponseContent().getContent());
    }

    /**
     * Only byte[] content is decoded, using the gateway's configured charset; any other content
     * type, or an unsupported charset, gives null.
     */
    public String getPayloadString(Object payloadContent) {
        String payload = null;
        try {
            if (payloadContent instanceof byte[]) {
                String apiGatewayCharsetEncoding = RuntimeHttpUtils.getAPIGatewayCharsetEncoding();
                payload = new String((byte[]) payloadContent, apiGatewayCharsetEncoding);
            }
        } catch (UnsupportedEncodingException e) {
            logger.errorString("Could not decode the request payload.");
        }

        return payload;
    }

    /**
     * Fills in the backend's reply: headers, status, optional payload, and then the gaps in the
     * last external call record.
     */
    @Override
    public void updateNativeResponseEvent(MessageContext msgCtx) {
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();

        if (sie != null) {
            // Response headers are copied only when present; the unchecked cast assumes a
            // String-to-String map.
            if (msgCtx.getProperty("RESPONSE_TRANSPORT_HEADERS") != null) {
                sie.setNativeResponseHeaders(new HashMap<>((Map<String, String>) msgCtx
                    .getProperty("RESPONSE_TRANSPORT_HEADERS")));
            }

            // This code may be null. The Integer check further down sets it again from the same
            // property.
            sie.setResponseCode(getResponseCode((RestMessageContext) msgCtx));

            if (sie.isStoreResponsePayload() || GatewayTracer.instance.get().isActive()) {
                // Defaults to an empty string, so stream-parsed or missing content is stored as ""
                // rather than null.
                String resposnePayload = "";

                RestMessageContext restMsgCtx = (RestMessageContext) msgCtx; //NOSONAR
                if (restMsgCtx.getResponseContent() != null) {
                    IContent content = restMsgCtx.getResponseContent();
                    // Stream-parsed content is not read, so the stream is left for the rest of the
                    // response path.
                    if (ParserTypes.STREAM != content.getParserType()) {
                        resposnePayload = restMsgCtx.getResponseContent().getAsString();
                    }
                }
                if (sie.isStoreResponsePayload()) {
                    sie.setNativeResponsePayload(resposnePayload);
                }
            }

            if (msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) instanceof Integer) {
                sie.setResponseCode(Integer.toString((Integer) msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE)));
            }

            // Runs after the response code is set, so a missing code on the last external call can
            // take this value.
            updateExternalCallData(sie);
        }
    }

    /**
     * Update response payload of the native call
     */
    public static void updateNativeResponsePayloadSOAP(ServiceInvokeEvent sie) {
        // Copies the final response payload into the native slot only when storing is enabled and
        // no native payload was recorded, so an earlier native payload is kept.
        if (sie != null && sie.isStoreResponsePayload() && sie.getNativeResponsePayload() == null
            && sie.getResponsePayload() != null) {
            sie.setNativeResponsePayload(sie.getResponsePayload());
        }
        // Tracing needs at least one external call, because the call type is taken from the first
        // one.
        if (sie != null && sie.getResponsePayload() != null && sie.getFirstExternalCallData() != null
            && GatewayTracer.instance.get().isActive()) {
            GatewayTracer.instance.get().response("payload", () -> {
                return sie.getResponsePayload();
            }, sie.getFirstExternalCallData().getExternalCallType());
        }
    }

    /**
     * Fills only unset fields of the last external call from event-level values. A null or empty
     * URL, a time of -1, and a response code of null or "-1" count as unset.
     */
    public static void updateExternalCallData(ServiceInvokeEvent sie) {
        if (sie != null && !sie.getExternalCalls().isEmpty()) {

            ExternalCallData lastExternalCall = sie.getLastExternalCallData();
            if (lastExternalCall == null) {
                return;
            }

            if (lastExternalCall.getExternalURL() == null || lastExternalCall.getExternalURL().equals("")) {
                lastExternalCall.setExternalURL(sie.getNativeURL());
            }
            if (lastExternalCall.getCallStartTime() == -1) {
                lastExternalCall.setCallStartTime(sie.getRequestOutMillis());
            }
            if (lastExternalCall.getCallEndTime() == -1) {
                // The end time prefers a positive response-in time and otherwise falls back to
                // now; for example, responseInMillis 0 gives the current time.
                lastExternalCall.setCallEndTime(sie.getResponseInMillis() > 0 ? sie.getResponseInMillis() : new DateRange().now());
            }
            if (lastExternalCall.getResponseCode() == null || lastExternalCall.getResponseCode().equals("-1")) {
                lastExternalCall.setResponseCode(sie.getResponseCode());
            }
        }
    }

    /**
     * populateRequestData calls setters on sie without a null check, so an event must already be
     * in the holder before this runs.
     */
    @Override
    public void createNewRequestEvent(RestMessageContext msgCtx) throws IOException {
        Service service = msgCtx.getService();
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        populateRequestData(msgCtx, service, sie);
    }

    /**
     * Reads the scope that populateRequestData stored on the event, so this runs after
     * createNewRequestEvent; service and sie must not be null.
     */
    @Override
    public void checkForRejectionByPolicy(RestMessageContext msgCtx) {
        Service service = msgCtx.getService();
        ServiceInvokeEvent sie=ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        checkForRejectionByPolicy(msgCtx, service.getApiId(),sie.getScope());
    }

    /**
     * Copies the identity, package and plan of the application stored under
     * "gateway.identifiedApplication"; nothing changes if that property or the event is missing.
     */
    protected void updateIdentifiedApplication(RestMessageContext msgCtx, ServiceInvokeEvent sie) {
        Application identifiedApplication =
                (Application) msgCtx.getProperty("gateway.identifiedApplication");
        if (identifiedApplication != null && sie != null) {
            sie.setApplicationId(identifiedApplication.getApplicationID());
            sie.setApplicationName(identifiedApplication.getName());
            sie.setPackageName(identifiedApplication.getPackageName());
            sie.setPackageId(identifiedApplication.getPackageId());
            sie.setPlanName(identifiedApplication.getPlanName());
            sie.setPlanId(identifiedApplication.getPlanId());
            ApplicationIdentifier partnerID = identifiedApplication.getIdentifier(IdentifierType.partnerId);
            if (partnerID != null) {
                List<String> partnerIDValues = partnerID.getAllValues();
                if (!partnerIDValues.isEmpty()) {
                    // Only the first partner id value is recorded; an empty value list leaves the
                    // partner id unset.
                    sie.setPartnerID(partnerIDValues.get(0));
                }
            }
        }
    }

    /**
     * An event already in the PUBLISHED state is left untouched, and so is a call with no service
     * or no event.
     */
    @Override
    public void updateResponseEvent(RestMessageContext msgCtx) {
        Service service = msgCtx.getService();
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        if (service != null && sie != null && ServiceInvokeEvent.State.PUBLISHED != sie.getState()) {
            sie.setResponseOutMillis(new DateRange().now());
            sie.setResponseCode(getResponseCode(msgCtx));
            populateResponseData(msgCtx, service, sie);
            BasePgMenHandlerHelper.publishEvent(msgCtx);
        }
    }

    /**
     * Returns the status as text, for example 404 becomes "404", or null when the status property
     * is absent; the int cast assumes an Integer value.
     */
    public String getResponseCode(RestMessageContext msgCtx) {
        if (msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) != null) {
            int value = (int) msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
            return Integer.toString(value);
        }
        return null;
    }

    @Override
    public void updateErrorEvent(RestMessageContext msgCtx, Exception ex) {
        ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
        if (sie != null && ServiceInvokeEvent.State.PUBLISHED != sie.getState()) {
            sie.setResponseOutMillis(new DateRange().now());
            Service service = msgCtx.getService();
            // The API id and name from the request stage are kept; they are filled from the
            // service only when empty.
            if (CollectionUtils.isEmpty(sie.getApiId())) {
                sie.setApiId(service.getApiId());
            }
            if (CollectionUtils.isEmpty(sie.getApiName())) {
                sie.setApiName(service.getApiName());
            }

            sie.setProcessingFault(true);
            sie.setFaultReason(ex);
            // Error events always get the fixed fault code "0000", and the exception itself is
            // stored as the reason.
            sie.setFaultCode("0000");
            sie.setResponseCode(getResponseCode(msgCtx));
            // Application details are refreshed from the context here as well, in addition to the
            // native request stage.
            updateIdentifiedApplication(msgCtx, sie);
            populateResponseData(msgCtx, service, sie);
            BasePgMenHandlerHelper.publishEvent(msgCtx);
        }
    }

    @SuppressWarnings("rawtypes")
    private void populateResponseData(RestMessageContext msgCtx, Service service, ServiceInvokeEvent sie) {
        // check if fault is available
        String payload = (String) msgCtx.getProperty("exception.message.text");
        if (payload != null) {

            // set the content type also
            String contentType = RuntimeHttpUtils.getHeaderValue(RuntimeHttpUtils.getResponseHeaders(msgCtx),
                    "Content-Type", null);
            sie.setResponseContentType(contentType);

            // A masked payload is not stored, but its length still counts toward the total data
            // size below.
            if (!sie.isContextPayloadMasked()) {
                sie.setResponsePayload(payload);
            }

        } else if (msgCtx.getResponseContent() != null) {
            IContent content = msgCtx.getResponseContent();
            // Stream-parsed content is not read, which leaves payload null for the size
            // calculation.
            if (ParserTypes.STREAM != content.getParserType()) {
                payload = msgCtx.getResponseContent().getAsString();
            }

            sie.setResponseContentType(msgCtx.getResponseContent().getContentType());
            if (!sie.isContextPayloadMasked()) {
                sie.setResponsePayload(payload);
        }
        }

        // Set information that is always useful for Tracing
        GatewayTracer.instance.get().response("payload", () -> {
            return sie.getResponsePayload();
        }, true);
        // The tracer entries read from the event, so a masked payload is traced as whatever the
        // event already holds.
        GatewayTracer.instance.get().response("payloadMimeType", () -> {
            return sie.getResponseContentType();
        }, true);

        // The total adds the response length to the request length set in populateRequestData; for
        // example, 120 + 80 gives 200. Lengths are character counts, not bytes.
        int requestSize = sie.getTotalDataSize();
        sie.setTotalDataSize(requestSize + (payload == null ? 0 : payload.length()));
        // getHeaders chooses response or request headers depending on msgCtx.isResponse().
        sie.setResponseHeaders(getHeaders(msgCtx));

        // The user from ISUserManager replaces the one set at request time; a failure is logged
        // only at debug level and leaves the earlier value.
        ISUserManager userManager = (ISUserManager) ConfigProvider.getInstance().getBeanProvider().getBean("ISUserManager");
        try {
            sie.setUsername(userManager.getCurrentInvokingUser());
        } catch (Exception e) {
            LOG_RES.logger().debugString(() -> {
                return "Error in fetching user details";
            });
        }
        if (LOG_RES.logger().isTraceEnabled()) {
            LOG_RES.logger().trace("0201.0052", sie.getSessionId(), service.getApiName(), payload);
        }
    }

    @SuppressWarnings({ "rawtypes", "unlikely-arg-type" })
    protected void populateRequestData(RestMessageContext msgCtx, Service service, ServiceInvokeEvent sie)
            throws IOException {

        String sessionId = msgCtx.getSessionId();
        // An empty session id does not overwrite the one already on the event.
        if (!CollectionUtils.isEmpty(sessionId)) {
            sie.setSessionId(sessionId);
        }

        sie.setApiId(service.getApiId());
        sie.setApiName(service.getApiName());
        sie.setOperationName(msgCtx.getResourcePath());
        sie.setSourceGatewayNode(BaseUtils.getGatewayNodeIP());
        sie.setRequestInMillis(new DateRange().now());
        // The request payload length in characters becomes the starting total data size.
        String payload = getRequestPayload(msgCtx);
        sie.setTotalDataSize(payload == null ? 0 : payload.length());
        sie.setRequestPayload(payload);

        // Unlike getRequestPayload, this line assumes request content is present.
        sie.setRequestContentType(msgCtx.getRequestContent().getContentType());
        sie.setRequestHeaders(getHeaders(msgCtx));

        // The URL parts property must be set earlier in dispatch, because getQueryOption is called
        // on it without a null check.
        ServiceFinderMatch finderMatch = (ServiceFinderMatch) msgCtx.getProperty("client.request.url-parts");
        String queryPart = finderMatch.getQueryOption(true);
        sie.setQueryParameters(getQueryParameters(queryPart));

        // The correlation id comes from the current thread's logging context, if one exists.
        ILoggingContext context = LoggingContextSupplier.getInstance().getContextForCurrentThread();
        if (context != null) {
            sie.setCorrelationID((String) PGUuidStringGenerator.getCorrelationIDFromCntxWrapper(context));
        }

        String remoteAddr = getRemoteAddress(msgCtx);
        if (remoteAddr != null) {
            sie.setApplicationIP(remoteAddr);
        }

        // The username comes from the authorization manager's session user whenever that bean is
        // available.
        IAuthorizationManager authMgr = (IAuthorizationManager) ConfigProvider.getInstance().getBeanProvider().getBean("authorizationManager");
        if (authMgr != null) {
            sie.setUsername(authMgr.getSessionUser());
        }
        sie.setSourceName((String) msgCtx.getProperty("pg.service.source.name"));
        if (logger.isTraceEnabled()) {
            logger.trace("0201.0052", sie.getSessionId(), service.getApiName(), payload);
        }

        // The scope is resolved per invocation and later passed to the policy gateway by
        // checkForRejectionByPolicy.
        sie.setScope(service.getScopeForCurrentInvoke(msgCtx));
        sie.setLoggingPolicyDetails();
    }

    @SuppressWarnings("unchecked")
    protected Map<String, String> getHeaders(RestMessageContext msgCtx) {
        return msgCtx.isResponse() ? RuntimeHttpUtils.getResponseHeaders(msgCtx)
            : RuntimeHttpUtils.getRequestHeaders(msgCtx);
    }

    protected Map<String, String> getQueryParameters(String queryPart) {
        return RuntimeHttpUtils.getQueryParametersFromQueryPart(queryPart);
    }

    /**
     * Prefers the client IP parsed from X-Forwarded-For, with an empty default header, and falls
     * back to the REMOTE_ADDR property when parsing yields null.
     */
    protected String getRemoteAddress(RestMessageContext msgCtx) {
        Map<String, String> headers = RuntimeHttpUtils.getRequestHeaders(msgCtx);
        String xForwardedForHeader = RuntimeHttpUtils.getHeaderValue(headers,
            "X-Forwarded-For", "");
        String xForwardedIP = RuntimeHttpUtils.parseXForwardedForHeader(xForwardedForHeader);
        if (xForwardedIP != null) {
            LOG_RES.logger().debug("0102.0014", xForwardedIP);
            return xForwardedIP;
        } else {
            return (String) msgCtx.getProperty("REMOTE_ADDR");
        }
    }

    /**
     * Runs all Applicable Policy Checks for this Invocation.
     *
     * If Any Policy Rejects this Invocation or any error happens during the application of
     * the Policies a Exception is thrown.
     */
    protected void checkForRejectionByPolicy(RestMessageContext msgCtx, String apiId , RuntimeScope scope)

    {
        // Builds the gateway and leaves it on the message context under
        // "pgmen.service.invoke.gateway" before any check runs.
        ServiceInvokeGateway checker = initializeGateway(msgCtx, apiId,scope);

        // If an Enforcer reports a general Error without rejection details, an Exception is thrown
        // and the status code is set to 999

        if (!checker.requestCanProceed()) {
            RejectionDetails rejDetails = checker.getRejectionDetails();
            // Without rejection details, the failure code 999 and the checker's service name are
            // used instead.
            if (rejDetails == null) {
                registerFaultCode(checker, msgCtx);
                // The fault code and status message are set on the context before throwing, so
                // they stay on it as the exception propagates.
                throw createException(checker); //NOSONAR
            } else {
                registerFaultCode(rejDetails, msgCtx);
                throw createException(rejDetails); //NOSONAR
            }
        }
    }

    /**
     * Creates a gateway for the API, service and scope; the enforcer count is built only when
     * debug logging is enabled.
     */
    private ServiceInvokeGateway initializeGateway(RestMessageContext msgCtx, String apiId , RuntimeScope scope) {
        Service service=msgCtx.getService();
        ServiceInvokeGateway returnGate = ServiceInvokeGatewayFactory.create(apiId, service ,scope);

        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = { apiId, returnGate.getEnforcers().size() };
            LOG_RES.logger().debug("0201.0022", params);
        }
        msgCtx.setProperty("pgmen.service.invoke.gateway", returnGate);
        return returnGate;
    }

    private void registerFaultCode(ServiceInvokeGateway inChecker, RestMessageContext inMsgCtx) {
        registerFaultCode(inChecker.getServiceName(), "999", inMsgCtx);
    }

    private void registerFaultCode(RejectionDetails inDetails, RestMessageContext inMsgCtx) {
        registerFaultCode(inDetails.getServiceName(), inDetails.getFailureCode(), inMsgCtx);
    }

    /**
     * Clears any failure reason, then sets the HTTP status from the failure code; Integer.valueOf
     * throws NumberFormatException if the code is not numeric. The status message is a localized
     * text naming the service.
     */
    private void registerFaultCode(String inServiceName, String inFailureCode, RestMessageContext inMsgCtx) {
        inMsgCtx.setFailureReason(null);
        inMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, Integer.valueOf(inFailureCode));
        String msg = LOG_RES.getLocalizedMessage("0201.0020", inServiceName);
        inMsgCtx.setProperty(org.apache.axis2.transport.http.HTTPConstants.MC_HTTP_STATUS_MESSAGE, msg);
    }

    /**
     * Both createException variants use message key 0201.0015; this one passes the localized
     * service-name text as its parameter.
     */
    private RuntimeException createException(ServiceInvokeGateway inChecker) {
        Object[] params = { LOG_RES.getLocalizedMessage("0201.0020", inChecker.getServiceName()) };
        return IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.REJECTED_REQUEST_EXCEPTION, this.getClass(), "0201.0015", params);
    }

    /**
     * This variant passes the enforcer's alert message as the parameter instead.
     */
    private RuntimeException createException(RejectionDetails inDetails) {
        Object[] params = { inDetails.getAlertMessage() };
        return IExceptionProvider.inst().getException(IExceptionProvider.ExceptionType.REJECTED_REQUEST_EXCEPTION, this.getClass(), "0201.0015", params);
    }

}
