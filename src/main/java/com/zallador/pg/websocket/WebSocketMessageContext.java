/*
 * Holds per-message state for WebSocket handling behind the Synapse and gateway message-context
 * interfaces, so code written against those interfaces can run without a SOAP message. A single
 * property map carries the data, and getEntry reads that map before falling back to the
 * configuration. The service getters work from the Service stored under the "PGService" property,
 * so that property must be set before getService, getServiceName and getServiceDisplayName can
 * return anything but null. Configuration and environment come from the two-argument constructor
 * or the setters, and neither is checked for null.
 */
package com.zallador.pg.websocket;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.addressing.RelatesTo;
import org.apache.commons.logging.Log;
import org.apache.synapse.FaultHandler;
import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;
import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.core.SynapseEnvironment;
import org.apache.synapse.endpoints.Endpoint;

/**
 * Lightweight message context for WebSocket traffic: only properties, the
 * configuration, the environment and the "to" endpoint are kept; the other
 * SOAP/WS-Addressing related members are no-ops.
 */
public class WebSocketMessageContext implements MessageContext, GatewayMessageContext{
	private SynapseConfiguration synapseConfig;
    private SynapseEnvironment synapseEnv;
    /**
     * Backs getProperty, setProperty, getPropertyKeySet and the first lookup in getEntry. Because
     * it is a HashMap, null keys and values are accepted, and a key stored with null reads back
     * the same as a missing key.
     */
    private Map<String, Object> properties = new HashMap<String, Object>();
    /**
     * The only addressing value kept: setTo stores it and getTo returns it as is.
     */
    private EndpointReference toEPR;
    
    public WebSocketMessageContext(SynapseConfiguration config, SynapseEnvironment env){
    	synapseConfig = config;
    	synapseEnv = env;
    }
    
    /**
     * Leaves configuration and environment null until setConfiguration and setEnvironment are
     * called, so until then getEntry answers only from the property map.
     */
    public WebSocketMessageContext(){
		
    }
    
	@Override
	public SynapseConfiguration getConfiguration() {
		return this.synapseConfig;
	}
	
	public void setConfiguration(SynapseConfiguration synapseConfig){
		this.synapseConfig = synapseConfig;
	}

	@Override
	public SynapseEnvironment getEnvironment() {
		return this.synapseEnv;
	}
	
	@Override
	public void setEnvironment(SynapseEnvironment synapseEnv){
		this.synapseEnv = synapseEnv;
	}

	public Map<String, Object> getContextEntries() {
		return null;
	}

	public void setContextEntries(Map<String, Object> entries) {
		
	}

	@Override
	public Mediator getMainSequence() {
		return null;
	}

	public Mediator getFaultSequence() {
		return null;
	}

	public Mediator getSequence(String key) {
		return null;
	}

	public Mediator getSequenceTemplate(String key) {
		return null;
	}

	public Endpoint getEndpoint(String key) {
		return null;
	}

	@Override
	public Object getProperty(String key) {
		return properties.get(key);
	}

	@Override
	public Set getPropertyKeySet() {
		// Returns the map's live key view, so later setProperty calls show up in it, and removing
		// a key from it removes that property.
		return properties.keySet();
	}

	// Local properties take precedence over entries of the Synapse configuration
	@Override
	public Object getEntry(String key) {
		// A property stored as null counts as missing here, so the lookup falls through to the
		// configuration. For example, after setProperty("k", null), with a configuration that
		// holds an entry "k", the configuration's value is returned.
		Object ret = properties.get(key);
        if (ret != null) {
			return ret;
		} else if (getConfiguration() != null) {
			return getConfiguration().getEntry(key);
		} else {
			return null;
		}
	}

	@Override
	public void setProperty(String key, Object value) {
		// Overwrites any earlier value for the key; storing null still leaves the key in the key
		// set.
		properties.put(key, value);
	}
	
	public void setFailureReason(Exception failureReason){
	}
	
	public String getResource(){
		return null;
	}

	@Override
	public SOAPEnvelope getEnvelope() {
		return null;
	}

