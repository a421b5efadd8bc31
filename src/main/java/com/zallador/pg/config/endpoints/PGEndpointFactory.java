package com.zallador.pg.config.endpoints;

import java.util.List;
import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.config.xml.endpoints.EndpointFactory;
import org.apache.synapse.endpoints.Endpoint;

public class PGEndpointFactory {
	
	public static final String BEAN_NAME="pgEndpointFactory";

    private static PGEndpointFactory _instance = null;
	
	List<IEndpointFactory> factories;
	
    /**
     * Built on first use. After shutdown() the next call creates a fresh instance with no
     * factories.
     */
    public static PGEndpointFactory get() {
        if (_instance == null)
            _instance = new PGEndpointFactory();
        return _instance;

    }
	
	public void shutdown(){
		// Throws NullPointerException if no factory list was ever set.
		factories.clear();
		factories=null;
		_instance=null;
	}

	/**
     * Generates and returns an {@link Endpoint} implementation for the given XML definition of the endpoint as an
     * {@link OMElement}.
     *
     * @param elem an XML representation of an endpoint
     * @return an {@link Endpoint} implementation as defined by the given XML representation
     */
    public Endpoint getEndpointFromElement(OMElement elem, boolean isAnonymous) {
    	IEndpointFactory eFactory = getPGEndpointFactory(elem);
    	
    	// Uses the first matching factory; otherwise the Synapse default handles the element. Each
    	// call gets its own empty Properties.
    	if (null!=eFactory)
    		return eFactory.createEndpoint(elem, isAnonymous, new Properties());    	
    	
	    return EndpointFactory.getEndpointFromElement(elem, isAnonymous, new Properties());
    }
    
    
	protected IEndpointFactory getPGEndpointFactory(OMElement elem) {
		IEndpointFactory factory=null;
		if (null!=factories) {
			// List order decides priority, since the first factory whose canHandle accepts the
			// element wins.
			for (IEndpointFactory fac:factories) {
				if (fac.canHandle(elem)){
					factory=fac;
					break;
				}
			}
		}
		return factory;
	}

	
    public Endpoint createEndpoint(OMElement epConfig, boolean anonymousEndpoint) {
        return getEndpointFromElement(epConfig, anonymousEndpoint);
    }


	public void setFactories(List<IEndpointFactory> factories) {
		this.factories = factories;
	}

	public List<IEndpointFactory> getFactories(){
		return factories;
	}
}
