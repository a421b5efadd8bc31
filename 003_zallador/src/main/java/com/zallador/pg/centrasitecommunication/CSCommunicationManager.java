package com.zallador.pg.centrasitecommunication;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.IFilePropertiesManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.PropertyUtils;

import java.io.UnsupportedEncodingException;
import java.util.Properties;

import org.apache.axiom.om.util.Base64;
import org.apache.commons.lang.StringUtils;

/**
 * This class manages the transformations and interactions between CentraSite objects and the property
 * settings for the PG.
 */
public class CSCommunicationManager {


    public static final String FORM_TAG = "form-tag";
    
    private static final String CS_UDDI_FORM_TAG = "centrasite-config-edit";
    
    private static final String CS_SNMP_FORM_TAG = "snmp-config-edit";
    
    public static final String FILE_PROPERTY_MGR_BEAN = "filePropertiesManager";
    
    public static final String CUSTOM_HEADER_API_KEY = "pg.apikey.header";

    /**
     * The 'usual' logger.
     */
    protected static final PGLoggingResources LOG_RES =
        new PGLoggingResources(CSCommunicationManager.class, ILoggerProvider.LoggingFacility.INTEGRATION);

    private IPasswordManager passMan;

    /**
     * Created eagerly at class load. The constructor looks up the "passman" bean, so
     * BeanConfigUtil must be ready before this class is first used.
     */
    private static CSCommunicationManager _instance = new CSCommunicationManager();
    
    private CSCommunicationManager() {
        // The password manager is fetched once and reused for every lookup.
        passMan = (IPasswordManager)BeanConfigUtil.getInstance().getBean("passman");
    }

    public static CSCommunicationManager getInstance() {
        if (_instance == null) {
            _instance = new CSCommunicationManager();
        }
        return _instance;
    }

