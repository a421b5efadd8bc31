package com.zallador.pg.consumers;

import java.io.InputStream;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMXMLBuilderFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;

/**
 * Support for the tests kept beside the code: an Axis2 configuration context built from a
 * repository folder, and XML resources read as Axiom elements.
 */
public class BaseTestCase {

	private final String repoPath;
	private ConfigurationContext cfgCtx;

	/**
	 * Without a repository folder the context is built from Axis2's default configuration.
	 */
	public BaseTestCase() {
		this(null);
	}

	public BaseTestCase(String repoPath) {
		this.repoPath = repoPath;
	}

	/**
	 * Built on the first call from the repository folder and kept; a repository Axis2 cannot load
	 * fails here with the AxisFault as cause.
	 */
	public ConfigurationContext getCfgCtx() {
		if (cfgCtx == null) {
			try {
				cfgCtx = ConfigurationContextFactory.createConfigurationContextFromFileSystem(repoPath, null);
			} catch (AxisFault e) {
				throw new IllegalStateException("Cannot build the configuration context from " + repoPath, e);
			}
		}
		return cfgCtx;
	}

	/**
	 * Reads the named resource, looked up beside the given class, as a fully built element; null
	 * when there is no such resource.
	 */
	public OMElement getOMElementFromResource(Class<?> owner, String name) throws Exception {
		InputStream in = owner.getResourceAsStream(name);
		if (in == null) {
			return null;
		}
		try {
			OMElement element = OMXMLBuilderFactory.createOMBuilder(in).getDocumentElement();
			element.build();
			return element;
		} finally {
			in.close();
		}
	}
}