	@Override
	public void setEnvelope(SOAPEnvelope envelope) throws AxisFault {
		
	}

	@Override
	public EndpointReference getFaultTo() {
		return null;
	}
	
	public void setFaultTo(EndpointReference reference) {
		
	}

	public EndpointReference getFrom() {
		return null;
	}
	
	public void setFrom(EndpointReference reference) {
		
	}

	@Override
	public String getMessageID() {
		return null;
	}
	
	public void setMessageID(String messageID) {
		
	}

	public RelatesTo getRelatesTo() {
		return null;
	}
	
	@Override
	public void setRelatesTo(RelatesTo[] reference) {
		
	}

	@Override
	public EndpointReference getReplyTo() {
		return null;
	}
	
	public void setReplyTo(EndpointReference reference) {
		
	}

	@Override
	public EndpointReference getTo() {
		return  toEPR;
	}
	
	@Override
	public void setTo(EndpointReference toEPR) {
		this.toEPR = toEPR;
	}
	
	public void setWSAAction(String actionURI) {
		
	}

	public String getWSAAction() {
		return null;
	}
	
	public String getSoapAction() {
		return null;
	}
	
	public void setSoapAction(String soapAction) {
		
	}
	
	public void setWSAMessageID(String messageID) {
		
	}

	public String getWSAMessageID() {
		return null;
	}
	
	@Override
	public boolean isDoingMTOM() {
		return false;
	}
	
	public boolean isDoingSWA(){
		return false;
	}

	public void setDoingMTOM(boolean value) {
		
	}
	
	public void setDoingSWA(boolean value) {

	}

	@Override
	public boolean isDoingPOX() {
		return false;
	}
	
	public void setDoingPOX(boolean value) {
		
	}

	public boolean isDoingGET() {
		return false;
	}
	
	public void setDoingGET(boolean value) {
		
	}

	@Override
	public boolean isSOAP11() {
		return false;
	}

	@Override
	public void setResponse(boolean value) {
		
	}

	@Override
	public boolean isResponse() {
		return false;
	}
	
	public void setFaultResponse(boolean value) {
		
	}

	@Override
	public boolean isFaultResponse() {
		return false;
	}

	@Override
	public int getTracingState() {
		return 0;
	}

	@Override
	public void setTracingState(int tracingState) {
		
	}

	@Override
	public Stack<FaultHandler> getFaultStack() {
		return null;
	}

	@Override
	public void pushFaultHandler(FaultHandler faultHandler) {
		
	}

	public Log getServiceLog() {
		return null;
	}

	@Override
	public Service getService() {
		// An absent "PGService" property yields null, and a value of another type makes this cast
		// throw ClassCastException.
		return (Service) getProperty("PGService");
	}

	public String getIncomingTransportName() {
		return null;
	}

	@Override
	public String getServiceName() {
		// Stays null when no Service is stored; otherwise it takes the id reported by the
		// Service's getApiId.
		String name = null;
        Service service = getService();
        if (service != null) {
            name = service.getApiId();
        }
        return name;
	}

	public String getServiceDisplayName() {
		// Same null handling as getServiceName, but it takes the API name instead of the id.
		String name = null;
        Service service = getService();
        if (service != null) {
            name = service.getApiName();
        }
        return name;
		
	}

	public String getServiceNameWithVersion() {
		// The service is passed on even when it is null, so the result in that case depends on
		// RuntimeHttpUtils.
		return RuntimeHttpUtils.getServiceNameWithVersion(getService());
	}

	public Integer getResponseCode() {
		return null;
	}

	public IContent createContent() {
		return null;
	}

	public IContent handleContent( IContent content) {
		return null;
	}

	public IContent getContent() {
		return null;
	}

	public Map<String, String> getRequestHeaders() {
		// Returns the map stored under "incoming.transport.headers" itself, so changes made
		// through it affect the stored property, and an absent property gives null. The unchecked
		// cast means a map with non-String values fails only later, when an element is read as a
		// String.
		return (Map<String, String>)getProperty("incoming.transport.headers");
	}

	public void setContent(IContent content) {
		
	}

 

}
