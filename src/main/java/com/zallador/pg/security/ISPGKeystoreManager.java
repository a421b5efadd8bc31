package com.zallador.pg.security;

import com.zallador.pg.config.endpoints.address.SSLConfig;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.keystore.ISKeyStoreManager;

import java.io.File;
import java.security.KeyStore;

import org.apache.axis2.context.MessageContext;
import org.apache.commons.lang.StringUtils;

/**
 * Implementation of the KeystoreManager that leverages the keystore/truststore aliases configured in Integration Server
 *
 */
public class ISPGKeystoreManager implements IKeystoreManager{
	/**
	 * Store type used when the Integration Server store data gives no type or an empty one.
	 */
	public static final String DEFAULT_STORE_TYPE = "jks";
	
	/** 
	 * Message context property key under which the client security credentials are stored
	 */
	public static final String HTTPS_CLIENT_SECURITY_CREDENTIAL = "$IS.HTTPS.CLIENT.SECURITY.CREDENTIALS";
	
	WmJournalLogger log;
	String keyStoreHandle;
	String keyStoreType;
	File keyStoreFile = null;
	String keyStorePwd;
	String trustStoreHandle;
	File trustStoreFile = null; 
	String trustStorePwd;
	String trustStoreType;
	IPasswordManager pwdMgr;
	KeyStore keystore, truststore;
	
	public ISPGKeystoreManager(){
		PGLoggingResources lr = new PGLoggingResources(ISPGKeystoreManager.class, PGLoggingResources.LoggingFacility.CORE);
		log = lr.logger();
	}

	/**
	 * The keystore is initialized before the truststore. Each one resets only its own fields on
	 * failure, so one can fail while the other still loads.
	 */
	public void init(){		
		initKeyStore();
		initTrustStore();
	}
	
	private void shutdown() {
		pwdMgr = null;
	}

	public void initKeyStore() {
		try{
			ISKeyStoreManager isKeyStrMgr = ISKeyStoreManager.getInstance();
			
			//ISKeyStoreManager loads stores on first need; but load manually here to be sure
			if(! isKeyStrMgr.isStoresLoaded) 
				isKeyStrMgr.loadAllStores();
			
			if(StringUtils.isNotEmpty(keyStoreHandle)){
				IData keyStoreData = isKeyStrMgr.getKeyStoreAsIData(keyStoreHandle);
							
				//Set the keystore location to the filepath of the keystore,
				//get the keystore and promptpass from the passwordhandle
				if(keyStoreData != null){
					// The password handle is derived from the store handle, for example "ks1"
					// becomes "wm.security.keystore.ks1". setPassman must have been called first;
					// otherwise getPassMan() returns null, the call fails, and the keystore fields
					// are reset.
					String keyStorePasswordHandle = "wm.security.keystore." + keyStoreHandle;
					keyStorePwd = this.getPassMan().retrievePassword(keyStorePasswordHandle);
					IDataCursor idc = keyStoreData.getCursor();
					String filePath = IDataUtil.getString(idc, "keyStoreLocation");
					//avoid NPE when no location is set
					if(filePath != null)
						keyStoreFile = new File(filePath);
					keyStoreType = IDataUtil.getString(idc, "keyStoreType");
				}
				// If no store data was found, the type from an earlier init or from
				// setKeyStoreType is kept. It falls back to jks only when that value is empty.
				keyStoreType = StringUtils.isEmpty(keyStoreType) ? DEFAULT_STORE_TYPE : keyStoreType;
				
				keystore = isKeyStrMgr.getKeyStore(keyStoreHandle);
				// The callback receives this handle and password only on this path. A reset does
				// not clear what it already holds.
				ISPGPWCallback.setKeyStoreHandle(keyStoreHandle);
				ISPGPWCallback.setKeyStorePwd(keyStorePwd);
			}
			else {//reset all
				resetKeyStoreData();
			}
		}catch (Exception e) {
			// The handle itself is not cleared, so it is still there for the log entry and for a
			// later init.
			resetKeyStoreData();
			log.error("0010.0065", new Object[] { "keystore" , keyStoreHandle }, e);
		}	
	}
	
	/**
	 * Password and type become empty strings, not null. Callers such as SecurityConfigUpdater
	 * detect failure by a null keystore file.
	 */
	private void resetKeyStoreData() {
		keyStorePwd = "";
		keyStoreFile = null;
		keyStoreType = "";
		keystore = null;
	}

