/*
 * Tracks one REST service call as a ServiceInvokeEvent and enforces runtime policies on it.
 * createNewRequestEvent builds the event, fills in request data, registers it as the current event
 * through PGService, and then asks a ServiceInvokeGateway of policy enforcers whether the call may
 * go on, throwing RejectedRequestException if it may not. The later callbacks fetch the current
 * event from PGService and add to it: request-out time and target address, response-in time, then
 * response-out time with response data before publishing through PgMenHandlerHelper.
 * updateErrorEvent marks a processing fault and publishes, except in the first-NTLM-failure and
 * non-preemptive authentication cases. The static helpers let subclasses record fault details on
 * an event.
 */
package com.zallador.pg.pgmen;

import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.consumers.utils.InetAddrUtil;
import com.zallador.pg.exceptions.RejectedRequestException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.axis2.PgMenHandlerHelper;
import com.zallador.pg.pgmen.axis2.PolicyViolationDetector;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.policy.RejectionDetails;
import com.zallador.pg.pgmen.policy.ServiceInvokeGateway;
import com.zallador.pg.pgmen.policy.ServiceInvokeGatewayFactory;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.security.IAuthorizationManager;
import com.zallador.pg.service.Service;
import com.zallador.pg.util.AuthHelper;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.MessageContextUtils;
import com.webmethods.core.util.StringUtils;
import com.webmethods.sc.LocalizedMessage;

import java.io.IOException;

import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.transport.http.HTTPConstants;

/***
 * PgMen functions which are free of Axis2 dependencies. 
 *
 */
public class PGAxisFreeMen {
    /**
     * Shared logging resources; the bundle name and class loader taken from them build the
     * localized RejectedRequestException.
     */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(PGAxisFreeMen.class, PGLoggingResources.LoggingFacility.MEN_RUNTIME);
    protected static final String BUNDLE_NAME = LOG_RES.bundleName();
    protected static final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
    /**
     * Stays null until refreshPvDetector resolves it from the configuration beans.
     */
    protected PolicyViolationDetector pViolationDetector;

    /***
     * Communication protocol independent callback to be invoked by C&S upon receiving any request,
     * no matter of the origin, native or AXIS, RESTful or web service.
     * @param msgCtx
     * @throws IOException
     */
    public void createNewRequestEvent(RestMessageContext msgCtx) throws IOException {
        Service service = msgCtx.getService();
        //unlike SOAP and Axis, REST interfaces neither provide custom headers nor message ids ...
        String invokeId = PgMenHandlerHelper.getInvocationId();
        // The event starts with the service name, its display version and the invocation id;
        // everything else is filled in by populateRequestData.
        ServiceInvokeEvent sie = new ServiceInvokeEvent(service.getName(), service.getDisplayVersion(), invokeId);
        // Runs before the policy check, so the event is already stored as current and time-stamped
        // even when the check below rejects the call.
        populateRequestData(msgCtx, service, sie);
        // Throws the unchecked RejectedRequestException when an enforcer refuses, so the trace
        // below is written only for accepted calls.
        checkForRejectionByPolicy(msgCtx, service.getName(), service.getDisplayName());
        if (LOG_RES.logger().isTraceEnabled())
            LOG_RES.logger().trace("0201.0035", new Object[] {
                    VersioningUtils.getServiceNameWithVersion(service)});
    }
    
    /***
     * Updates the VS invocation metrics owned by PgMen with the path taken by C&S.
     * @param msgCtx
     */
    public void updateNativeRequestEvent(RestMessageContext msgCtx) {
        Service service = msgCtx.getService();
        // May be null; each property copy below checks both the property and the event.
        ServiceInvokeEvent sie = PGService.getCurrentServiceInvokeEvent();

        // TODO what about the prov name obtained via the client api? This should have been done in pgmen, too.
        String inConsumer = (String) msgCtx.getProperty("pg.service.consumer.name");
        if (inConsumer != null && sie != null) {
            sie.setConsumerName(inConsumer);
        }
        
        String partnerId = (String) msgCtx.getProperty("partner-id");
        if (partnerId!=null && sie!=null) {
        	sie.setPartnerID(partnerId);
        }

        String consumerId = (String) msgCtx.getProperty("pg.service.consumer.id");
        if (consumerId != null && sie != null) {
            sie.setConsumerId(consumerId);
        }
        // Without a current event the timestamps and target address are skipped; the guarded
        // copies above have then done nothing either.
        if (sie == null) {
            return;
        }
        LOG_RES.logger().trace("0201.0037", new Object[] {service.getDisplayName(), sie.getSessionId()});
        
        // Request-out time marks the moment the call is handed on towards the provider.
        sie.setRequestOutMillis(new DateRange().now());
        
        EndpointReference epr = msgCtx.getTo();
        // A missing To address only logs a warning and leaves the target address unset on the
        // event.
        if (epr == null) {
            LOG_RES.logger().warn("0201.0023", new Object[] { service.getDisplayName() });            
        } 
        else {
            sie.setTargetEPR(epr.getAddress());
        }
    }
    