    /**
     * Loads the provided Properties object into into new CentraSiteCommunication object. Encodes 
     * passwords into Base64 format
     * @param prop - The properties object, loaded from file
     * @param isClusterStartup - The isClusterStartup flag on PolicyGateway POJO
     * @return the CentraSite Communication object
     */
    public CentraSiteCommunication loadCSCommunicationFromProperties(Properties prop, boolean isClusterStartup) {
        CentraSiteCommunication csCommunication = new CentraSiteCommunication();
        csCommunication.setProtocol(prop.getProperty("pg.uddiClient.protocol"));
        csCommunication.setHostName(prop.getProperty("pg.uddiClient.hostName"));
        csCommunication.setUddiPort(prop.getProperty("pg.uddiClient.uddiPort"));
        csCommunication.setTargetName(prop.getProperty("pg.policygateway.targetName"));
        csCommunication.setCsUsername(prop.getProperty("pg.uddiClient.userName"));
        // The property key doubles as the password manager key.
        String encodedPassword = getEncodedPassword(prop, "pg.uddiClient.password", isClusterStartup);
        csCommunication.setCsPassword(encodedPassword);
        csCommunication.setPerfEnabled(prop.getProperty("pg.PgMenConfiguration.perfDataEnabled"));
        csCommunication.setPublishInterval(prop.getProperty("pg.PgMenConfiguration.reportInterval"));
        csCommunication.setApiKeyHeader(prop.getProperty(CUSTOM_HEADER_API_KEY));
        csCommunication.setSendTraps(prop.getProperty("pg.cs.snmpTarget.sendTraps"));
        csCommunication.setSnmpHostname(prop.getProperty("pg.cs.snmpTarget.ipAddress"));
        csCommunication.setSnmpPort(prop.getProperty("pg.cs.snmpTarget.port"));
        csCommunication.setSnmpTransportProtocol(prop.getProperty("pg.cs.snmpTarget.transportProtocol"));
        csCommunication.setSnmpUserName(prop.getProperty("pg.cs.snmpTarget.userName"));
        csCommunication.setSnmpUseAuthorization(prop.getProperty("pg.cs.snmpTarget.useAuth"));
        encodedPassword = getEncodedPassword(prop, "pg.cs.snmpTarget.authKey", isClusterStartup);
        csCommunication.setSnmpAuthorizationPassword(encodedPassword);
        csCommunication.setSnmpAuthorizationProtocol(prop.getProperty("pg.cs.snmpTarget.authProtocol"));
        csCommunication.setSnmpUsePrivacy(prop.getProperty("pg.cs.snmpTarget.usePrivacy"));
        encodedPassword = getEncodedPassword(prop, "pg.cs.snmpTarget.privKey", isClusterStartup);
        csCommunication.setSnmpPrivacyPassword(encodedPassword);
        csCommunication.setSnmpPrivacyProtocol(prop.getProperty("pg.cs.snmpTarget.privProtocol"));
        csCommunication.setEnableLifeCycleEvents(prop.getProperty("pg.PgMenConfiguration.publishLifeCycleEvents"));
        csCommunication.setEnableErrorEvents(prop.getProperty("pg.PgMenConfiguration.publishErrorEvents"));
        csCommunication.setEnablePVEvents(prop.getProperty("pg.PgMenConfiguration.publishPolicyViolationEvents"));
        csCommunication.setThirdPartySnmpTargetType(prop.getProperty("pg.snmp.customTarget"));
        csCommunication.setThirdPartySendTraps(prop.getProperty("pg.snmp.customTarget.sendTraps"));
        csCommunication.setThirdPartyUserHostName(prop.getProperty("pg.snmp.userTarget.ipAddress"));
        csCommunication.setThirdPartyUserPort(prop.getProperty("pg.snmp.userTarget.port"));
        csCommunication.setThirdPartyUserTransportProtocol(prop.getProperty("pg.snmp.userTarget.transportProtocol"));
        csCommunication.setThirdPartyUserUsername(prop.getProperty("pg.snmp.userTarget.userName"));
        csCommunication.setThirdPartyUserUseAuthorization(prop.getProperty("pg.snmp.userTarget.useAuth"));
        encodedPassword = getEncodedPassword(prop, "pg.snmp.userTarget.authKey", isClusterStartup);
        csCommunication.setThirdPartyUserAuthorizationPassword(encodedPassword);
        csCommunication.setThirdPartyUserAuthorizationProtocol(prop.getProperty("pg.snmp.userTarget.authProtocol"));
        csCommunication.setThirdPartyUserUsePrivacy(prop.getProperty("pg.snmp.userTarget.usePrivacy"));
        encodedPassword = getEncodedPassword(prop, "pg.snmp.userTarget.privKey", isClusterStartup);
        csCommunication.setThirdPartyUserPrivacyPassword(encodedPassword);
        csCommunication.setThirdPartyUserPrivacyProtocol(prop.getProperty("pg.snmp.userTarget.privProtocol"));
        csCommunication.setThirdPartyCommunityHostName(prop.getProperty("pg.snmp.communityTarget.ipAddress"));
        csCommunication.setThirdPartyCommunityPort(prop.getProperty("pg.snmp.communityTarget.port"));
        csCommunication.setThirdPartyCommunityTransportProtocol(prop.getProperty("pg.snmp.communityTarget.transportProtocol"));
        csCommunication.setThirdPartyCommunityCommunityname(prop.getProperty("pg.snmp.communityTarget.communityName"));
        return csCommunication;
    }
    /**
     * Retrieves password from specified field in property file, if the field is not null or if the system
     * is configured as a Cluster. Encodes password into Base64 format
     * @param prop - The Properties object, as loaded from the property file
     * @param passwordKey - The property field where the password is expected
     * @param isClusterStartup - The isClusterStartup flag on PolicyGateway POJO
     * @return The password, encoded into Base64 format, or null if no password in field 
     */
    private String getEncodedPassword(Properties prop, String passwordKey, boolean isClusterStartup) {
        // The property's text only decides whether a lookup happens. The value itself is never
        // used.
        boolean isPwdPresent = StringUtils.isNotEmpty(PropertyUtils.extractStringValue(prop, passwordKey));      
        // Stays null when the property is empty and this is not a cluster startup.
        String encodedPassword = null;
        // This is bit weird, as you would assume that it is retrieved from the properties object, but it isn't
        if(isPwdPresent || isClusterStartup) {
            // A failed or missing lookup gives null, and encode passes that null through.
            encodedPassword = encode(loadPasswordFromPassman(passwordKey));
        }
        return encodedPassword;
    }
    
