/*
 * Entry protocol policy that, once the inherited check allows the request, also requires the
 * request's SOAP envelope version to equal the API's configured version. A mismatch is logged and
 * thrown as a policy violation. Each call runs inside a mediator tracer that records both versions
 * and is closed when mediate returns or throws.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.HashMap;
import java.util.Map;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.synapse.MessageContext;

public class RequireJMSMediator extends EntryProtocolPolicy {

    private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(RequireJMSMediator.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);

    /**
     * Turns the internal version keys into readable names for the error message.
     */
    private static final Map<String, String> SOAP_VERSION_STRING_MAP = new HashMap<String, String>();
    
    private String jmsProviderAlias;

    static {
        SOAP_VERSION_STRING_MAP.put("soap", "SOAP 1.1");
        SOAP_VERSION_STRING_MAP.put("soap12", "SOAP 1.2");
    }
    
    public boolean mediate(MessageContext synCtx) {
		try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(RequireJMSMediator.class.getSimpleName())) {
			LOG_RES.logger().debugString(() -> "Require JMS policy started");
			boolean result = super.mediate(synCtx);
			if (result) {
				// JMS is allowed, check if the SOAP version in the incoming request is appropriate.
				String requestSOAPVersion = this.getSOAPVersion(synCtx);
				String apiSOAPVersion = this.getSoapVersion();
				tracer.output("requestSOAPVersion", () -> requestSOAPVersion);
				tracer.output("apiSOAPVersion", () -> apiSOAPVersion);
				
				// getSoapVersion must return non-null here. For example, API "soap12" with a SOAP
				// 1.1 request gives the arguments "SOAP 1.1" and "SOAP 1.2"; a null request
				// version maps to a null name.
				if (! apiSOAPVersion.equals(requestSOAPVersion)) {
					Object[] args = new Object[]{SOAP_VERSION_STRING_MAP.get(requestSOAPVersion), SOAP_VERSION_STRING_MAP.get(apiSOAPVersion)};
					LOG_RES.logger().error("0101.0019", args);
					// The violation is thrown rather than returned as false, so the request stops
					// at this policy.
					throw getPolicyViolationException(synCtx, this.getClass(), "0101.0019", args);				
				}
			}
			LOG_RES.logger().debugString(() -> "Require JMS policy finished");
			// When the inherited check returns false, the version check is skipped and false is
			// returned.
			return result;
		}
	}

    public String getJmsProviderAlias() {
        return jmsProviderAlias;
    }

    public void setJmsProviderAlias(String jmsProviderAlias) {
        this.jmsProviderAlias = jmsProviderAlias;
    }

    private String getSOAPVersion(MessageContext synCtx) {
		SOAPEnvelope envelope = synCtx.getEnvelope();
		if (null != envelope) {
			final String namespaceURI = envelope.getNamespace().getNamespaceURI();
    		if ("http://schemas.xmlsoap.org/soap/envelope/".equals(namespaceURI)) {
    			return "soap";
    		} else if ("http://www.w3.org/2003/05/soap-envelope".equals(namespaceURI)) {
				return "soap12";
    		} 
		}
		return null;
	}
}
