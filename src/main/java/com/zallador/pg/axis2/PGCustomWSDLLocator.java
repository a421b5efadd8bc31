package com.zallador.pg.axis2;

import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.util.resolver.CustomWSDLLocator;
import org.apache.synapse.util.resolver.ResourceMap;
import org.xml.sax.InputSource;

/**
 * Locates the documents a service WSDL 1.1 imports: through the service's resource map (registry
 * keys of the Synapse configuration) when it has one, else relative to the WSDL's base URI.
 */
public class PGCustomWSDLLocator extends CustomWSDLLocator {

	public PGCustomWSDLLocator(InputSource baseInputSource, String baseURI) {
		super(baseInputSource, baseURI);
	}

	public PGCustomWSDLLocator(InputSource baseInputSource, String baseURI, ResourceMap resourceMap,
			SynapseConfiguration synCfg) {
		super(baseInputSource, baseURI, resourceMap, synCfg);
	}
}