    /**
     * Records response-in time only while the event reports it is awaiting the target's response;
     * in any other state it logs an error with that state and leaves the event unchanged.
     */
    public void updateNativeResonseEvent(RestMessageContext msgCtx) {
        ServiceInvokeEvent sie = PGService.getCurrentServiceInvokeEvent();
        if (sie != null) {
            if (sie.awaitingTargetResponse()) {
                sie.setResponseInMillis(new DateRange().now());
                LOG_RES.logger().trace("0201.0036",new Object[] { sie.getServiceName(), sie.getServiceName(), sie.getSessionId() });
            } else {
                LOG_RES.logger().error("0201.0006", new Object[] { sie.getServiceName(), sie.getState().toString() });
            }
        }
    }
    
    /***
     * Updates the VS invocation metrics owned by PgMen with the path taken by C&S.
     * @param msgCtx
     */
    public void updateResponseEvent(RestMessageContext msgCtx) {
        Service service = msgCtx.getService();
        ServiceInvokeEvent sie = PGService.getCurrentServiceInvokeEvent();
        if (sie != null) {
            // Set before populateResponseData and publishEvent so the published event already
            // carries the response-out time.
            sie.setResponseOutMillis(new DateRange().now());
            populateResponseData(msgCtx, service, sie);
            
            PgMenHandlerHelper.publishEvent(msgCtx);
            
            LOG_RES.logger().trace("0201.0009", new Object[] {service.getDisplayName(), sie.getSessionId()});
        }
    }
    
    /***
     * Called by C&S to notify PgMen about errors which occurred during request processing.
     * Communication protocol (native, AXIS2, REST) does not matter.
     * @param msgCtx
     * @param ex
     */
    public void updateErrorEvent(RestMessageContext msgCtx, Exception ex) {
        // The wrapper adapts the REST context for the AuthHelper checks.
        MessageContextUtils.ContextWrapper contextWrapper = new MessageContextUtils.ContextWrapper(msgCtx);
        // do not publish if it is a first http failure or non preemptive authentication
        // scenario, to prevent recording of incorrect/misleading error
        if (!AuthHelper.isFirstNtlmAuthFailure(contextWrapper) &&
                !AuthHelper.isNonPrempScenario(contextWrapper)) {
            // Marks the event as a processing fault with the generic code "0000" and the caught
            // exception as reason.
            ServiceInvokeEvent sie = PGService.getCurrentServiceInvokeEvent();
            if (sie != null) {
                sie.setProcessingFault(true);
                sie.setFaultReason(ex);
                sie.setFaultCode("0000");
                sie.setResponseOutMillis(new DateRange().now());
            }
            
            // Publishing happens whenever the authentication checks pass, also when there is no
            // current event.
            PgMenHandlerHelper.publishEvent(msgCtx);
        }
    }
    
