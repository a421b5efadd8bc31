/*
 * Reacts to property changes from an observable properties manager by re-initializing the shared
 * keystore manager bean's keystore and truststore from the new handles, and by refreshing the
 * Rampart creation handler when the signing alias changes. Both update steps report problems back
 * as UI messages through the same properties manager. For that reason, update stores the
 * observable and the locale before calling either step, and those fields then serve the message
 * helper.
 */
package com.zallador.pg.security;

import com.zallador.pg.axis2.rampart.RampartCreationHandler;
import com.zallador.pg.config.ICreationHandler;
import com.zallador.pg.config.IPropertiesManagerWithMessages;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.PropertyUtils;
import com.webmethods.sc.LocalizedMessage;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Locale;
import java.util.Observable;
import java.util.Observer;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;

/**
 *  The entry point for PG to react on UI keystore/truststore config changes and presets Rampart config with default users
 *
 */
@SupportedServiceTypes(value = {ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK})
public class SecurityConfigUpdater implements Observer {
	
	//property keys to re-initialise keystore settings
	public static final String KEYSTORE_KEY = "pg.keystore.keyStoreHandle";
	public static final String TRUSTSTORE_KEY = "pg.keystore.trustStoreHandle";
	public static final String SIGNING_ALIAS_KEY = "pg.rampartdeploymenthandler.signingCertAlias";
	public static final String UT_KEY = "pg.rampartdeploymenthandler.usernameTokenUser";
	
	public static final String DEF_KS_ERR_MSG = "Keystore could not be re-initialized!";
	public static final String DEF_TS_ERR_MSG = "Truststore could not be re-initialized!";
	
	private static PGLoggingResources LOG_RES = new PGLoggingResources(SecurityConfigUpdater.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
	static  WmJournalLogger log = LOG_RES.logger();

	private IPropertiesManagerWithMessages propMgr;
	private Locale locale = null;

	public SecurityConfigUpdater() {
	}

	@Override
	public void update(Observable o, Object arg) {
		if(o instanceof IPropertiesManagerWithMessages){
			// addUIMessage writes through this field, so it has to be set before either update
			// step runs.
			propMgr = (IPropertiesManagerWithMessages) o;
			if(arg instanceof Properties){
				Properties props = (Properties) arg;
				locale = PropertyUtils.getLocaleFromProps(props);
				// The keystore manager is re-initialized before the Rampart handler is refreshed.
				this.updateKeystoreAndTrustStore(props);
				this.updateRampartConfig(props);
			}
		}
	}

	protected void updateKeystoreAndTrustStore(Properties props) {
		IKeystoreManager keyMgr = (IKeystoreManager) ConfigUtil.getInstance().getBean("keystore");

		if(keyMgr != null) {
			if(keyMgr instanceof ISPGKeystoreManager){
				ISPGKeystoreManager ksMgr = (ISPGKeystoreManager)keyMgr;
				// getProp yields an empty string for a missing key, and an empty handle makes
				// initKeyStore reset all keystore fields.
				String ksHandle = this.getProp(props, KEYSTORE_KEY); 
				String tsHandle = this.getProp(props, TRUSTSTORE_KEY);
				ksMgr.setKeyStoreHandle(ksHandle);
				ksMgr.initKeyStore();				
				// initKeyStore catches its own exceptions and nulls the file. So a non-empty
				// handle paired with a null file is taken as failure, including when the store
				// data has no location.
				if (StringUtils.isNotEmpty(ksHandle) && ksMgr.getKeyStoreFile() == null)
					addUIMessage("0050.0087", DEF_KS_ERR_MSG);
				else
					log.debug("0050.0096");

				//re-init truststore
				ksMgr.setTrustStoreHandle(tsHandle);
				ksMgr.initTrustStore();
				if (StringUtils.isNotEmpty(tsHandle) && ksMgr.getTrustStoreFile() == null)
					addUIMessage("0050.0088", DEF_TS_ERR_MSG);
			}
			else{//It is not the ISPGKeystoreManager so print debug msg
				log.debug("0050.0097");

			}
		}
		else{
			log.error("0050.0086");
			addUIMessage("0050.0086");
		}
	}

	protected void updateRampartConfig(Properties props) {
		ICreationHandler iHandler = (ICreationHandler)ConfigUtil.getInstance().getBean("rampartcreationhandler");
		if(iHandler != null){									
			if(iHandler instanceof RampartCreationHandler){
				RampartCreationHandler rampHandler = (RampartCreationHandler)iHandler;
				//reset the value if changed and not empty
				String signingAlias = this.getProp(props, SIGNING_ALIAS_KEY);
				String oldAlias = rampHandler.getSigningCertAlias();
				// The handler changes only for a non-empty alias that differs from the current
				// one. An old "a" with a new "a", or an empty new alias, only logs at debug level.
				if(StringUtils.isNotEmpty(signingAlias) && ! StringUtils.equals(oldAlias, signingAlias)){
					rampHandler.setSigningCertAlias(signingAlias);
					//set the username token user with the signing alias
					rampHandler.setUsernameTokenUser(signingAlias);
					// The handler is re-initialized after both the alias and the username token
					// user are set.
					rampHandler.init();
				}
				else
					log.debug("0050.0091", new Object[] { oldAlias, signingAlias });
			}
		}
		else {
			log.error("0050.0089");
			addUIMessage("0050.0089");
		}
	}

	private String getProp(Properties props, String key){
		String val = "";
		if(props != null && props.size() > 0)
			if(props.containsKey(key))
				val = (String)props.get(key);
		// Values are trimmed, so an alias of " a " compares equal to "a".
		return val.trim();
	}
	
	private void addUIMessage(String msgKey, String... defMsgs){
		LocalizedMessage locMsg = LOG_RES.newMessage(msgKey);		
		// When no localized text exists for the key, the default messages are added as given.
		// Calls without defaults, such as "0050.0086", then add nothing.
		if(locMsg != null)
			propMgr.addMessage(locMsg.getMessage(locale));
		else if(defMsgs != null && defMsgs.length > 0)
			for(String s : defMsgs)
				propMgr.addMessage(s);
	}

}
