/*
 * Prepares an outgoing message for one address endpoint and then sends it. send reads the
 * BaseEndpoint stored under "pg.endPoint", strips the WS-Security header unless that endpoint
 * allows it through, and then applies the HTTP method, read timeout, connect timeout and SSL
 * settings to the message context. Only after all of these does it call sendBack. The protected
 * configure steps let a subclass replace any single step. initEndpoint initializes an endpoint
 * only once the gateway's Synapse environment exists.
 */
package com.zallador.pg.config.endpoints.address;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.endpoints.EndpointUtil;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.utils.MessageContextUtils;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.endpoints.Endpoint;

public class PGAddressEndpoint implements IEndpointHandler {
	
	public static final String BEAN_NAME = "pgAddressEndpointHandler";

	private static PGLogger logger = new PGLoggingResources(ILoggerProvider.LoggingFacility.ROUTING).logger();
	
	@Override
	public void send(MessageContext synCtx) {
		
		// An earlier step must have stored a BaseEndpoint under this key, since every later step
		// reads its settings from it.
		BaseEndpoint endpoint = (BaseEndpoint) MessageContextUtils.getProperty(synCtx, "pg.endPoint");
		
		((GatewayTracer)GatewayTracer.instance.get()).input("Pass Security Headers", () -> endpoint.isPassSecurityHeaders());
		if(!endpoint.isPassSecurityHeaders()) {
			WSSUtil.removeWSSSecHeader(synCtx);
		}
		// Every setting is written into the context before sendBack, because sendBack is what
		// dispatches the message.
		this.updateHttpMethod(synCtx,  endpoint);
		configureReadTimeout(synCtx,endpoint);
		configureConnectTimeout(synCtx,endpoint);
		configureSSL(synCtx,endpoint);
		endpoint.sendBack(synCtx);
	}
	@Override
	public void initEndpoint(Endpoint endpoint) {
		// If the environment is still null, the endpoint is left uninitialized.
		if (PolicyGateway.getPGSynapseEnvironment() != null) {
			endpoint.init(PolicyGateway.getPGSynapseEnvironment());
		}
	}

	protected void configureSSL (MessageContext synCtx,BaseEndpoint endpoint){
		EndpointUtil.setupSSL(endpoint.sslCfg, MessageContextUtils.getAxis2Context(synCtx));
	}
	protected void configureConnectTimeout (MessageContext synCtx,BaseEndpoint endpoint){
		EndpointUtil.configureConnectTimeout(endpoint.getDefinition(), synCtx, endpoint.getConnectTimeoutDuration());
	}
	protected void configureReadTimeout (MessageContext synCtx,BaseEndpoint endpoint){
		EndpointUtil.configureReadTimeout(endpoint.getDefinition(), synCtx);
	}
	protected void updateHttpMethod(MessageContext synCtx,BaseEndpoint endpoint) {
		String method;
		org.apache.axis2.context.MessageContext msgCtx;

		// With no configured method, the message keeps whatever HTTP method it already carried.
		if (endpoint.getHttpMethod() != null) {
			method = endpoint.getHttpMethod().name();
			// This cast requires synCtx to be an Axis2MessageContext.
			msgCtx = ((Axis2MessageContext) synCtx).getAxis2MessageContext();
			// "unknown" is used only in the log lines below.
			String address = endpoint.getDefinition()!= null ? endpoint.getDefinition().getAddress() : "unknown";
			if (msgCtx != null) {
				logger.debug("0104.0001", new Object[]{MessageContextUtils.getServiceName(synCtx), method, address});
				// The enum name becomes the property value; for example POST becomes "POST".
				msgCtx.setProperty("HTTP_METHOD", method);
				((GatewayTracer)GatewayTracer.instance.get()).input("HTTP Method", () -> method);
			} else if (logger.isDebugEnabled()){ 
				logger.debug("0104.0002", new Object[]{MessageContextUtils.getServiceName(synCtx),address});
			}
		}
	}
}
