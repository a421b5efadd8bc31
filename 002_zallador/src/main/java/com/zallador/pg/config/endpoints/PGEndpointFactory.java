package com.zallador.pg.config.endpoints;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.config.xml.endpoints.EndpointFactory;
import org.apache.synapse.endpoints.Endpoint;

/**
 * A facade over the 'EndpointFactory' of the Synapse library
 * that first tries the registered custom factories.
 */
public class PGEndpointFactory {

    public static final String BEAN_NAME = "pgEndpointFactory";

    private static PGEndpointFactory _instance = null;
    
    private List<IEndpointFactory> factories;
    
    /**
     * Empty constructor
     */
	public PGEndpointFactory() {
		this(null);
	}
    
    /**
     * 
     * @param factories custom list of IEndpointFactory implementations, tried in list order.
     */
    public PGEndpointFactory(List<IEndpointFactory> factories) {
        setFactories(factories);
    }

    // get the singleton instance of this 'Factory'
    public static PGEndpointFactory get() {

        if (_instance == null) {
            _instance = new PGEndpointFactory();
        }
        return _instance;
    }

    public void shutdown() {
        // Once this runs, factories is null, so any lookup throws NullPointerException until
        // setFactories is called again.
        factories.clear();
        factories = null;
    }

    public Endpoint getEndpointFromElement(OMElement elem, boolean isAnonymous) {
        IEndpointFactory eFactory =  getPGEndpointFactory(elem);
        
        // No custom factory accepted the element, so the standard Synapse parsing builds it.
        if(eFactory != null) {
        	return eFactory.createEndpoint(elem, isAnonymous, new Properties());
        } else {
        	return EndpointFactory.getEndpointFromElement(elem, isAnonymous, new Properties());
        }
    }

    /* find out which of the given factories can handle this configuration */
	protected IEndpointFactory getPGEndpointFactory(OMElement elem) {
		IEndpointFactory factory = null;
		
		// The first match wins. When several factories accept the same element, list order decides
		// which one is used.
		for(IEndpointFactory fac: factories) {
			if (fac.canHandle(elem)) {
				factory = fac;
				break;
			}
		}
		return factory;
	}

    /* mirrors 'EndpointFactory.createEndpoint' */
    public Endpoint createEndpoint(OMElement epConfig, boolean anonymousEndpoint) {
        return getEndpointFromElement(epConfig, anonymousEndpoint);
    }

    /*
     * Set the 'custom endpoint' factory.
     */
    public void setFactories(List<IEndpointFactory> factories) {
        // A null list becomes an empty one, and then every element goes to the Synapse factory. A
        // non-null list is stored as given, so later changes by the caller show up here.
        this.factories = (factories != null)? factories : new ArrayList<IEndpointFactory>();
    }

	public List<IEndpointFactory> getFactories() {
		return factories;
	}


}