    /**
     * Encodes a String in Base64 Format
     * @param plainString - The String to Base64 encode 
     * @return the String in Base64 format
     */
    private static String encode(String plainString) {
        // A null input returns null.
        String secureString = null;
        if (plainString != null) {
            try {
                // UTF-8 bytes, then Base64. For example, "abc" becomes "YWJj".
                secureString = Base64.encode(plainString.getBytes("UTF-8"));        
            }
            catch(UnsupportedEncodingException encEx) {
                // Ignored; null is returned
            }
        }
        return secureString;
    }
    
    /**
     * Securely retrieves a String from the password manager
     * @param key - the key that reference the stored password
     * @return the password as a String
     */
    private String loadPasswordFromPassman(String key) {
        // Every exception from the lookup becomes null, so callers cannot tell a failure from a
        // missing entry.
        try {
            return passMan.retrievePassword(key);
        } catch(Exception e) {
            return null;
        }
    }
    
    /**
     * Public method, to update configuration, and synchronize with the PG cluster
     * @param csCommunication The CentraSiteCommunication information to synchronize
     * @return true, if successful, false if not)
     * @throws UnsupportedEncodingException If an error occurs decoding the fields
     */
    public boolean update(CentraSiteCommunication csCommunication) throws UnsupportedEncodingException {
       // Saves and queues a cluster synchronisation.
       return updateProperties(csCommunication, true);        
    }
    
    /**
     * Public method, to update configuration, not synchronize with cluster.
     * @param csCommunication The CentraSiteCommunication information to synchronize
     * @return true, if successful, false if not)
     * @throws UnsupportedEncodingException If an error occurs decoding the fields
     */
    public boolean updateProperties(CentraSiteCommunication csCommunication) throws UnsupportedEncodingException {
        // Saves locally only, with no cluster synchronisation.
        return updateProperties(csCommunication, false);               
    }
    
    /**
     * Handles both synchronisation and non-synchronised case.
     * @param csCommunication The CentraSiteCommunication information to synchronize
     * @param isSync should a cluster synchronisation be queued
     * @return true, if successful, false if not)
     * @throws UnsupportedEncodingException If an error occurs decoding the fields
     */
    private boolean updateProperties(CentraSiteCommunication csCommunication, boolean isSync) throws UnsupportedEncodingException {
        // Returns false without saving anything if the file properties manager bean is absent.
        boolean result = false;
        IFilePropertiesManager mgr = (IFilePropertiesManager)BeanConfigUtil.getInstance().getBean(FILE_PROPERTY_MGR_BEAN);
        if (mgr != null) {
            Properties prop = updateUddiProperties(csCommunication);
            result = mgr.saveProperties(prop, isSync);
            // The UDDI set is saved first. If that save fails, the SNMP and other sets are not
            // attempted.
            if (!result) {
                return result;
            }
            prop = updateSnmpProperties(csCommunication);
            // If the SNMP save fails, the API key header set is not attempted.
            result = mgr.saveProperties(prop,isSync);
            if (!result) {
                return result;
            }
            prop = updateOtherProperties(csCommunication);
            // The API key header set is added, not saved, and isSync does not apply to it.
            result = mgr.addProperties(prop);
        }
        return result;
    }
    
