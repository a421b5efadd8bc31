package com.zallador.pg.centrasitecommunication;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.IFilePropertiesManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.core.util.StringUtils;
import com.webmethods.sc.LocalizedMessage;

import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.Properties;

import org.apache.axiom.om.util.Base64;

/**
 * CSCommunicationManager class is used for managing reading and writing the CSCommunication
 * details from/to .properties file.
 * see {@link CentraSiteCommunication}
 *
 */
public class CSCommunicationManager {
    public static final String FORM_TAG = "form-tag";
    private static final String CS_UDDI_FORM_TAG = "centrasite-config-edit";
    private static final String CS_SNMP_FORM_TAG = "snmp-config-edit";  
    public static final String FILE_PROPERTY_MGR_BEAN = "filePropertiesManager";
    private static final String TRUE_STRING = "true";
    private static final String PERF_INTERVAL = "60";
    private static final String SNMP_USER_NAME = "sagSecurityName";
    private static final String SNMP_PROTOCOL = "tcp";
    private static final String SNMP_PORT = "8181";
    public static final String CSCOMM_PASSMAN_HANDLE = "pg.uddiClient.password"; 
    public static final String CUSTOM_HEADER_API_KEY = "pg.apikey.header";
    protected static final PGLoggingResources LOG_RES =
            new PGLoggingResources(CSCommunicationManager.class,PGLoggingResources.LoggingFacility.INTEGRATION);
    private IPasswordManager passMan;
    private static CSCommunicationManager _instance = new CSCommunicationManager(); 
    /**
     * Read once when the singleton is built, so update() keeps the cluster membership seen at that
     * time.
     */
    private boolean isCluster = CacheManager.isClusterMember();
    
    /**
     * Runs once, during static initialization of the eager singleton field; looks up the password
     * manager bean used for the CentraSite password.
     */
    private CSCommunicationManager()
    {
        this.passMan = (IPasswordManager)ConfigUtil.getInstance().getBean("passman");
    }

    /**
     * The field is initialized eagerly when the class loads, so this normally returns that
     * instance; the null check only builds one if the field was cleared.
     */
    public static CSCommunicationManager getInstance() { 
        if(_instance == null) { 
            _instance = new CSCommunicationManager(); 
       } 
       return _instance; 
    } 
    
    /**
     * loadCSCommunicationFromProperties method will return CentraSiteCommunication which contain 
     * existing CS communication details
     * 
     * @return CentraSiteCommunication 
     */
    public CentraSiteCommunication loadCSCommunicationFromProperties()
    {
        // If no properties manager bean is found, this returns an object whose fields are all
        // null.
        CentraSiteCommunication csCommunication = new CentraSiteCommunication();
        
        IFilePropertiesManager mgr =
                (IFilePropertiesManager) ConfigUtil.getInstance().getBean(FILE_PROPERTY_MGR_BEAN);  
        if (mgr != null)
        {
            Properties prop = mgr.getProperties();            
            csCommunication.setCsUsername(prop.getProperty("pg.uddiClient.userName"));
            csCommunication.setTargetName(prop.getProperty("pg.policygateway.targetName"));
            csCommunication.setHostName(prop.getProperty("pg.uddiClient.hostName"));
            csCommunication.setProtocol(prop.getProperty("pg.uddiClient.protocol"));
            csCommunication.setUddiPort(prop.getProperty("pg.uddiClient.uddiPort"));
            // The bean holds the password Base64-encoded; updateUddiProperties decodes it again. A
            // null from the password manager stays null.
            csCommunication.setCsPassword(encode(loadPasswordFromPassman()));
            csCommunication.setApiKeyHeader(prop.getProperty(CUSTOM_HEADER_API_KEY));
            
        } 
        return csCommunication;
    }
    
    /**
     * isPublishIntervalEmpty method will return true if publish interval value not present 
     * in the .properties file
     * 
     * @return boolean
     */
    private boolean isPublishIntervalEmpty()
    {
        // Both a missing key and an empty value count as empty, so only a non-blank interval
        // suppresses the default.
        boolean isPublishInterval = true;
        IFilePropertiesManager mgr =
                (IFilePropertiesManager) ConfigUtil.getInstance().getBean(FILE_PROPERTY_MGR_BEAN);  
        if (mgr != null)
        {
            Properties prop = mgr.getProperties();  
            String perfInterval = prop.getProperty("pg.PgMenConfiguration.reportInterval");
            if(perfInterval != null && !perfInterval.isEmpty())
            {
                isPublishInterval = false;
            }
        }
        
        return isPublishInterval;
    } 
    
