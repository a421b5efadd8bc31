/*
 * Parses an ssl-config element into an SSLConfig. The key store alias and the key alias must be
 * given together or not at all; a mismatch raises an exception obtained from the exceptionProvider
 * bean. The truststore alias is optional.
 */
package com.zallador.pg.config.endpoints.address;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.SynapseConstants;

public class SSLConfigFactory {

    static ILogger logger = ConfigProvider
    		.getInstance()
    		.getLoggingProvider()
    		.getLoggingResources(ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT)
    		.logger();

	
	public static final QName Q_EL_SSL_CONFIG = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "ssl-config");
	
	public final static QName Q_EL_KS_ALIAS = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "keyStoreAlias");
	public final static QName Q_EL_KEY_ALIAS = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "keyAlias");
	public final static QName Q_EL_TS_ALIAS = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "trustStoreAlias");

	/**
	 * Returns null for a null element or one with any other qualified name. Child text is taken
	 * untrimmed; a missing child leaves that alias null.
	 */
	public SSLConfig parse(OMElement elSslCfg) {		
		SSLConfig cfg= null;
		if (elSslCfg != null &&  elSslCfg.getQName().equals(Q_EL_SSL_CONFIG)) {		
			String ksalias = null;
			String keyalias = null;
			String tsAlias = null;
			
			OMElement ksEle      = elSslCfg.getFirstChildWithName(Q_EL_KS_ALIAS);
			if (ksEle !=null) {
				 ksalias      = ksEle.getText();
			}
			
			OMElement keyEl      = elSslCfg.getFirstChildWithName(Q_EL_KEY_ALIAS);
			if (keyEl !=null) {
				keyalias      = keyEl.getText();
			}
			
			OMElement tsEl      = elSslCfg.getFirstChildWithName(Q_EL_TS_ALIAS);
			if (tsEl !=null) {
				tsAlias  = tsEl.getText();
			}
			// An exception is raised when exactly one key alias is present. When both are absent,
			// a config is still built and may carry only a truststore alias.
			if( (   (isNotEmpty(ksalias)) && isEmpty(keyalias)  ) || (isEmpty(ksalias) && isNotEmpty(keyalias) ) ) {
				IExceptionProvider provider = (IExceptionProvider)ConfigProvider
											.getInstance()
											.getBeanProvider()
											.getBean("exceptionProvider");
				throw provider.getException(null, this.getClass(), "0002.0018", new Object[] {ksalias, keyalias}, new Properties());
			}
			cfg = new SSLConfig(ksalias,keyalias);
			cfg.setTruststoreAlias(tsAlias);
			if(logger.isTraceEnabled()) {
				logger.traceString("Parsed SSL Configuration from address element:"+cfg);
			}
		} 
		return cfg;
	}

	private boolean isNotEmpty(String string) {
		return ! isEmpty(string);
	}

	/**
	 * Only null and zero length count as empty, so whitespace-only text counts as present.
	 */
	private boolean isEmpty(String string) {
		return string == null || string.isEmpty();
	}

}