    private void populateRequestData(RestMessageContext msgCtx, Service service, ServiceInvokeEvent sie) throws IOException {
        String sessionId = msgCtx.getSessionId();
        // An empty or null session id leaves whatever session id the event already has.
        if (!StringUtils.isEmpty(sessionId)) {
            sie.setSessionId(sessionId);
        }
        
        sie.setServiceDisplayName(service.getDisplayName());
        sie.setClientDetails((ClientDetails) msgCtx.getProperty("client.details"));
        
        // Stored as the current event here, so the later update callbacks can find it through
        // PGService.getCurrentServiceInvokeEvent.
        PGService.setCurrentServiceInvokeEvent(sie);
        
        sie.setRequestInMillis(new DateRange().now());
        
        String remoteAddr = InetAddrUtil.getRemoteAddress(msgCtx);
        if (remoteAddr != null) {
            sie.setConsumerIP(remoteAddr);
        }

        IAuthorizationManager authMgr = (IAuthorizationManager) ConfigUtil.getInstance().getBean("authorizationManager");
        // With no authorization manager bean the username stays unset.
        if(authMgr != null){
            sie.setUsername(authMgr.getSessionUser());
        }

        sie.setSourceName((String) msgCtx.getProperty("pg.service.source.name"));
        
        String payload = null;
        // The body is captured only when the service has a reqPayload or totalDataSize parameter;
        // the size is the character count of the body decoded with the platform charset, e.g. a
        // 120-byte ASCII body gives 120, and a null body gives 0. Without either parameter the
        // payload stays null and the size is not touched.
        if (service.getParameter("reqPayload") != null || service.getParameter("totalDataSize") != null) {
            byte[] body = msgCtx.getHttpRequestBody();
            if (body != null) {
                payload = new String(body); // TODO extend
            }
            sie.setTotalDataSize((payload == null) ? 0 : payload.length());
        }
        // Called in every case, so the request payload is null unless captured above.
        sie.setRequestPayload(payload);

        if (LOG_RES.logger().isTraceEnabled()) LOG_RES.logger().trace("0201.0052", new Object[] {
                sie.getSessionId(), service.getDisplayName(), payload });
    }

    private void populateResponseData(RestMessageContext msgCtx, Service service, ServiceInvokeEvent sie) {
        String payload = null;
        // Same rule as the request side: the response body is read only when respPayload or
        // totalDataSize is configured.
        if (service.getParameter("respPayload") != null || service.getParameter("totalDataSize") != null) {
            byte[] body = msgCtx.getHttpResponseBody();
            if (body != null) {
                payload = new String(body); // TODO extend
            }
            // The response size is added to the request size set before.
            sie.setTotalDataSize(sie.getTotalDataSize() + ((payload == null) ? 0 : payload.length()));
        }
        sie.setResponsePayload(payload);

        if (LOG_RES.logger().isTraceEnabled()) LOG_RES.logger().trace("0201.0052", new Object[] {
                sie.getSessionId(), service.getDisplayName(), payload });
    }  

    /**
     * Throws a RejectedRequestException if a policy enforcer rejects the request.
     */
    private void checkForRejectionByPolicy(RestMessageContext msgCtx,  String inName, String inDispSvcName) { 
        // A fresh gateway is built for each call from the service name and the caller's collection
        // key.
        ServiceInvokeGateway checker = initializeGateway(msgCtx, inName, inDispSvcName);
        RejectedRequestException ex = null;
        RejectionDetails rejDetails = null;
        // When the gateway refuses, rejection details decide what is reported: without details the
        // status is the generic 999 and policy and collection key read "unknown"; with details
        // their failure code, policy name and collection key are used.
        if (!checker.requestCanProceed()) {
            rejDetails = checker.getRejectionDetails();
            if (rejDetails == null) {
                registerFaultCode(checker, msgCtx);
                ex = createException(checker);
            } else {
                registerFaultCode(rejDetails, msgCtx);
                ex = createException(rejDetails);
            }
            throw ex;
        }
    }

    private ServiceInvokeGateway initializeGateway(RestMessageContext msgCtx, String inName, String inDispSvcName) {
        String collectKey = extractCollectionKey(msgCtx);
        ServiceInvokeGateway returnGate = ServiceInvokeGatewayFactory.create(inName, collectKey);
        
        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = new Object[] {inDispSvcName, returnGate.getEnforcers().size()};
            LOG_RES.logger().debug("0201.0022", params);
        }
        // The gateway is kept on the message context under this key, next to the request it
        // judged.
        msgCtx.setProperty("pgmen.service.invoke.gateway", returnGate);