    /**
     * encode method will encode the string value
     * 
     * @param plainString(String) - not encoded string
     * @return String
     */
    private static String encode (String plainString)
    {
        // Null input gives null output, so an absent password stays absent rather than becoming an
        // encoded empty string.
        String secureString = null;
        if ( plainString != null )
        {
            try
            {
                secureString = Base64.encode( plainString.getBytes( "UTF-8" ));
            }
            catch(UnsupportedEncodingException e)
            {
                // UTF-8 should be a supported encoding, let's just pass through.
            }
        }
        return secureString;
    }
    
    /**
     * loadPasswordFromPassman method will read password from password manager
     * 
     * @return String
     */
    private String loadPasswordFromPassman()
    {
        try
        {
            return passMan.retrievePassword(CSCOMM_PASSMAN_HANDLE);
        }
        catch(Exception e)
        {
            return null;
        }
    }
    
    /**
     * update method will update the CS communication details in .properties file and on successfully
     * updated then it will update in cache, if server is in cluster.
     * 
     * @param  csCommunication(CentraSiteCommunication) - CSCommunication object
     * 
     *  @return boolean
     */
    public boolean update(CentraSiteCommunication csCommunication)
    {
        boolean isSuccess = false;
        
        // The cache is only touched after the properties were saved, so cluster members never get
        // details the file rejected.
        isSuccess = updateProperties(csCommunication);
        if (isCluster && isSuccess)
        {
            updateCache(csCommunication);
        }
        return isSuccess;
    }
    
    /**
     * updateCache method will update the CS communication details in the cluster cache.
     * 
     *  */
    private void updateCache(CentraSiteCommunication csCommunication) 
    {
        CacheManager.inst().getCSCommunicationCache().add(csCommunication);
    }
    
    /**
     * updateProperties method will update the CS communication details in .properties file.
     * After that it will set the apiKeyHeader on the PolicyGateway
     * 
     * @param  csCommunication(CentraSiteCommunication) - CSCommunication object
     * 
     *  @return boolean
     */
    public boolean updateProperties(CentraSiteCommunication csCommunication)
    {
        boolean result = false;
        
        IFilePropertiesManager mgr =
                (IFilePropertiesManager) ConfigUtil.getInstance().getBean(FILE_PROPERTY_MGR_BEAN);  
        if (mgr != null)  
        {
            // The UDDI set is saved first, then the SNMP set; if either fails, nothing else is
            // written and false is returned.
            Properties prop = updateUddiProperties(csCommunication);
            result =  mgr.saveProperties(prop);
            if(!result)
            {
                return result;
            }
            
            prop = updateSnmpProperties(csCommunication);
            result =  mgr.saveProperties(prop);
            if(!result)
            {
                return result;
            }
            
            prop = updateOtherProperties(csCommunication);
            result =  mgr.addProperties(prop);
        }
        return result;
    }
    
    /**
     * updateOtherProperties method will build the properties with apiKeyHeader and also it will
     * set the custom apiKeyHeader on the PolicyGateway.
     * 
     * @param  csCommunication(CentraSiteCommunication) - CSCommunication object
     * @return Properties - properties with the custom api key header
     */
    private Properties updateOtherProperties(CentraSiteCommunication csCommunication)
    {
        Properties properties = new Properties();
        String apiKeyHeader = csCommunication.getApiKeyHeader(); 
        
        // An empty header string is still stored here, because checkAndAdd only filters null.
        checkAndAdd(properties, CUSTOM_HEADER_API_KEY, apiKeyHeader);
        
        // The running gateway only picks up a non-empty header; an empty one leaves the current
        // header in place.
        if(StringUtils.isNotEmpty(apiKeyHeader))
        {
            PolicyGateway.getInstance().setCustomApiKeyHeader(apiKeyHeader);
        }
        
        return properties;
    }
    
    /**
     * Properties is a Hashtable and rejects null keys and values, so absent bean fields are
     * skipped instead of stored.
     */
    private void checkAndAdd(Properties prop,String key, Object value)
    {
        if (key != null && value != null)
          {
            prop.put(key, value);
          }
    }
    
