package com.zallador.pg.config.endpoints.address;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;

/**
 * Snippet:
 * 
 * <pre>
 * 	 &lt;ssl-config&gt;
 *      &lt;keyStoreAlias&gt;x&lt;/keyStoreAlias&gt;
 *      &lt;keyAlias&gt;y&lt;/keyAlias&gt;
 *   &lt;/ssl-config&gt;
 * </pre>
 */
public class SSLConfigFactory {

	static WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE).logger();

	public final static QName Q_EL_SSL_CONFIG = new QName("http://ws.apache.org/ns/synapse", "ssl-config");
	public final static QName Q_EL_KS_ALIAS = new QName("http://ws.apache.org/ns/synapse", "keyStoreAlias");
	public final static QName Q_EL_KEY_ALIAS = new QName("http://ws.apache.org/ns/synapse", "keyAlias");

	/**
	 * Parse a &lt;ssl-config&gt; OMElement value and return the SSL Configuration for it.
	 * 
	 * @param elSslCfg
	 *            OMElement holding the snippet of SSL config details under an address endpoint definition.
	 * @return SSLConfig derived from the OMElement. If invalid elSslCfg is passed in, returns null.
	 */
	public SSLConfig parse(OMElement elSslCfg) {
		// Returns null unless the element is ssl-config in the synapse namespace.
		SSLConfig cfg = null;
		if (elSslCfg != null && elSslCfg.getQName().equals(Q_EL_SSL_CONFIG)) {
			String ksalias = null;
			String keyalias = null;

			OMElement ksEle = elSslCfg.getFirstChildWithName(Q_EL_KS_ALIAS);
			if (ksEle != null) {
				ksalias = ksEle.getText();
			}

			OMElement keyEl = elSslCfg.getFirstChildWithName(Q_EL_KEY_ALIAS);
			if (keyEl != null) {
				keyalias = keyEl.getText();
			}

			/*
			 * Either both should be null or both should be populated. If the config is invalid, we will fail fast here.
			 */

			if ((StringUtils.isNotEmpty(ksalias) && StringUtils.isEmpty(keyalias))
					|| (StringUtils.isEmpty(ksalias) && StringUtils.isNotEmpty(keyalias))) {
				throw new DeploymentException(getClass(), "0010.0214", ksalias, keyalias);
			}
			cfg = new SSLConfig(ksalias, keyalias);
			if (logger.isTraceEnabled()) {
				logger.trace("0010.0216", cfg);
			}
		}
		return cfg;
	}
}
