package com.zallador.pg.pgmen.events.es;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.StringUtils;

/**
 * Implementation of the ES (Elastic Search) event publisher.  It holds the connection
 * settings used to post events to ES.
 * 
 */
public class ESClientAdapter implements ESPublisher {

    
    /**
     * Resources object supporting all logging needs
     */
    protected static final PGLoggingResources LOG_RES =
        new PGLoggingResources(ESClientAdapter.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);
    /**
     * Resource bundle name, taken from the PGLoggingResources.
     */
    @SuppressWarnings("unused")
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    /**
     * Resource class loader, taken from the PGLoggingResources.
     */
    @SuppressWarnings("unused")
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
    
    /*
     * Password
     */
    private String clearTextPassword = null;

    // User name credential for ES 
    protected String username = null;
    
    /**
     * The handle under which the ES password is kept in the Password Manager. Changing it orphans
     * any password stored before.
     */
    protected static final String PW_HANDLE = "pg.es.password";
    
    /**
     * An empty hostName makes ESEventSender.isActive return false, which turns publishing off.
     */
    protected String hostName = null;
    
    protected int port = 0;
    
    protected String protocol = null;

    boolean isPubErrorEvents = false;
    
    boolean isPubLifeCycleEvents = false;
    
    boolean isPubPolicyViolationEvents = false;
    
    boolean isPdEnabled = false;
    
    int reportInterval = 60;

    // *********************************
    /**
     * Returns the publisher's username
     */
    @Override
    public String getUsername() {
        return username;
    }


    /**
     * Sets the publisher's username
     */
    @Override
    public void setUsername(String username) {
        this.username = username;
    }


    /**
     * Gets the protocol for the ES. 
     */
    @Override
    public String getProtocol() {
        return protocol;
    }


    /**
     * Sets the protocol for the ES.
     */
    @Override
    public void setProtocol(String protocol) {
        this.protocol = protocol;
    }


    /**
     * Gets ES hostname
     */
    @Override
    public String getHostName() {
        return hostName;
    }


    /**
     * Sets ES hostname
     */
    @Override
    public void setHostName(String host) {
        hostName = host;
    }


    /**
     * Gets port for ES
     */
    @Override
    public int getPort() {
        return port;
    }


    /**
     * Sets port for ES
     */
    @Override
    public void setPort(int port) {
        this.port = port;
    }

    /**
     * Is Publishing of Error Events Enabled?
     */    
    @Override
    public Boolean isPubErrorEventsEnabled() {
        return isPubErrorEvents;
    }

    /**
     * Set Publishing of Error Events to enabled/dis-abled.
     */
    @Override
    public void setPubErrorEventsEnabled(boolean isEnabled) {
        isPubErrorEvents = isEnabled;
    }

    /**
     * Is Publishing of LifeCycle Events Enabled?
     */
    @Override
    public Boolean isPubLifecycleEventsEnabled() {
        return isPubLifeCycleEvents;
    }


    /**
     * Set Publishing of LifeCycle Events to enabled/dis-abled.
     */
    @Override
    public void setPubLifecycleEventsEnabled(boolean isEnabled) {
        isPubLifeCycleEvents = isEnabled;
    }


    /**
     * Is Publishing of PolicyViolation Events Enabled?
     */
    @Override
    public Boolean isPubPolicyViolationEventsEnabled() {
        return isPubPolicyViolationEvents;
    }


    /**
     * Set Publishing of PolicyViolation Events to enabled/dis-abled.
     */
    @Override
    public void setPubPolicyViolationEventsEnabled(boolean isEnabled) {
        isPubPolicyViolationEvents = isEnabled;
    }


    /**
     * Gets ES report interval
     */
    @Override
    public int getReportInterval() {
        return reportInterval;
    }


    /**
     * Sets ES report interval
     */
    @Override
    public void setReportInterval(int reportInterval) {
        this.reportInterval = reportInterval;
    }

    /**
     * Is Publishing of Policy Decision Events Enabled?
     */
    @Override
    public Boolean isPdEnabled() {
        return isPdEnabled;
    }