    /**
     * updateUddiProperties method will get the CS communication details from bean, convert into 
     * CS communication properties and return as properties.
     * 
     * @param  csCommunication(CentraSiteCommunication) - CSCommunication object
     * @return Properties - UDDI properties
     */
    private Properties updateUddiProperties(CentraSiteCommunication csCommunication)
    {
        Properties prop = new Properties();
        
        checkAndAdd(prop, "pg.uddiClient.protocol", csCommunication.getProtocol());
        checkAndAdd(prop, "pg.uddiClient.hostName", csCommunication.getHostName());
        checkAndAdd(prop, "pg.uddiClient.userName", csCommunication.getCsUsername());
        checkAndAdd(prop, "pg.uddiClient.uddiPort", csCommunication.getUddiPort());
        checkAndAdd(prop, "pg.policygateway.targetName", csCommunication.getTargetName());

        String secureString = csCommunication.getCsPassword();
        String plainString = null;
        
        // A null password skips decoding; the password key is then not written, and the changed
        // flag becomes false.
        if ( secureString != null )
        {
            // Input that is not valid Base64 is logged under message key 0010.0851 and aborts the
            // whole update before anything is saved.
            if ( !Base64.isValidBase64Encoding( secureString ))
            {
                LOG_RES.logger().error("0010.0851");  
                LocalizedMessage msg = LOG_RES.newMessage("0010.0851");
                throw new IllegalArgumentException( msg.getMessage() );
            }
            plainString = new String( Base64.decode( secureString ), Charset.forName( "UTF-8" ));
        }
        
        boolean isPasswordPresent = plainString != null && !plainString.isEmpty();
        
        checkAndAdd(prop, CSCOMM_PASSMAN_HANDLE, plainString);
        // Stored as a Boolean object, not a String; true only for a non-empty decoded password.
        checkAndAdd(prop, "pg.uddiClient.password.changed", isPasswordPresent);
        // Performance data is always switched on when the CentraSite details are saved.
        checkAndAdd(prop, "pg.PgMenConfiguration.perfDataEnabled", TRUE_STRING);
        
        //Set the default report interval only when none is configured yet
        if(isPublishIntervalEmpty())
        {
            // Only fills in 60 when no interval is configured, so a value the user set is kept.
            checkAndAdd(prop,"pg.PgMenConfiguration.reportInterval", PERF_INTERVAL);
        }
        // Each saved set carries its own form tag value; the SNMP set uses a different one.
        checkAndAdd(prop,FORM_TAG, CS_UDDI_FORM_TAG);
        
        return prop;
    }
    
    /**
     * updateSnmpProperties method will get the existing SNMP communication details from bean and 
     * from CS communication bean convert into 
     * SNMP communication properties and return as properties.
     * 
     * @param  csCommunication(CentraSiteCommunication) - CSCommunication object
     * @return Properties - SNMP properties
     */
    private Properties updateSnmpProperties(CentraSiteCommunication csCommunication)
    {
        IFilePropertiesManager mgr =
                (IFilePropertiesManager) ConfigUtil.getInstance().getBean(FILE_PROPERTY_MGR_BEAN);
        Properties prop = new Properties();
        
        if (mgr != null)  
        {
            Properties propFile = mgr.getProperties();
            
            // Values already in the file win; defaults apply only to missing keys. The SNMP target
            // host falls back to the UDDI host name.
            checkAndAdd(prop, "pg.cs.snmpTarget.ipAddress", 
                     propFile.getProperty("pg.cs.snmpTarget.ipAddress", csCommunication.getHostName()));
            
            checkAndAdd(prop, "pg.cs.snmpTarget.port", 
                    propFile.getProperty("pg.cs.snmpTarget.port", SNMP_PORT));
            
            checkAndAdd(prop, "pg.cs.snmpTarget.transportProtocol", 
                    propFile.getProperty("pg.cs.snmpTarget.transportProtocol",SNMP_PROTOCOL));
            
            checkAndAdd(prop, "pg.cs.snmpTarget.userName", 
                    propFile.getProperty("pg.cs.snmpTarget.userName",SNMP_USER_NAME));
            
            checkAndAdd(prop, "pg.cs.snmpTarget.sendTraps", 
                    propFile.getProperty("pg.cs.snmpTarget.sendTraps",TRUE_STRING));
            
            checkAndAdd(prop, "pg.PgMenConfiguration.publishLifeCycleEvents", 
                    propFile.getProperty("pg.PgMenConfiguration.publishLifeCycleEvents",TRUE_STRING));
            
            checkAndAdd(prop, "pg.PgMenConfiguration.publishErrorEvents", 
                    propFile.getProperty("pg.PgMenConfiguration.publishErrorEvents",TRUE_STRING));
            
            checkAndAdd(prop, "pg.PgMenConfiguration.publishPolicyViolationEvents", 
                    propFile.getProperty("pg.PgMenConfiguration.publishPolicyViolationEvents",TRUE_STRING));
            
            checkAndAdd(prop,FORM_TAG, CS_SNMP_FORM_TAG);
        }
        return prop;
    }
}
