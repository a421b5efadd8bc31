package com.zallador.pg.axis2;

import org.apache.synapse.config.SynapseConfiguration;
import org.apache.synapse.util.resolver.CustomXmlSchemaURIResolver;
import org.apache.synapse.util.resolver.ResourceMap;

/**
 * Resolves the schemas a service WSDL imports: through the service's resource map (registry keys
 * of the Synapse configuration) when it has one, else relative to the WSDL's base URI.
 */
public class PGCustomURIResolver extends CustomXmlSchemaURIResolver {

	public PGCustomURIResolver() {
		super();
	}

	public PGCustomURIResolver(ResourceMap resourceMap, SynapseConfiguration synCfg) {
		super(resourceMap, synCfg);
	}
}
