/*
 * Answers CORS preflight (OPTIONS) requests and applies CORS response headers by finding the
 * policy named "cors" in a service's out-sequence and running it on the message context. An
 * instance is built either from a Service, for the preflight and request methods that read
 * this.service, or from a MessageContext, for setCORSResponseForError. Each constructor leaves the
 * other field null, so a method must be called on an instance built the matching way.
 * sendPreflightRequestToNative instead runs only the send mediators of the in-sequence, forwarding
 * the preflight to the native provider.
 */
package com.zallador.pg.cors;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;

import java.util.List;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.builtin.SendMediator;

/**
 * Handles the pre-flight request and responds to that.
 */
public class CORSPreflightHandler {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(CORSPreflightHandler.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
    private static final ILogger logger = LOG_RES.logger();
    /**
     * Set only by the Service constructor and null otherwise; every method that reads it needs an
     * instance built that way.
     */
    private Service service;
    /**
     * Set only by the MessageContext constructor and used solely by setCORSResponseForError.
     */
    private MessageContext messageContext;
    private static final String POLICYSEQEMPTYSTR = "Policy Sequence is empty for service: ";
    
    public CORSPreflightHandler(Service service) {
        this.service = service;
    }

    public CORSPreflightHandler(MessageContext messageContext) {
        this.messageContext = messageContext;
    }

    /**
     * Checks whether the request is a preflight request, i.e. its method is OPTIONS.
     * @param method the HTTP method of the request
     * @return true if the method is OPTIONS
     */
    public boolean isPreflightRequest(String method) {
        // The comparison is exact and case-sensitive, so "options" is not treated as a preflight.
        if(!"OPTIONS".equals(method)) {
            return false;
        }
        logger.traceString(() -> "Detected preflight request for service: " + this.service.getApiId());
        return true;
    }

    public boolean isTransparentCORSRequest(RestMessageContext context) {
        IPolicy policy = getCORSPolicy(context);
        // Transparent means the current out-sequence holds no CORS policy, the inverse of
        // getCORSPolicy finding one.
        return (policy == null);
    }

    public void setCORSResponse(RestMessageContext context) {
        IPolicy policy = getCORSPolicy(context);
        if(policy == null){
            logger.debugString(() -> "No CORS Policy defined for service: " + this.service.getApiId());
            return;
        }
        // The flag is set before the policy runs, so it is present on the context during the run,
        // and it remains set afterwards.
        context.setProperty("preflightCORSResponse", "true");
        logger.debugString(() -> "Setting CORS Response headers for service: " + this.service.getApiId());
        policy.run(context);
    }

    /**
     * Find CORS policy in Pre-Flight response
     * @param context the REST message context
     * @return the CORS policy
     */
    private IPolicy getCORSPolicy(RestMessageContext context) {
        // Uses the out-sequence chosen for the current invocation. Returns the first policy named
        // "cors" in any letter case, or null when there is no sequence or no such policy.
        IPolicySequence sequence = this.service.getOutsequenceForCurrentInvoke(context);
        if(sequence == null) {
            logger.traceString(() -> POLICYSEQEMPTYSTR + this.service.getApiId());
            return null;
        }
        for(IPolicy policy : sequence.getList()){
            if("cors".equalsIgnoreCase(policy.getName()))
                return policy;
        }
        return null;
    }

    /**
     * Validate Rest Resource
     * @param context the message context
     * @param finderMatch the matched service
     */
    public void validateResourcePath(MessageContext context, ServiceFinderMatch finderMatch) throws Exception {
        logger.traceString(() -> "validateResourcePath() service: " + this.service.getApiId());
        this.service.validateResourcePath(context, finderMatch);
    }

    /**
     * All send mediators in SERVICE_PROCESSING are executed. This is to send request to native provider.
     * @param context the REST message context
     */
    public void sendPreflightRequestToNative(RestMessageContext context) {
        IPolicySequence sequence = this.service.getInsequenceForCurrentInvoke(context);
        if(sequence == null) {
            logger.traceString(() -> POLICYSEQEMPTYSTR + this.service.getApiId());
            return;
        }
        List<Mediator> asSynapseMediators = sequence.getAsSynapseMediators();
        // Only SendMediator instances run, in sequence order; every other mediator is skipped and
        // the results of mediate are ignored.
        for(Mediator mediator : asSynapseMediators){
            if(mediator instanceof SendMediator){
                mediator.mediate(context);
            }
        }
    }

    /**
     * Set CORS Response for error scenario.
     */
    public void setCORSResponseForError() {
        if(this.messageContext == null){
            logger.debugString(() -> "MessageContext is null.");
            return;
        }
        // The cast assumes the stored Synapse context also implements GatewayMessageContext; any
        // other context type throws ClassCastException.
        GatewayMessageContext gwmc = (GatewayMessageContext)this.messageContext;
        Service svc = gwmc.getService();
        if(svc == null){
            logger.debugString(() -> "Service is null.");
            return;
        }
        IPolicySequence sequence = svc.getOutsequenceForCurrentInvoke(this.messageContext);
        if(sequence == null) {
            logger.debugString(() -> POLICYSEQEMPTYSTR + svc.getApiId());
            return;
        }
        // Unlike getCORSPolicy, this loop does not stop at the first match, so every policy named
        // "cors" runs.
        for(IPolicy policy : sequence.getList()){
            if("cors".equalsIgnoreCase(policy.getName())) {
                logger.debugString(() -> "Setting CORS Response headers for service: " + svc.getApiId());
                // Try-with-resources closes the tracer even when policy.run throws, and the policy
                // definition is recorded as its policyConfig.
                try(GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer("cors")){ 
                    tracer.config("policyConfig", () -> policy.getDefiniton());
                    policy.run(this.messageContext);
                }
            }
        }
    }

    /**
     * Returns true when no CORS policy exists; otherwise the policy's run result decides.
     * validateOriginHeader is set first so it is present while the policy runs.
     */
    public boolean handleCORSRequest(RestMessageContext context) {
        IPolicy policy = getCORSPolicy(context);
        if(policy == null){
            logger.debugString(() -> "No CORS Policy defined for service: " + this.service.getApiId());
            return true;
        }
        context.setProperty("validateOriginHeader", "true");
        logger.debugString(() -> "Setting CORS Response headers for service: " + this.service.getApiId());
        return policy.run(context);
    }
}