        return returnGate;
    }
    
    private String extractCollectionKey(RestMessageContext msgCtx) {
        String returnKey = null;
        ClientDetails details = (ClientDetails) msgCtx.getProperty("client.details");
        // Without client details the collection key passed to the gateway is null.
        if (details != null) {
            returnKey = details.getCollectionKey();
        }
        return returnKey;
    }

    // while the 999 code is unspecific, it might be set by more than one
    // enforcer, and therefore it is invalid to use the MessageContext
    // properties to store the details available in the checker!
    private void registerFaultCode(ServiceInvokeGateway inChecker, RestMessageContext inMsgCtx) {
        registerFaultCode(inChecker.getServiceName(), "999", inMsgCtx); // TODO
                                                                        // use
                                                                        // default
                                                                        // constant
    }

    private void registerFaultCode(RejectionDetails inDetails, RestMessageContext inMsgCtx) {
        registerFaultCode(inDetails.getServiceName(), inDetails.getFailureCode(), inMsgCtx);
    }

    /**
     * The failure code is turned into an Integer HTTP status, so it must be a numeric string such
     * as "999"; a non-numeric code throws NumberFormatException.
     */
    private void registerFaultCode(String inServiceName, String inFailureCode, RestMessageContext inMsgCtx) {
        // explicitly set the failure reason to null, so that it is not taken
        // as the cause of a fault used to create the error in the response.
        inMsgCtx.setFailureReason(null);
        inMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, new Integer(inFailureCode));

        // The status message is the localized 0201.0020 text naming the rejected service.
        LocalizedMessage msg = LOG_RES.newMessage("0201.0020", new Object[] { inServiceName });
        inMsgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_MESSAGE, msg.getMessage());
    }

    private RejectedRequestException createException(ServiceInvokeGateway inChecker) {
        return createException("unknown", inChecker.getServiceName(), "unknown");
    }

    private RejectedRequestException createException(RejectionDetails inDetails) {
        return createException(inDetails.getPolicyName(), inDetails.getServiceName(), inDetails.getCollectionKey());
    }

    /**
     * Message 0201.0015 takes policy name, service name and collection key in this order.
     */
    private RejectedRequestException createException(String inPolName, String inSvcName, String inCollKey) {
        Object[] params = new Object[] { inPolName, inSvcName, inCollKey };
        return new RejectedRequestException(BUNDLE_NAME, "0201.0015", params, CLASS_LOADER);

    }

    /**
     * A fault is recorded only if the event has neither a processing nor a service fault yet, so
     * the first recorded fault wins; a null event is ignored.
     */
    protected static void updateFaultInfo(ServiceInvokeEvent event, MessageContext msgCtx, Exception reason) {
        if (event != null) {
            if (!event.isProcessingFault() && !event.isServiceFault()) {
                updateEventFault(event, reason, "0000");
            }
        }
    }

    protected static void updateEventFault(ServiceInvokeEvent inEvent, Exception inReason, String inFaultCode) {
        // Shorthand that records a processing fault and clears the service-fault flag.
        updateEventFault(inEvent, inReason, true, false, inFaultCode);
    }

    protected static void updateEventFault(ServiceInvokeEvent inEvent, Exception inReason, boolean inProcessFault,
            boolean inServiceFault, String inFaultCode) {

        inEvent.setProcessingFault(inProcessFault);
        inEvent.setServiceFault(inServiceFault);
        // A null reason keeps any reason already on the event, while the flags and the code are
        // always overwritten.
        if (inReason != null) {
            inEvent.setFaultReason(inReason);
        }
        inEvent.setFaultCode(inFaultCode);
    }
    
    protected void refreshPvDetector() {
        // Lookup happens only while the field is null, so a null result from the bean lookup is
        // retried on the next call.
        if (pViolationDetector == null) {
            pViolationDetector = (PolicyViolationDetector) ConfigUtil.getInstance().getBean("policyviolationDetector");
        }
    }

    protected void logNoOperation(MessageContext msgCtx) {
        AxisService as = msgCtx.getAxisService();
        String serviceName = null;
        String ep = (String) msgCtx.getProperty("TransportInURL");// TODO
                                                                 // constant
        serviceName = VersioningUtils.getServiceNameWithVersion(as);

        LOG_RES.logger().debug("0201.0021", new Object[] { serviceName, ep });
    }


}
