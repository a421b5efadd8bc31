/*
 * Turns a JSON configuration into an XML element, builds a Service from such an element, and
 * extracts the service's name, service key and display name.
 */
package com.zallador.pg.config;

import com.zallador.pg.service.Service;

import org.apache.axiom.om.OMElement;

public interface IServiceFactory {
	
	public OMElement transform(String jsonConfig);
	
	/**
	 * returns the service
	 * 
	 * @param input
	 * 
	 */
	public Service createService(OMElement input);

	public String extractName(OMElement extendedVsConfig);

	public String extractServiceKey(OMElement input);
	
	public String extractDisplayName(OMElement input);
	
}
