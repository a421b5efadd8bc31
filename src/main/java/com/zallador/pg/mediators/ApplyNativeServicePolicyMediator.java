/*
 * Attaches a WS-Policy taken from a SOAP API definition to the outgoing Axis2 message. It picks
 * the policy text for the current operation by its local name, falling back to the service binding
 * name. It then parses the text with the Neethi policy engine, merges in the optional rampart
 * configuration policy and stores the result under the rampartOutPolicy property. Messages without
 * a PGService, without operation policies or without a matching policy pass through unchanged.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.soap.SOAPAPI;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.Service;

import java.io.ByteArrayInputStream;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * This mediator applies the operation policies of a SOAP native
 * service as the rampart out policy of the message.
 *
 */
public class ApplyNativeServicePolicyMediator extends AbstractMediator {

	private final static GatewayLoggingResources LOG_RES = new GatewayLoggingResources(ApplyNativeServicePolicyMediator.class, ILoggerProvider.LoggingFacility.ROUTING);

	private final static PGLogger logger = LOG_RES.logger();


	/**
	 * Optional; set through setRampartConfigPolicy and shared by every message this instance
	 * handles.
	 */
	private Policy rampartConfigPolicy = null;
	

	/**
	 * Returns false only when an exception is thrown during lookup, parsing or merging; the
	 * exception is logged and not rethrown. Early returns give true and skip the closing 0104.0059
	 * debug log.
	 */
	@Override
	public boolean mediate(final MessageContext synCtx) {
		
		boolean processingSucceeded = true;
		
		logger.debug("0104.0058");
		
		// Try-with-resources closes the tracer on every exit, including the early returns.
		try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(ApplyNativeServicePolicyMediator.class.getSimpleName())) {
			
		    Service service = (Service) synCtx.getProperty("PGService");
		    if (service == null) {
		        return processingSucceeded;
		    }
		
			SOAPAPI soapapi = (SOAPAPI) service.getGatewayAPI().getApiDefinition();
	
			
			if (soapapi.getOperationPolicies() == null || soapapi.getOperationPolicies().isEmpty()) {
				return processingSucceeded;
			}
	
			// The cast requires an Axis2-backed context; any other type fails here, ends in the
			// catch block and makes the result false.
			Axis2MessageContext axis2MsgCtx = (Axis2MessageContext) synCtx;
            org.apache.axis2.context.MessageContext mc = axis2MsgCtx.getAxis2MessageContext();
			
			QName opQName = mc.getAxisOperation().getName();
			
			// The operation-specific entry wins and the binding-name entry is the fallback; with
			// neither, the message passes unchanged.
			String policyStr = soapapi.getOperationPolicies().get(opQName.getLocalPart());
			if (StringUtils.isEmpty(policyStr)) {
				policyStr = soapapi.getOperationPolicies().get(mc.getAxisService().getBindingName());
				if (StringUtils.isEmpty(policyStr)) {
					return processingSucceeded;
				}
			}
	
			// The policy text is parsed from its UTF-8 bytes.
			Policy policyToBeApplied = PolicyEngine.getPolicy(new ByteArrayInputStream(policyStr.getBytes("UTF-8")));
	
			if (policyToBeApplied != null) {
				
				if (getRampartConfigPolicy() != null) {
					// The configured rampart settings are merged into the operation policy before
					// it is stored.
					policyToBeApplied = policyToBeApplied.merge(getRampartConfigPolicy());
				}
					
				mc.setProperty("rampartOutPolicy", policyToBeApplied);
	
				// An effectively final copy is needed because the lambda cannot capture the
				// reassigned policyToBeApplied. The policy string is built only when the debug
				// supplier is evaluated.
				Policy logPolicyToBeApplied = policyToBeApplied;
				logger.debugString(() -> "Native service policy: " + WSSUtil.getPolicyAsString(logPolicyToBeApplied));
			}
		} catch (Exception e) {
			logger.error("0104.0044", e);
			processingSucceeded = false;
		}
		
		logger.debug("0104.0059");
		
		return processingSucceeded;
	}

	public Policy getRampartConfigPolicy() {
		return rampartConfigPolicy;
	}

	public void setRampartConfigPolicy(Policy rampartConfigPolicy) {
		this.rampartConfigPolicy = rampartConfigPolicy;
	}

	
}
