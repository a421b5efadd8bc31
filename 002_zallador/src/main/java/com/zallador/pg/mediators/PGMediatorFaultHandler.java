/*
 * Handles faults raised during Synapse mediation in the gateway, then runs the configured fault
 * mediator on the same message context. handleFault stores the exception's extracted message,
 * stack trace and the exception itself as ERROR_* properties, then calls onFault. onFault updates
 * the current service invoke event, clears the To address and sets the HTTP status to 500 where
 * needed. It then records trace details and runs the fault mediator inside two nested tracers. If
 * that run throws a SynapseException, handleFault passes it to the next handler popped from the
 * context's fault stack.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.event.ErrorOrigin;
import com.zallador.apigateway.api.model.policy.template.PolicyActionSequenceType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.ServiceInvokeEventHolder;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IPolicySequence;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Stack;
import java.util.stream.Collectors;

import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.MediatorFaultHandler;

/**
 * 
 * This class extends Synapse's MediatorFaultHandler class so the synCtx object 
 * can be cleaned before continuing the fault sequence
 * 
 *
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA, ServiceType.GRAPHQL})
public class PGMediatorFaultHandler extends MediatorFaultHandler {
	// Resolved once at class load for the response-processing facility; the static logger below is
	// taken from these resources.
	public static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ILoggerProvider.LoggingFacility.RESPONSE_PROCESSING);
	
	private static ILogger logger = LOG_RES.logger();
	
	public static final String $NATIVE_PROVIDER_ERROR = "$NATIVE_PROVIDER_ERROR";
	/**
	 * Constructor
	 * 
	 * @param faultMediator
	 */
	public PGMediatorFaultHandler(Mediator faultMediator) {
		super(faultMediator);
	}

	@Override
	public void onFault(MessageContext synCtx) throws SynapseException {
		// Try-with-resources closes the tracer even when the fault mediator throws, but the output
		// on the last line of this block is recorded only after normal completion.
		try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(PolicyActionSequenceType.faultsequence.name())) {
			logger.debugString(() -> "PG Mediator fault handling started");
			final ServiceInvokeEvent sie = ServiceInvokeEventHolder.getCurrentServiceInvokeEvent();
			if (sie != null) {
				// An empty origin is attributed to the gateway. When an origin is already set, the
				// target address is saved instead, and only if pg.native.endpoint is still unset,
				// so an earlier value is kept.
				if (StringUtils.isEmpty(sie.getErrorOrigin())) {
					sie.setErrorOrigin(ErrorOrigin.APIGATEWAY.toString());
				} else {
					if (synCtx.getProperty("pg.native.endpoint")==null && synCtx.getTo()!=null) {
						synCtx.setProperty("pg.native.endpoint", synCtx.getTo().getAddress());
					}
				}
			}
			// This must run after the address is saved above; clearing To first would leave
			// nothing to copy into pg.native.endpoint.
			synCtx.setTo(null);
			updateHttpStatusCode(synCtx);
			try (GatewayTracer.MediatorTracer stageTracer = new GatewayTracer.MediatorTracer("responseFaultProcessing")) {
				setTracerDetails(synCtx, tracer, stageTracer);
				getFaultMediator().mediate(synCtx);
			}
			logger.debugString(() -> "PG Mediator fault handling finished");
			tracer.output("responseFaultProcessing", () -> true);
		}
	}

    // For Axis2 contexts, status 500 is set only on http, https or local incoming transports, and
    // only when no status exists or it is the Integer 900. For example, 404 stays 404 and 900
    // becomes 500. Any other context is cast to RestMessageContext, always gets return code 500,
    // and gets the status property only if it is absent.
    private void updateHttpStatusCode(MessageContext synCtx) {
		int respStatusCode = 0;
		if (synCtx instanceof Axis2MessageContext) {
			org.apache.axis2.context.MessageContext msgCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
			Object rspCode = msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE);
			// A non-Integer value leaves respStatusCode at 0, so the status is overwritten only
			// when it is null; a String "900" is kept.
			if (rspCode instanceof Integer)
				respStatusCode = (int) rspCode;

			if (("http".equals(msgCtx.getIncomingTransportName())
					|| "https".equals(msgCtx.getIncomingTransportName())
					|| "local".equals(msgCtx.getIncomingTransportName()))
					&& (msgCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) == null || respStatusCode == 900)) {
				msgCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 500);
			}
		} else {
			RestMessageContext rmc = (RestMessageContext) synCtx;
			rmc.setHttpReturnCode(500);
			if (synCtx.getProperty(HTTPConstants.MC_HTTP_STATUS_CODE) == null) {
				synCtx.setProperty(HTTPConstants.MC_HTTP_STATUS_CODE, 500);
			}
		}
	}

	/**
	 * This method sets some properties of the messagecontext,
	 * and calls the onFault method
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void handleFault(MessageContext synCtx, Exception e) {
		// These properties are set before onFault so that the fault sequence's policies can read
		// the error. ERROR_CODE is always the fixed "00000", whatever the exception.
		String eMsg = RuntimeHttpUtils.extractFaultMessage(e, LOG_RES);

		synCtx.setProperty("ERROR_CODE", "00000");
		synCtx.setProperty("ERROR_MESSAGE", eMsg);
		synCtx.setProperty("ERROR_DETAIL",
			getStackTrace(e));
		synCtx.setProperty("ERROR_EXCEPTION", e);

		try {
			// A SynapseException from onFault is not rethrown. It goes to the next handler popped
			// from the fault stack, and with a null or empty stack handling stops here.
			onFault(synCtx);
		} catch (SynapseException se) {
			@SuppressWarnings("unchecked")
			Stack<FaultHandler> faultStack = synCtx.getFaultStack();
			if (faultStack != null && !faultStack.isEmpty()) {
				((FaultHandler) faultStack.pop()).handleFault(synCtx, se);
			}
		}
	}
	
    // This returns at once when tracing is inactive, or when the context is not a
    // GatewayMessageContext with a service. Otherwise the sequence tracer receives the stage,
    // order and service type. The stage tracer receives the fault sequence's policy ids, and each
    // policy's definition as config keyed by its id.
    private void setTracerDetails(MessageContext synCtx, GatewayTracer.MediatorTracer policySequenceTracer, GatewayTracer.MediatorTracer stageTracer) {
        if (false == GatewayTracer.instance.get().isActive()) {
            return;
        }
        if (synCtx instanceof GatewayMessageContext) {
            Service service = ((GatewayMessageContext) synCtx).getService();
            if (service == null) {
                return;
            }
            IPolicySequence faultSequence = service.getFaultsequenceForCurrentInvoke(synCtx);
            policySequenceTracer.input("stages", () -> Arrays.asList("responseFaultProcessing"));
            policySequenceTracer.input("order", () -> "faultsequence");
            policySequenceTracer.input("serviceType", service::getServiceType);
            if (faultSequence != null) {
                Collection<IPolicy> policies = faultSequence.getList();
                if (CollectionUtils.neitherNullNorEmpty(policies)) {
                    List<String> policyActionIds = policies.stream().map(p -> p.getId()).collect(Collectors.toList());
                    stageTracer.input("policies", () -> policyActionIds);
                    policies.forEach(policy -> stageTracer.config(policy.getId(), policy::getDefiniton));
                }
            }
        }
    }
}