    /**
     * Updates the custom API key header property
     * @param csCommunication - The CentraSiteCommunication information to store
     * @return the properties to add
     */
    private Properties updateOtherProperties(CentraSiteCommunication csCommunication){
        Properties prop = new Properties();
        String apiKeyHeader = csCommunication.getApiKeyHeader();
        // Written when the value is non-null, even if it is empty.
        checkAndAdd(prop, CUSTOM_HEADER_API_KEY,apiKeyHeader);
        // The running gateway's header changes only for a non-empty value.
        if (StringUtils.isNotEmpty(apiKeyHeader)) {
            //override the current custom API key header
            PolicyGateway.getInstance().setCustomApiKeyHeader(apiKeyHeader);
        }
        return prop;        
    }
    
    /**
     * Checks value is not null, and then adds its to the properties object
     * @param prop - The Properties object, to add to
     * @param key - The key to set
     * @param value - The value to set
     */
    private void checkAndAdd(Properties prop, String key, Object value) {
        // Null keys and null values add no entry.
        if(key != null && value != null) {
            // Every value must be a String. Any other type fails this cast.
            prop.setProperty(key, (String)value);
        }        
    }
    
    /**
     * Updates CentraSite UDDI Properties. Decodes the password
     * @param csCommunication - The CentraSiteCommunication information to store
     * @return the properties to save
     */
    private Properties updateUddiProperties(CentraSiteCommunication csCommunication) throws UnsupportedEncodingException {
        Properties prop = new Properties();
        checkAndAdd(prop, "pg.uddiClient.protocol", csCommunication.getProtocol());
        checkAndAdd(prop, "pg.uddiClient.hostName", csCommunication.getHostName());
        checkAndAdd(prop, "pg.uddiClient.uddiPort", csCommunication.getUddiPort());
        checkAndAdd(prop, "pg.policygateway.targetName", csCommunication.getTargetName());
        checkAndAdd(prop, "pg.uddiClient.userName", csCommunication.getCsUsername());
        // An invalid Base64 password decodes to null, so both password keys below are left out.
        String plainString = decode(csCommunication.getCsPassword());
        checkAndAdd(prop, "pg.uddiClient.password", plainString);
        // The same plaintext is also stored under the check-prefixed key.
        checkAndAdd(prop, "check.pg.uddiClient.password", plainString);
        checkAndAdd(prop, "pg.PgMenConfiguration.perfDataEnabled", csCommunication.isPerfEnabled());
        checkAndAdd(prop, "pg.PgMenConfiguration.reportInterval", csCommunication.getPublishInterval());
        // Each set carries its own form tag. UDDI and SNMP use different tags.
        checkAndAdd(prop,FORM_TAG, CS_UDDI_FORM_TAG);
        return prop;
    }
    
    /**
     * Decodes a Base64 encoded string
     * @param encodedString - the String to decode
     * @return Decoded String
     */
    private String decode(String encodedString) throws UnsupportedEncodingException {
        // Null input and invalid Base64 both return null. For example, "YWJj" decodes to "abc".
        if (encodedString != null) {
            if (Base64.isValidBase64Encoding(encodedString)) {
                return new String(Base64.decode(encodedString), "UTF-8");
            } else {
                return null;
            }
        }
        else {
            return null;
        }        
    }
    
