/*
 * Extends Synapse's AddressEndpoint with gateway settings filled by AddressEndpointFactory: the
 * HTTP method, connect and read timeouts held in an HttpTimeouts object, SSL settings, a
 * security-header flag, the transport scheme and the address kept as ordered literal and alias
 * segments. getEndpoint rebuilds the URL for each message from those segments, resolving aliases
 * through Variables built from the message context when resolveVariables is set. Subclasses supply
 * sendBack. handleFault records the error on the message context and then runs onFault.
 */
package com.zallador.pg.config.endpoints.address;

import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.http.HttpTimeouts;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.synapse.FaultHandler;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.SynapseException;
import org.apache.synapse.endpoints.AddressEndpoint;

/**
 * Common base for the gateway address endpoints: HTTP method, timeouts,
 * SSL configuration and the alias based endpoint address.
 */
public abstract class BaseEndpoint extends AddressEndpoint {
	
	/**
	 * Stays null unless the address element has a non-empty method attribute.
	 */
	protected MethodType httpMethod;
	/**
	 * The two timeout setters change this object in place, so a later setTimeouts call replaces
	 * whatever they set.
	 */
	protected HttpTimeouts timeouts = new HttpTimeouts();
	protected boolean passSecurityHeaders = false;
	
	protected SSLConfig sslCfg;
	
	private String transport;
	
	/**
	 * Set by the factory when it parses any alias not beginning "${sys:". Without it, getEndpoint
	 * appends every segment verbatim.
	 */
	private  boolean resolveVariables;
	
	/**
	 * Keys are address segments in URL order, and each value equals its key when the factory fills
	 * the map. LinkedHashMap keeps that order for getEndpoint.
	 */
	private Map<String, String> aliasValuesMap = new LinkedHashMap<>();
	
    private static ILoggingResources logResource = ConfigProvider
    		.getInstance()
    		.getLoggingProvider()
    		.getLoggingResources(BaseEndpoint.class, ILoggerProvider.LoggingFacility.ROUTING);
	
    private static ILogger logger = logResource.logger();
    
	// not any standard so keep it overridable from the derived classes
	public abstract void sendBack(MessageContext ctx);

	public BaseEndpoint() {
		super();
	}


	public MethodType getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(MethodType httpMethod) {
		this.httpMethod = httpMethod;
	}



	/**
	 * The setters take ints; the getters return the millisecond values that HttpTimeouts reports.
	 */
	public void setConnectTimeoutDuration(int connectionTimeout) {
		this.timeouts.setConnectionTimeout(connectionTimeout);
	}


	public void setReadTimeoutDuration(int readTimeout) {
		this.timeouts.setReadTimeout(readTimeout);
	}

	public long getConnectTimeoutDuration() {
		return this.timeouts.getConnectionTimeoutMsec();
	}

	public long getReadTimeoutDuration() {
		return this.timeouts.getReadTimeoutMsec();
	}


	public void setTimeouts(HttpTimeouts timeouts) {
		// Null restores a default HttpTimeouts, so the getters and toString never dereference
		// null.
		this.timeouts = timeouts == null ? new HttpTimeouts(): timeouts;  // create a default set for now
	}


	public boolean isPassSecurityHeaders() {
		return passSecurityHeaders;
	}


	public void setPassSecurityHeaders(boolean passSecurityHeaders){
		this.passSecurityHeaders = passSecurityHeaders;
	}
	

	public void setSslConfig(SSLConfig sslCfg) {
		this.sslCfg = sslCfg;
	}

	public SSLConfig getSslConfig() {
		return this.sslCfg;
	}

	/**
	 * The given map itself is kept, not copied, so later addToAliasValueList calls write into the
	 * caller's map.
	 */
	public void setAliasValuesMap(Map<String, String> aliasValuesMap) {
		this.aliasValuesMap = aliasValuesMap;
	}

	public Map<String, String> getAliasValuesMap() {
		return aliasValuesMap;
	}

	/**
	 * Putting an existing key overwrites its value but keeps its original position in the order.
	 */
	public void addToAliasValueList(String key, String value) {
		this.aliasValuesMap.put(key, value);
	}
	
	   /**
     * Gets the endpoint URL/Address
     *
     * @return endpoint address
     */
    public String getEndpoint(MessageContext msgCtx) {
    	Variables variables = null;
    	if(msgCtx != null && resolveVariables) {
        	variables = VariableFactory.createVariables(msgCtx);
    	}
        StringBuilder endpointToReturn = new StringBuilder();
        
        Iterator<Map.Entry<String, String>> entries = aliasValuesMap.entrySet().iterator();
        while (entries.hasNext()) {
            Map.Entry<String, String> entry = entries.next();
            if (resolveVariables && variables != null) {
            	String key = entry.getKey();
            	// "${sys:" segments are never resolved here, even when resolution is on.
            	if (key.startsWith("${") && !key.startsWith("${sys:")) {
            		endpointToReturn.append( variables.getValue(entry.getValue()));
            		continue;
            	}
            }
            endpointToReturn.append(entry.getValue());
        }

        return endpointToReturn.toString();
    }

    
    /**
     * The synapse message context eventually with Exception and errorCode etc
     * @param synCtx
     * @param e
     */
    public void handleFault(MessageContext synCtx, Exception e) {

        // The message is extracted once and reused for the log entry and for ERROR_MESSAGE.
        String eMsg = RuntimeHttpUtils.extractFaultMessage(e, logResource);

        // log the fault with its stack trace when tracing is enabled
		if(logger.isTraceEnabled()) {
			String serviceName = RuntimeHttpUtils.getServiceNameWithVersion(synCtx);
			logger.error("0110.0036", new Object[] {serviceName, eMsg, getStackTrace(e)});
			
		}

		// set the exception in message context
        synCtx.setProperty(SynapseConstants.ERROR_CODE, 0);
        synCtx.setProperty(SynapseConstants.ERROR_MESSAGE, eMsg);
        synCtx.setProperty(SynapseConstants.ERROR_DETAIL, getStackTrace(e));
        synCtx.setProperty(SynapseConstants.ERROR_EXCEPTION, e);
        // A SynapseException thrown by onFault is passed to the top fault handler, which is popped
        // off the message's fault stack. When the stack is missing or empty, the exception is
        // dropped.
        try {
            onFault(synCtx);
        } catch (SynapseException se) {
            Stack faultStack = synCtx.getFaultStack();
            if (faultStack != null && !faultStack.isEmpty()) {
                ((FaultHandler) faultStack.pop()).handleFault(synCtx, se);
            }
        }
    }
    
    


    /**
     * A fault counts as a suspend fault only if this endpoint
     * belongs to a parent endpoint.
     */
    public boolean isSuspendFault(MessageContext synCtx) {
        return getParentEndpoint() != null;
    }

    
	protected void setErrorOnMessage(MessageContext synCtx, String errorCode, String errorMsg) {
	}


	public String getTransport() {
		return transport;
	}

	public void setTransport(String transport) {
		this.transport = transport;
	}
	
	// just set init flag by default which means we are not doing any significant init
	// can be overridden by subclasses
	public void init() {
		// Only marks the endpoint initialized. DelegatorEndpoint.send calls the handler's
		// initEndpoint whenever this flag is false or no context exists.
		this.initialized = true;
	}
	
	@Override
	public String toString() {
		// Passes a null context, so alias segments appear unresolved.
		return "endpoint: " + getEndpoint(null) 
		+ ", timeouts: " + timeouts;
	}


	public void setResolveVariables(boolean resolveVariables) {
		this.resolveVariables = resolveVariables;
	}


}
