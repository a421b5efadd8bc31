/*
 * Holds the API Portal publishing settings in plain fields and keeps the configured portal
 * instances in a map keyed by each instance's ID. The getters and setters read and write those
 * fields directly, with no checks. test builds a ping URL from an instance's base URL and sends
 * one GET, adding credentials only when both are set. Any status other than 200 counts as a
 * failure, and the connection is released in every case.
 */
package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.logging.PGLoggingResources;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.httpclient.Credentials;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.StringUtils;

/**
* Client Adapter holding the API Portal publishing settings and
* the configured API Portal instances.
*/
public class APIPortalClientAdapter 
    implements APIPortalPublisher
{
    protected final static PGLoggingResources LOG_RES = 
            new PGLoggingResources(APIPortalClientAdapter.class, PGLoggingResources.LoggingFacility.CORE);
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
    /**
     * Appended to the instance's base URL exactly as written, so a base URL that ends in a slash
     * produces a doubled slash before apirepository.
     */
    private static final String PING_COMPONENT = "/apirepository/ping";
    /**
     * All four flags start false: only isPdEnabled has an initializer, and the other boolean
     * fields take the Java default of false.
     */
    private boolean isPubErrorEvents, isPubLifeCycleEvents, isPubPolicyViolationEvents, isPdEnabled = false;
    private int reportInterval = 60;
    private Map<String,APIPortalInstance> apiportalInstances = new HashMap<String, APIPortalInstance>();
    
    @Override
    public Boolean isPubErrorEventsEnabled() {
        return isPubErrorEvents;
    }
    @Override
    public void setPubErrorEventsEnabled (boolean isEnabled) {
        this.isPubErrorEvents = isEnabled;
    }
    
    @Override
    public Boolean isPubLifecycleEventsEnabled() {
        return isPubLifeCycleEvents;
    }
    @Override
    public void setPubLifecycleEventsEnabled (boolean isEnabled) {
        this.isPubLifeCycleEvents = isEnabled;
    }
    
    @Override
    public Boolean isPubPolicyViolationEventsEnabled() {
        return isPubPolicyViolationEvents;
    }
    
    @Override
    public void setPubPolicyViolationEventsEnabled(boolean isEnabled) {
        this.isPubPolicyViolationEvents = isEnabled;
    }
    
    @Override
    public int getReportInterval() {
        return this.reportInterval;
    }
    @Override
    public void setReportInterval(int reportInterval) {
        this.reportInterval = reportInterval;
    }
    
    @Override
    public Boolean isPdEnabled() {
        return isPdEnabled;
    }
    @Override
    public void setPdEnabled(boolean newFlagValue) {
        this.isPdEnabled = newFlagValue;
    }
    
    @Override
    public void init () {
    }
    
    
    @Override
    public void destroy () {        
    }
    
    
    @Override
    public Collection<APIPortalInstance> getAPIPortalInstances() {
        // Returns the map's live values view, so later adds and removes show through it, and
        // removing an element from the view also removes it from the map.
        return apiportalInstances.values();
    }
    
    @Override
    public void addAPIPortalInstance(APIPortalInstance instance) {
        // Because the map is keyed by ID, adding an instance whose ID is already present replaces
        // the earlier instance.
        apiportalInstances.put(instance.getID(), instance);
    }
    
    @Override
    public APIPortalInstance removeAPIPortalInstance(String ID) {
        return apiportalInstances.remove(ID);
    }
    
    /**
     * Test connection to a target API Portal instance
     *
     * @param instance
     * @throws Exception
     */
    @Override
    public void test(APIPortalInstance instance) throws Exception {
        String endpointUrl = instance.getUrl() + PING_COMPONENT;
        
        // Logs the URL, the user name and only a boolean for whether a password is set, so the
        // password itself is never written to the log.
        LOG_RES.logger().info("0010.0429",
                new Object[] { endpointUrl, instance.getUserName(), !StringUtils.isEmpty(instance.getPassword()) });
        
        GetMethod method = null;
        try {
            HttpClient client = new HttpClient();
            method = new GetMethod(instance.getUrl() + PING_COMPONENT);
            
            // Credentials are set only when both the user name and the password are non-empty.
            // With AuthScope.ANY they apply to any host and realm that challenges.
            if (!StringUtils.isEmpty(instance.getUserName()) && !StringUtils.isEmpty(instance.getPassword())) {
                Credentials defaultcreds = new UsernamePasswordCredentials(instance.getUserName(), instance.getPassword());
                client.getState().setCredentials(AuthScope.ANY, defaultcreds);
            }
            
            int statusCode = client.executeMethod(method);
            // Any other status fails the test with a RuntimeException whose message is just the
            // code; for example, 401 becomes "401".
            if (statusCode != HttpStatus.SC_OK) {
                // unexpected response
                throw new RuntimeException(String.valueOf(statusCode));
            }
            
            // test successful connection
            LOG_RES.logger().info("0010.0430", new Object[] { instance.getUrl() });
        } finally {
            // The null check covers a GetMethod constructor that throws, for example on a
            // malformed URL, before method is assigned.
            if (method != null) {
                method.releaseConnection();
            }
        }
    }


}