    /**
     * Updates CentraSite SNMP Properties. Decodes the passwords
     * @param csCommunication - The CentraSiteCommunication information to store
     * @return the properties to save
     */
    private Properties updateSnmpProperties(CentraSiteCommunication csCommunication) throws UnsupportedEncodingException {
        Properties prop = new Properties();
        checkAndAdd(prop, "pg.cs.snmpTarget.sendTraps" , csCommunication.getSendTraps());
        checkAndAdd(prop, "pg.cs.snmpTarget.ipAddress" , csCommunication.getSnmpHostname());
        checkAndAdd(prop, "pg.cs.snmpTarget.port" , csCommunication.getSnmpPort());
        checkAndAdd(prop, "pg.cs.snmpTarget.transportProtocol", csCommunication.getSnmpTransportProtocol());
        checkAndAdd(prop, "pg.cs.snmpTarget.userName", csCommunication.getSnmpUserName());
        checkAndAdd(prop, "pg.cs.snmpTarget.useAuth", csCommunication.getSnmpUseAuthorization());
        String plainString = decode(csCommunication.getSnmpAuthorizationPassword());
        checkAndAdd(prop, "pg.cs.snmpTarget.authKey", plainString);
        // The changed key receives the same plaintext as the key itself, and likewise for each
        // SNMP password below.
        checkAndAdd(prop, "pg.cs.snmpTarget.authKey.changed", plainString);
        checkAndAdd(prop, "pg.cs.snmpTarget.authProtocol", csCommunication.getSnmpAuthorizationProtocol());
        checkAndAdd(prop, "pg.cs.snmpTarget.usePrivacy", csCommunication.getSnmpUsePrivacy());
        plainString = decode(csCommunication.getSnmpPrivacyPassword());
        checkAndAdd(prop, "pg.cs.snmpTarget.privKey", plainString);
        checkAndAdd(prop, "pg.cs.snmpTarget.privKey.changed", plainString);
        checkAndAdd(prop, "pg.cs.snmpTarget.privProtocol", csCommunication.getSnmpPrivacyProtocol());
        checkAndAdd(prop, "pg.PgMenConfiguration.publishLifeCycleEvents", csCommunication.isEnableLifeCycleEvents());
        checkAndAdd(prop, "pg.PgMenConfiguration.publishErrorEvents", csCommunication.isEnableErrorEvents());
        checkAndAdd(prop, "pg.PgMenConfiguration.publishPolicyViolationEvents", csCommunication.isEnablePVEvents());
        checkAndAdd(prop, "pg.snmp.customTarget.sendTraps", csCommunication.getThirdPartySendTraps());
        checkAndAdd(prop, "pg.snmp.customTarget", csCommunication.getThirdPartySnmpTargetType());
        checkAndAdd(prop, "pg.snmp.userTarget.ipAddress", csCommunication.getThirdPartyUserHostName());
        checkAndAdd(prop, "pg.snmp.userTarget.port", csCommunication.getThirdPartyUserPort());
        checkAndAdd(prop, "pg.snmp.userTarget.transportProtocol", csCommunication.getThirdPartyUserTransportProtocol());
        checkAndAdd(prop, "pg.snmp.userTarget.userName", csCommunication.getThirdPartyUserUsername());
        checkAndAdd(prop, "pg.snmp.userTarget.useAuth", csCommunication.getThirdPartyUserUseAuthorization());
        plainString = decode(csCommunication.getThirdPartyUserAuthorizationPassword());
        checkAndAdd(prop, "pg.snmp.userTarget.authKey", plainString);
        checkAndAdd(prop, "pg.snmp.userTarget.authKey.changed", plainString);
        checkAndAdd(prop, "pg.snmp.userTarget.authProtocol", csCommunication.getThirdPartyUserAuthorizationProtocol());
        checkAndAdd(prop, "pg.snmp.userTarget.usePrivacy", csCommunication.getThirdPartyUserUsePrivacy());
        plainString = decode(csCommunication.getThirdPartyUserPrivacyPassword());
        checkAndAdd(prop, "pg.snmp.userTarget.privKey", plainString);
        checkAndAdd(prop, "pg.snmp.userTarget.privKey.changed", plainString); 
        checkAndAdd(prop, "pg.snmp.userTarget.privProtocol", csCommunication.getThirdPartyUserPrivacyProtocol());
        checkAndAdd(prop, "pg.snmp.communityTarget.ipAddress", csCommunication.getThirdPartyCommunityHostName());
        checkAndAdd(prop, "pg.snmp.communityTarget.port", csCommunication.getThirdPartyCommunityPort());
        checkAndAdd(prop, "pg.snmp.communityTarget.transportProtocol", csCommunication.getThirdPartyCommunityTransportProtocol());
        checkAndAdd(prop, "pg.snmp.communityTarget.communityName", csCommunication.getThirdPartyCommunityCommunityname());
        // The SNMP set is tagged with its own form tag, distinct from the UDDI one.
        checkAndAdd(prop,FORM_TAG, CS_SNMP_FORM_TAG);
        return prop;       
    }
    
}