	/**
	 * This method sets the truststore location to the filepath of the truststore,
	 * and get the truststore and prompt pass from the password handle
	 */
	public void initTrustStore() {
		try {
			ISKeyStoreManager isKeyStrMgr = ISKeyStoreManager.getInstance();
			
			//ISKeyStoreManager loads stores on first need; but load manually here to be sure
			if(! isKeyStrMgr.isStoresLoaded) 
				isKeyStrMgr.loadAllStores();

			if(StringUtils.isNotEmpty(trustStoreHandle)){
				IData trustStoreData = isKeyStrMgr.getTrustStoreAsIData(trustStoreHandle);
				if(trustStoreData != null){
					IDataCursor idc = trustStoreData.getCursor();
					String trustStorePwdHandle = "wm.security.keystore." + trustStoreHandle;
					trustStorePwd = this.getPassMan().retrievePassword(trustStorePwdHandle);
					String filePath = IDataUtil.getString(idc, "keyStoreLocation");
					//avoid NPE when no location is set
					if(filePath != null)
						trustStoreFile = new File(filePath);
					trustStoreType = IDataUtil.getString(idc, "keyStoreType");
				}
				trustStoreType = StringUtils.isEmpty(trustStoreType) ? DEFAULT_STORE_TYPE : trustStoreType;
				
				truststore = isKeyStrMgr.getTrustStore(trustStoreHandle);
			}
			else  //reset all
				resetTrustStoreData();
		}catch (Exception e) {
			resetTrustStoreData();
			log.error("0010.0065", new Object[] { "truststore", trustStoreHandle }, e);
			}
	}
	
	private void resetTrustStoreData() {
		trustStoreFile = null;
		trustStorePwd = "";
		trustStoreType = "";
		truststore = null;	
	}
	
	/**
	 * Always null, and the matching setter ignores its argument. The password handle is always
	 * built from the store handle in initKeyStore.
	 */
	public String getKeyStorePwdHandle() {
		//password handles are derived from the keystore handle
		return null;
	}

	public void setKeyStorePwdHandle(String keyStorePwdHandle) {
	}
 
	@Override
	public String getKeyStoreType() {
		return keyStoreType;
	}

	public void setKeyStoreType(String keyStoreType) {
		this.keyStoreType = keyStoreType;
	}
	
	public String getTrustStorePwdHandle() {
		//password handles are derived from the truststore handle
		return null;
	}

	public void setTrustStorePwdHandle(String trustStorePwdHandle) {
	}
	
	public String getTrustStoreType() {
		return trustStoreType;
	}

	public void setTrustStoreType(String trustStoreType) {
		this.trustStoreType = trustStoreType;
	}

	public void setPassman(IPasswordManager passman) {
		this.pwdMgr = passman;
	}
	
	@Override
	public File getKeyStoreFile() {
		return this.keyStoreFile;
	}
	
	public File getTrustStoreFile() {
		return this.trustStoreFile;
	}
	
	@Override
	public String getKeyStorePwd() {
		return this.keyStorePwd;
	}

	public String getTrustStorePwd() {
		return this.trustStorePwd;
	}


	public IPasswordManager getPassMan() {
		return this.pwdMgr;
	}

	public String getKeyStoreHandle() {
		return keyStoreHandle;
	}
	public String getTrustStoreHandle() {
		return trustStoreHandle;
	}

	public void setKeyStoreHandle(String keyStoreHandle) {
		this.keyStoreHandle = keyStoreHandle;
	}


	public void setTrustStoreHandle(String trustStoreHandle) {
		this.trustStoreHandle = trustStoreHandle;
	}

	public KeyStore getKeyStore() {
		return keystore;
	}

	public KeyStore getTrustStore() {
		return truststore;
	}
	
	/**
	 * This method retrieves keyAlias and keyStoreAlias and adds them to the message context; if both are set,
	 * the client security credentials are stored under HTTPS_CLIENT_SECURITY_CREDENTIAL as well.
	 * @param cfg
	 * @param axis2Ctx
	 */
	public void setClientSecurityCredentials(SSLConfig cfg, MessageContext axis2Ctx){
		// Does nothing when either argument is null.
		if (cfg != null && axis2Ctx != null) {
			String keyStoreAlias = cfg.getKeyStoreAlias();
			String keyAlias = cfg.getKeyAlias();
			String svcName = axis2Ctx.getAxisService() != null ? axis2Ctx.getAxisService().getName() : "Unknown service";
			
			// Both aliases are set even when null or empty, which overwrites any value already in
			// the context.
			axis2Ctx.setProperty("keyStoreAlias", keyStoreAlias);
			axis2Ctx.setProperty("keyAlias", keyAlias);
			
			// Credentials are added only when both aliases are non-empty. Otherwise any
			// credentials property already in the context is left unchanged.
			if ( CollectionUtils.neitherNullNorEmpty(keyStoreAlias) && CollectionUtils.neitherNullNorEmpty(keyAlias)) {
				ClientSecurityCredentials clientSecCreds = new ClientSecurityCredentials(keyStoreAlias, keyAlias);
				axis2Ctx.setProperty(HTTPS_CLIENT_SECURITY_CREDENTIAL, clientSecCreds);
				log.debug("0010.0891", new Object[] { "Client Security is set for the service",  svcName});
			}
			else if(log.isDebugEnabled())
				log.debug("0010.0891", new Object[] { "No keyStoreAlias is available for",  svcName});
			//log only if debug is enabled
			if(log.isDebugEnabled())
				log.debug("0010.0891", new Object[] { "SSL is Configured for the service:",  svcName});
		}
	}	

}
