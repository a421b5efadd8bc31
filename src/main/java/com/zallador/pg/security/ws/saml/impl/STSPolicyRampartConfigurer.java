package com.zallador.pg.security.ws.saml.impl;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.security.ws.saml.ILogger;
import com.zallador.pg.security.ws.saml.ISTSClientConfig;
import com.zallador.pg.security.ws.saml.UsernameTokenConfig;
import com.zallador.pg.security.ws.utils.PassManHelper;
import com.zallador.pg.security.ws.utils.PolicyUtils;
import com.zallador.pg.util.PropertyUtils;
import com.zallador.pg.util.RampartConfigPasswordMasker;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.ServerException;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.axis2.client.Options;
import org.apache.commons.lang.StringUtils;
import org.apache.neethi.Policy;
import org.apache.rampart.policy.model.CryptoConfig;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.ws.security.WSPasswordCallback;

/**
 * This class also takes a generated policy, and configures rampart component based on
 * the given STS configurations.
 */
public class STSPolicyRampartConfigurer implements ILogger {
    
    // Property keys and values
    public static final String PROP_KS_PWD = "org.apache.ws.security.crypto.merlin.keystore.password";
    /**
     * These are the Merlin crypto property keys that Rampart reads from the CryptoConfig.
     */
    public static final String PROP_KS_TYPE = "org.apache.ws.security.crypto.merlin.keystore.type";
    public static final String PROP_KS_FILE = "org.apache.ws.security.crypto.merlin.file";
    public static final String PROP_PROVIDER = "org.apache.ws.security.components.crypto.Merlin";
    public static final String DEFAULT_KEYSTORE_TYPE = "jks";

    /**
     * Stays null if getInstance fails. passman must be set through setPassman before a keystore
     * password is needed.
     */
    private ISKeyStoreManager ksMgr;
    private IPasswordManager passman;

    public STSPolicyRampartConfigurer() {
        try {
            ksMgr = ISKeyStoreManager.getInstance();
        }
        catch(ServerException e) {
            logger.error("0050.0371", e);
        }//end of try-catch.
    }//end of constructor

private void shutdown() {
        ksMgr = null;
        passman = null;
    }
    
                                                                                //********** Actual methods **********//

    /**
     * Configure a pre-generated policy for rampart by adding a RampartConfig assertion to the
     * policy. RampartConfig is determined from the configurations for this STS client.
     * @param policy
     * @param config
     */
    public void configure(Policy policy, ISTSClientConfig config, Options stsOpts) {
        // Every exception is logged with its cause and rethrown unchecked, so the STS call fails
        // instead of going on with a policy that has no RampartConfig.
        try{
            RampartConfig rampCfg = new RampartConfig();
            // config must not be null. A null here ends up in the catch below.
            UsernameTokenConfig utCfg = config.getUsernameTokenConfig();
            if(utCfg != null) {
                // Set user now is OK but we will re-set it at client stub into message context later.
                rampCfg.setUser(utCfg.getUsername());
            }//end of if.
            // Each call builds its own CryptoConfig, so the keystore and its password are looked
            // up twice from the same handle.
            rampCfg.setSigCryptoConfig(getCrypto(config));
            rampCfg.setEncrCryptoConfig(getCrypto(config));
            rampCfg.setUserCertAlias(config.getSigningAlias());
            rampCfg.setEncryptionUser(config.getEncryptionAlias());
            //If the callback is provided, use that else use the default one
            String pwCBClass = config.getPasswordCallbackClass();
            // Exactly one route is used: a callback instance in stsOpts when no class is named,
            // otherwise the class name in RampartConfig. stsOpts is only used in the first case.
            if (StringUtils.isEmpty(pwCBClass)) {
            	setupCallbackRef(config,stsOpts);
            }else{
            	rampCfg.setPwCbClass(pwCBClass);
            }
            
            // The time-to-live is turned into a string, so 300 becomes "300".
            rampCfg.setTimestampTTL("" + config.getTimeToLive());
            // Add or merge configured RampartConfig to current policy.
            PolicyUtils.addAssertionToFirstAlternative(policy, rampCfg);
            if(logger.isTraceEnabled()){
                String policyStr = PolicyUtils.toString(policy);
                logger.trace("0050.0372",
                        // Mask passwords before tracing.
                        new RampartConfigPasswordMasker().maskPassword(policyStr));
            }//end of if.
        }//end of try
        catch(Exception e) {
            logger.error("0050.0373", e);
            throw new IllegalStateException(e);
        }//end of try-catch.
    }//end of configure.

	private void setupCallbackRef(ISTSClientConfig config, Options opts) {
		 STSPwCallback pwdCb = new STSPwCallback(config.getKeyStoreHandle());
		 // Rampart picks the instance up from the client options under this property name.
		 opts.setProperty("passwordCallbackRef", pwdCb);
	}
	
    protected CryptoConfig getCrypto(ISTSClientConfig config) throws Exception {
        CryptoConfig cryptoCfg = new CryptoConfig();
        cryptoCfg.setProvider(PROP_PROVIDER);
        cryptoCfg.setProp(getMerlinProps(config));
        return cryptoCfg;
    }//end of getCrypto.

