package com.zallador.pg.config.endpoints;

import java.util.Properties;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.endpoints.Endpoint;

/**
 * Custom endpoint factory
 * 
 */
public interface IEndpointFactory {
	// see if this can handle this XML definition
	boolean canHandle(OMElement elem);
	
	// build the endpoint and return
	Endpoint createEndpoint(OMElement epConfig, boolean isAnonymous, Properties props);
}