    /**
     * Sets ES Policy Decision flag.
     */
    @Override
    public void setPdEnabled(boolean isPdEnabled) {
        this.isPdEnabled = isPdEnabled;
    }
    

    /**
     * Init
     * @throws Exception
     */
    @Override
    public void onInit() throws Exception {
        
    }
    
    /**
     * Gets the password for ES. 
     */
    @Override
    public String getPassword() throws Exception {
        // The password is read lazily and cached. After clearInMemoryPassword, the next call reads
        // it from the Password Manager again.
        if ( CollectionUtils.eitherNullOrEmpty(clearTextPassword) ) {
            // The lookup might also fail, leaving the password null
            this.clearTextPassword = lookupPassword();
        }
        return clearTextPassword;
    }
    
    /**
     * Sets the password for the ES Manager.  
     */
    @Override
    public void setPassword(String clearTextPassword) {
        // The in-memory value is kept even if persisting it fails, because storePassword only logs
        // errors.
        this.clearTextPassword = clearTextPassword;
        storePassword(this.clearTextPassword);
    }
    
    /**
     * Retrieves the password that corresponds to ES from the Password Manager.
     * 
     * @return The password, or null if there is no Password Manager
     * @throws Exception - if there was an error reading the password.
     */
    static public String lookupPassword() throws Exception {
        String password = null;
        
        ConfigUtil beanHelper = ConfigUtil.getInstance();
        Object bean = beanHelper.getBean("passman");
        IPasswordManager passMan = (IPasswordManager) bean;
        
        if (null == passMan)
            LOG_RES.logger().debug("0205.1001");
        else
            password = passMan.retrievePassword(PW_HANDLE);

        return password;
    }

    
    /**
     * Store the password with the Password Manager using the ES password handle.
     * @param password - the password to store.
     */
    private void storePassword(String password) {
        
        // A missing "passman" bean ends in the same logged error, since the cast null fails at the
        // call below inside the try.
        IPasswordManager passMan = (IPasswordManager) ConfigUtil.getInstance().getBean("passman");
        try {
            passMan.storePassword(PW_HANDLE, password);
        } catch (Exception e) {
            LOG_RES.logger().error("0010.0218", PW_HANDLE);
        }
    }
    
    /**
     * Clears out the in memory password.
     */
    @Override
    public void clearInMemoryPassword() {
        clearTextPassword = null;        
    }
    

    
    /**
     * Test connection to ES.
     * @param inProtocol
     * @param inUserName
     * @param inHostName
     * @param inPort
     * @param inPassword
     * @throws Exception
     */
    @Override
    public void test(String inProtocol, String inUserName, String inHostName, int inPort, String inPassword) throws Exception {
        // Only whether a password was given is logged, never the password itself.
        Object [] params = {inProtocol, inHostName, inPort, inUserName, !StringUtils.isEmpty(inPassword)}; 
        LOG_RES.logger().info("0030.0427", params);
        GetMethod method = null;
        try {
            HttpClient client = new HttpClient();
            method = new GetMethod(inProtocol + "://" + inHostName + ":" + inPort);
            // Credentials are sent only when both user name and password are non-empty. Otherwise
            // the request goes out unauthenticated.
            if (!StringUtils.isEmpty(inUserName) && !StringUtils.isEmpty(inPassword)) {
                Credentials defaultcreds = new UsernamePasswordCredentials(inUserName, inPassword);
                client.getState().setCredentials(AuthScope.ANY, defaultcreds);
            }
            int statusCode = client.executeMethod(method);
            
            // Any status other than 200, including redirects, fails the test with the code as the
            // message, e.g. "401".
            if(statusCode != HttpStatus.SC_OK) {
                throw new RuntimeException(String.valueOf(statusCode));
            } else {
                LOG_RES.logger().info("0030.0428", params);
            }
        } finally {
            // Releases the connection on both success and failure.
            if(method != null)
                method.releaseConnection();
        }
    }
    
    /**
     * Initializing is no-op
     */
    @Override
    public void init() {
        // NO-OP
        
    }
    
    /**
     * Destroying containing bean is no-op
     */
    @Override
    public void destroy() {
        // NO-OP
        
    }

}