    /**
     * Get properties of the keystore.
     * @param config
     * @return Properties of the keystore coded in the specified configuration.
     * @throws Exception 
     */
    protected Properties getMerlinProps(ISTSClientConfig config) throws Exception {
        // Defaults apply when the handle is unknown: empty password, type "jks" and no file entry.
        String keyStorePwd = "";
        String keyStoreType = DEFAULT_KEYSTORE_TYPE;
        File keyStoreFile = null;
        String ksHandle = config.getKeyStoreHandle();
        Properties merlinProps = new Properties();
        try {
            // Only ServerException is caught below. Errors from the password lookup propagate to
            // the caller.
            IData keyStoreData = ksMgr.getKeyStoreAsIData(ksHandle);
            if(keyStoreData != null) {
                keyStorePwd = getKeyStorePwd(ksHandle);
                IDataCursor idc = keyStoreData.getCursor();
                String filePath = IDataUtil.getString(idc, "keyStoreLocation");
                if(filePath != null) {
                    keyStoreFile = new File(filePath);
                }
                keyStoreType = IDataUtil.getString(idc, "keyStoreType");
            }//end of if.
            merlinProps.put(PROP_KS_PWD, keyStorePwd);
            if(keyStoreFile != null) {
                merlinProps.put(PROP_KS_FILE, keyStoreFile.getAbsolutePath());
            }//end of if.
            merlinProps.put(PROP_KS_TYPE, keyStoreType);
        }//end of try
        catch(ServerException e) {
            logger.error("0050.0363", ksHandle, e);
            throw e;
        }//end of try-catch.
        if(logger.isTraceEnabled()){
            // Copy and remove password from properties, for tracing only.
            Properties clonedProps = (Properties)merlinProps.clone();
            clonedProps.remove(PROP_KS_PWD);
            String propsToStr = PropertyUtils.toString(clonedProps);
            logger.trace("0050.0370", propsToStr);
        }//end of if.
        return merlinProps;
    }//end of getMerlinProps.

    /**
     * @param ksHandle
     * @return The password of the specified keystore denoted by the handle.
     * @throws Exception
     */
    private String getKeyStorePwd(String ksHandle)
    throws Exception {
        // For example, handle "ks1" is stored under "wm.security.keystore.ks1".
        String keyStorePasswordHandle = "wm.security.keystore." + ksHandle;
        return passman.retrievePassword(keyStorePasswordHandle);
    }//end of getKeyStorePwd.

    /**
     * This is an inner class, not static. The keystore fallback reaches the outer passman, so the
     * outer object must be configured.
     */
    class STSPwCallback implements CallbackHandler, ILogger {

    	private String ksHandle;
    	public STSPwCallback(String ksHandle) {
    		this.ksHandle = ksHandle;
    	}

		/* @throws UnsupportedCallbackException  */
        @Override
        public void handle(Callback[] callbacks) throws IOException,
                UnsupportedCallbackException {
            // A null array and callbacks that are not WSPasswordCallback are ignored.
            if(callbacks != null) {
                for(Callback callback : callbacks) {
                    if(callback instanceof WSPasswordCallback) {
                        WSPasswordCallback pc = (WSPasswordCallback)callback;
                        setCallbackPassword(pc);
                    }//end of if.
                }//end of for.
            }//end of if.
        }//end of handle.

        /**
         * @param pc
         */
        private void setCallbackPassword(WSPasswordCallback pc) {
            // A null or empty password raises PGException. Because handle declares only
            // IOException and UnsupportedCallbackException, PGException must be unchecked.
            String pwd = getIdentifierPassword(pc);
            if(!StringUtils.isEmpty(pwd)) {
                pc.setPassword(pwd);
            }//end of if.
            else {
                throw new PGException(STSPwCallback.class, PGLoggingResources.getBundleName(STSPwCallback.class), "0010.0061", new Object[]{pc.getIdentifier()});
            }//end of if-else.
        }//end of setCallbackPassword.

        /**
         * @param pc
         */
        private String getIdentifierPassword(WSPasswordCallback pc) {
            // Any lookup failure is logged and returns null, which setCallbackPassword turns into
            // an exception.
            String password = null;
            String identifer = pc.getIdentifier();
            try {
                // Usage 2 is the username token.
                if(pc.getUsage() == 2) {
                    logger.debug("0010.0219", identifer);
                    // Get UT password for specified usename.
                    password = PassManHelper.getPassword("sts.ut.pwd.handle." + identifer);
                }//end of if
                else {
                    // Non-username token (keystore certificate password in this case).
                    password = new String(ISKeyStoreAccessorUtil.getAliasPassword(
                            ksHandle, identifer));

                    if(StringUtils.isEmpty(password)){
                        // Fall back to the keystore password when the alias has none.
                        try {
                            password = getKeyStorePwd(ksHandle);
                        }//end of try.
                        catch(Exception e) {
                            logger.error("0010.0217", ksHandle, e);
                        }//end of try-catch.
                    }//end of if.
                }//end of if-else.
            }//end of try.
            catch(Exception e) {
                logger.error("0010.0062", identifer, e);
            }//end of try-catch.
            return password;
        }//end of getIdentifierPassword.

    }//end of class STSPwCallback.

    /**
     * @param passman the passman to set
     */
    public void setPassman(IPasswordManager passman) {
        this.passman = passman;
    }//end of setPassman.

}//end of class STSPolicyRampartConfigurer.
