package com.zallador.pg.integration.deployment.cluster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zallador.pg.cluster.ClusterManagerMock;
import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.integration.deployment.BaseDeploymentSupport;
import com.zallador.pg.integration.deployment.MockRegisteredConsumerNamesManager;
import com.zallador.pg.integration.deployment.apiKeys.MockApiKeyStore;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeyUndeployResponse;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysDeployInput;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysDeployResponse;
import com.zallador.pg.integration.deployment.model.apiKeys.ApiKeysUndeployInput;
import com.zallador.pg.pgmen.cache.ApiKeysCache;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.logging.log4j.DefaultG8dEventLayout;

import java.io.File;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.Set;

import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterScheme;
import net.sf.ehcache.cluster.ClusterSchemeNotAvailableException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;

/**
 * Helper class for API Key deployment testing
 */
public class ApiKeyDeploymentSupport extends BaseDeploymentSupport {
    /**
     * Shared by both getGregorianCalender overloads; it is assigned once in the static initializer
     * below and only read afterwards.
     */
    private static DatatypeFactory df = null;

    /**
     * Helper to allow testing in cluster mode.
     */
    protected static BaseClusterDeploymentHelper clusterHeplher;

    protected static final String TEST_API_KEY1_UDDI_KEY = "uddi:ae1bec2b-e3a5-11e2-9d48-a5d6853b3439";
    protected static final String TEST_API_KEY1_API_KEY = "abracababra";
    protected static final String TEST_SERVICE_NAME = "apiKeyService";
    protected static final String TEST_API_KEY2_UDDI_KEY = "uddi:207ff1cc-25c5-544c-415c-5d98ea91060c";
    protected static final String TEST_API_KEY2_API_KEY = "phenmonoutromicroscopicsilicovolcanonisosis";

   /**
    * Initialize the test class, including setting up datatype support and test configuration.
    */
    static {
        // Runs at class load, so every test starts with the single-node apiKeys configuration.
        // Cluster tests switch to the other configuration by calling initClusterConfig themselves.
        initTestConfig(); // init for single node tests;
        clusterHeplher = new BaseClusterDeploymentHelper();

        try {
            df = DatatypeFactory.newInstance();
        }
        catch (DatatypeConfigurationException dce) {
            // A static initializer cannot throw a checked exception, so it is wrapped. If this
            // fails, the class cannot be loaded and no test in it runs.
            throw new IllegalStateException("Exception while obtaining DatatypeFactory instance", dce);
        }
    }

    protected static void initTestConfig() {
        setupLogging(Level.INFO);

        // This is a classpath resource path. If the resource is missing, getResource returns null
        // and getPath throws a NullPointerException.
        String synHome = "/resources/conf/integrationTest/apiKeys";
        File synDir = new File(ApiKeyDeploymentSupport.class.getResource(synHome).getPath());
        // Both system properties are set before cutil.init() is called below.
        System.setProperty("synapse.home", synDir.getAbsolutePath());

        String cfgFile = "pg-config-deploy-apiKeys.xml";
        System.setProperty("pg.spring.config.file", cfgFile);

        // Init ConfigUtil state before this test begins
        ConfigUtil cutil = ConfigUtil.getInstance();
        cutil.init();
    }

    /**
     * Initialize the test class, including setting up for cluster testing.
     */
    protected static void initClusterConfig() {
        // Unlike initTestConfig, this only changes the root level and attaches no appender. The
        // appender added during class loading therefore stays the only one added here.
        Logger.getRootLogger().setLevel(Level.INFO);
        String synHome = "/resources/conf/integrationTest/apiKeys";
        // The absolute resource path is resolved the same way whichever class is used to look it
        // up.
        File synDir = new File(BaseClusteredDeploymentSupport.class.getResource(synHome).getPath());
        System.setProperty("synapse.home", synDir.getAbsolutePath());

        // Same synapse.home as the single-node setup; only the Spring config file differs.
        String cfgFile = "pg-cluster-deploy-apiKeys.xml";
        System.setProperty("pg.spring.config.file", cfgFile);

        // Init ConfigUtil state before this test begins
        ConfigUtil cutil = ConfigUtil.getInstance();
        cutil.init();
    }

    /**
     * Enable/disable  "clustered" mode.
     * @param inFlag - true  == enable clustered mode, false - disabled clustered mode.
     */
    protected static void setClusteredFlag(boolean inFlag) {
        ConfigUtil cUtil = ConfigUtil.getInstance();
        // Fails the test with a message instead of a ClassCastException when the bean is not the
        // mock. This is the static counterpart of getClusterMgrMock.
        Clusterable clusterMgr = (Clusterable) cUtil.getBean("clusterManager");
        assertNotNull("Expected non-null cluster manager reference", clusterMgr);
        assertTrue("Unexpected cluster manager data type", clusterMgr instanceof ClusterManagerMock);
        ClusterManagerMock mock = (ClusterManagerMock) clusterMgr;
        mock.setClustered(inFlag);
    }

    //#################################################
    //#  API KEY Helper Classes
    //#################################################

    /**
     * Create input parameters with API key UDDI key, apiKey and expiration date as inputs.
     * @param uddiKey - apiKey UDDI key
     * @param apiKey - apiKey
     * @param expirationDate - Expiration date
     * @param service - Service name
     * @return - Input parameters for apiKey deployment
     */
    protected ApiKeysDeployInput createApiKeyDeploymentInput(String uddiKey, String apiKey,XMLGregorianCalendar expirationDate,String service) {
        ApiKeysDeployInput returnRequest =  new ApiKeysDeployInput();
        returnRequest.setKey(uddiKey);
        returnRequest.setApiKey(apiKey);
        returnRequest.setExpirationDate(expirationDate);
        returnRequest.setServiceName(service);
        return returnRequest;
    }

    /**
     * Create input parameter with API key UDDI key as an input.
     *
     * @param uddiKey -  apiKey UDDI key
     * @return - Input parameters for apiKey undeployment
     */
    protected ApiKeysUndeployInput createApiKeyUndeploymentInput(String uddiKey) {
        ApiKeysUndeployInput undeployInput = new ApiKeysUndeployInput();
        undeployInput.setKey(uddiKey);
        return undeployInput;
    }

    //#################################################
    //#  API KEY Deployment Helpers
    //#################################################

    /**
     * Check the values in a response to an apiKey deployment request.
     *
     * @param inResponse - Response to verify
     * @param inExpectedApiKey -  apiKey UDDI Key expected
     * @param inExpectedSuccess - Indicates whether deployment should have succeeded
     */
    protected void checkResponse(ApiKeysDeployResponse inResponse, String inExpectedApiKey, boolean inExpectedSuccess) {
        assertNotNull(inResponse);

        // Check the UDDI Key and status
        String actualApiKey = inResponse.getKey();
        // A null expectation checks only that some key came back, not its value.
        if (inExpectedApiKey == null) {
            assertNotNull("Unexpected uddi key in Deployment response", actualApiKey);
        }
        else {
            // With a non-null expectation, checkString requires an exact match.
            checkString(inExpectedApiKey, actualApiKey, "");
        }

        // Comparing booleans lets a test assert that deployment is expected to fail.
        boolean responseSucceed = interpretStatusCode(inResponse.getStatusCode());
        assertEquals("Unexpected deployment status" + inResponse.getStatusCode(), inExpectedSuccess, responseSucceed);
    }
    
    //#################################################
    //#  API KEY Undeployment Helpers
    //#################################################

    /**
     * Check the values in a response to an apiKey undeployment request.
     *
     * @param responseFromUndeployment - Response to verify
     * @param inExpectedKey -  apiKey UDDI Key expected
     * @param inExpectedSuccess - Indicates whether undeployment should have succeeded
     */
    protected void checkUndeployResponse(ApiKeyUndeployResponse responseFromUndeployment, String inExpectedKey, boolean inExpectedSuccess) {

        // Check the uddi key, statuscode.
        String actualApiKey = responseFromUndeployment.getKey();
        // A null expectation checks only that some key came back, not its value.
        if (inExpectedKey == null) {
            assertNotNull("Unexpected uddi key in undeployment response", actualApiKey);
        }
        else {
            checkString(inExpectedKey, actualApiKey, "");
        }
        boolean responseSucceed = interpretStatusCode(responseFromUndeployment.getStatusCode());
        assertEquals("Unexpected undeployment status" + responseFromUndeployment.getStatusCode(), inExpectedSuccess, responseSucceed);
    }


    //#################################################
    //#  API KEY MANAGER HELPERS
    //#################################################

    /**
     * Verifies that a list of Api keys is in the Consumer manager.
     *
     * @param inTargetCount - Number of apiKeys expected
     * @param inKeys - List of apiKeys that is expected to be present
     */
    protected void checkApiKeys( int inTargetCount, String... inKeys) {
        // The count is checked against the listed keys first, so a mismatch between the two
        // arguments fails before the store is read.
        assertEquals("Unexpected number of Api keys", inTargetCount, inKeys.length);
        MockApiKeyStore mgr = getApiKeyManager();
        Collection<String> keys = mgr.getAllSecureKeys();
        assertNotNull("Non -null Api keys list expected", keys);
        // Equal size plus containment of each listed key means an exact match, but only when the
        // listed keys are distinct.
        assertEquals("Unexpected number of Api keys", inTargetCount, keys.size());
        for (int ndx = 0; ndx < inTargetCount; ndx++) {
            String nextKey = inKeys[ndx];
            assertNotNull("Expected non null apikey", nextKey);
            boolean found = keys.contains(nextKey);
            assertTrue("Bad Consumer key", found);
        }
    }

    /**
     * Verifies that a list of Api keys is in the RCN list of the given service.
     *
     * @param inTargetCount - Number of apiKeys expected
     * @param serviceName - Service whose RCN list is checked
     * @param inKeys - List of apiKeys that is expected to be present
     */
    protected void checkApiKeysInRcnList(int inTargetCount, String serviceName, String... inKeys) {
        assertEquals("Unexpected number of Api keys", inTargetCount, inKeys.length);
        Collection<String> allapiKeys = getRcnForService(serviceName);
        // With a zero count the RCN list is not examined. An unknown service (null list) and a
        // non-empty list both pass.
        if(inTargetCount != 0) {
            assertNotNull("Non -null Api keys list expected ", allapiKeys);
            assertEquals("Unexpected number of Api keys", allapiKeys.size(),inTargetCount);
            for (int ndx = 0; ndx < inTargetCount; ndx++) {
                String nextKey = inKeys[ndx];
                assertNotNull("Expected non null apikey", nextKey);
                boolean found = allapiKeys.contains(nextKey);
                assertTrue("Bad Consumer key", found);
            }
        }
    }


    /**
     * Verifies that a right apiKey is returned by passman
     *
     * @param uddiKey - key for which apiKey to be found
     * @param apiKey - expected apiKey
     * @throws Exception 
     */
    protected void checkPassMan(String uddiKey, String apiKey) throws Exception {
        IPasswordManager passMan = (IPasswordManager) ConfigUtil.getInstance().getBean("passman");
        assertNotNull(passMan);
        String apiKeyFromPassMan = passMan.retrievePassword(uddiKey);
        assertNotNull("Not null apiKey expected from passman!!",apiKeyFromPassMan);
        assertEquals("Unexpected apiKey from passman",apiKeyFromPassMan,apiKey);
    }


    /**
     * Directly stores a uddikey and the corresponding apiKey into passman, 
     * Not via PGMEN invocation. For this methods passman expected to be an in-memory password store of mock type.
     *
     * @param uddiKey - key for which apiKey to be added into passman
     * @param apiKey - corresponding apiKey
     * @throws Exception 
     */
    protected void forcefulInsertToPassman(String uddiKey, String apiKey) throws Exception {
        // Only the password manager is changed. The cache, consumer store and RCN list are left as
        // they are.
        IPasswordManager passMan = (IPasswordManager) ConfigUtil.getInstance().getBean("passman");
        assertNotNull(passMan);
        passMan.storePassword(uddiKey, apiKey);
    }

    /**
     * To do forced full clean-up of password manager. Again works well for In-memory passman.
     *
     * @param uddiKey - for the password to be fully deleted
     * @throws Exception 
     */
    protected void forceFullDeleteFromPassman(String uddiKey) throws Exception {
        IPasswordManager passMan = (IPasswordManager) ConfigUtil.getInstance().getBean("passman");
        assertNotNull(passMan);
        // Like the insert above, this touches the password manager alone.
        passMan.removePassword(uddiKey);
    }


    /**
     * Verifies the number and values of the names in the Api keys cache.
     * @param inTargetCount - Expected number of Api keys
     * @param inApiKeyKeys -  Expected apiKeys present in the cache
     */
    protected void checkApiKeysCache(int inTargetCount, String... inApiKeyKeys) {
        // The same count-then-contents pattern as checkApiKeys. The match is exact only for
        // distinct keys.
        assertEquals("Bad length ", inTargetCount, inApiKeyKeys.length);
        ApiKeysCache cache = getCacheManager().getApiKeysCache();
        assertNotNull("Null cache obtained ", cache);
        Collection<String> entries = cache.getAllApiKeysFromCache();
        assertNotNull("Null Entries in Api Keys cache!!", entries);
        assertEquals("Unexpected number of entries in the ApiKeys cache", inTargetCount, entries.size());

        for (int ndx = 0; ndx < inTargetCount; ndx++) {
            String nextName = inApiKeyKeys[ndx];
            assertNotNull("Null Key obtained from cache", nextName);
            boolean found = entries.contains(nextName);
            assertTrue("Unexpected virtual service name", found);
        }
    }
    
    private static void setupLogging(Level inLevel) {
        Logger rootLogger = Logger.getRootLogger();
        ConsoleAppender ca = new ConsoleAppender();
        ca.setTarget("System.err");
        ca.setLayout(new DefaultG8dEventLayout(Locale.US));
        ca.setName("LocalConsole");
        // Called after target and layout are set, so the appender uses them when it activates.
        ca.activateOptions();
        rootLogger.addAppender(ca);
        Logger.getRootLogger().addAppender(ca);

        rootLogger.setLevel(inLevel);
    }
    
    /**
     * Returns the active MOCKApiKey store
     *
     * @return MockApiKeyStore
     */
    protected MockApiKeyStore getApiKeyManager() {
        // Both the Spring bean and the ConsumerManager singleton must be mocks. This covers code
        // using either route, but it does not check that they are the same instance. The bean is
        // what gets returned.
        ConfigUtil cUtil = ConfigUtil.getInstance();
        ConsumerManager cMgr = (ConsumerManager) cUtil.getBean("consumerManager");
        assertNotNull("Expected non-null consumer manager", cMgr);
        assertTrue("Unexpected consumer manager data type", cMgr instanceof MockApiKeyStore);

        ConsumerManager cMgrsMgr = ConsumerManager.getInstance();
        assertNotNull("Expected non-null consumer manager", cMgrsMgr);
        assertTrue("Unexpected consumer manager data type", cMgrsMgr instanceof MockApiKeyStore);

        return (MockApiKeyStore) cMgr;
    }
   
    /**
     * Returns the apiKeys RCN for a given service from MockRegisteredConsumerNamesManager RCN manager
     *
     * @param serviceName - Service name for which RCN list to be returned
     * @return Collection of apiKeys
     */
    private Collection<String> getRcnForService(String serviceName) {
        RegisteredConsumerNamesManager rcnMgr = (RegisteredConsumerNamesManager) ConfigUtil.getInstance().getBean("registeredNamesManager");
        RegisteredConsumerNames rcnInst = rcnMgr.lookupRegisteredNames(serviceName);
        // Null when the service has no RCN entry; checkApiKeysInRcnList relies on this for
        // zero-count checks.
        if (rcnInst != null)
            return rcnInst.getApiKeys();
        else
            return null;
    }
    
    /**
     * Empties the Consumer store.
     */
    protected synchronized void emptyStore() {
        MockApiKeyStore cMgr = getApiKeyManager();
        cMgr.removeAllApiKeys();
    }

    /**
     * Empties the RCN list of the active MockRegisteredConsumerManager RCN manager
     */
    protected void emptyRcnList() {
        // Throws a ClassCastException if the configured bean is not the mock.
        MockRegisteredConsumerNamesManager rcnMgr = (MockRegisteredConsumerNamesManager) ConfigUtil.getInstance().getBean("registeredNamesManager");
        rcnMgr.removeAllRegisteredConsumerNames();
    }

    /**
     * Clears the Consumers cached in the ApiKeysCache.
     */
    protected void emptyApiKeysCache() {
        ApiKeysCache cache = getCacheManager().getApiKeysCache();
        assertNotNull("Ecpected Non-null api keys caceh", cache);
        // Removes every key the cache reports, then confirms through listEntries that nothing is
        // left.
        Collection<String> entries = cache.getAllApiKeysFromCache();
        for (String nextConsumer : entries) {
            cache.remove(nextConsumer);
        }

        Set<Consumer> conEntries = cache.listEntries();
        assertNotNull("Expected non-null entries", conEntries);
        assertEquals("Expected 0 entries", 0, conEntries.size());
    }
    
    @Override
    protected void checkString(String inExpectedValue, String inActualValue, String inErrorString) {
        // Here null means the actual value must also be null. checkResponse handles a null
        // expectation before it gets here, where null means any non-null key.
        if (inExpectedValue == null) {
            assertNull(inErrorString, inActualValue);
        }
        else {
            assertEquals(inErrorString, inExpectedValue, inActualValue);
        }
    }
    

    /**
     * Returns the cache entity added while deployment of the API and gets it for comparison
     * with the actually deployed entity.
     *
     * @param apiKey - Api key to lookup cache
     * @return Cache Consumer object
     */
    protected Consumer getConsumerFromCache(String apiKey) {
        ApiKeysCache cache = getCacheManager().getApiKeysCache();
        Consumer cacheInstance = cache.lookup(apiKey);
        return cacheInstance;
    }

    protected XMLGregorianCalendar getGregorianCalender() {
        // Current time in the default time zone. The resulting XMLGregorianCalendar carries that
        // zone's offset and milliseconds.
        Date date = new Date();
        GregorianCalendar gc = new GregorianCalendar();
        gc.setTimeInMillis(date.getTime());
        return df.newXMLGregorianCalendar(gc);
    }

    protected static XMLGregorianCalendar getGregorianCalender(int year, int month, int date) {
        // The month is zero-based as in GregorianCalendar: 0 is January and 11 is December. The
        // time is midnight local.
        GregorianCalendar gc = new GregorianCalendar(year,month,date);
        return df.newXMLGregorianCalendar(gc);
    }
    
    /**
     * Loads all api keys into the Api keys cache through the cluster helper.
     */
    protected void loadAllApiKeysIntoCache() {
        clusterHeplher.loadApiKeysIntoCache();
    }
    /**
     * Utility method to create apiKey consumer structure.
     * Creates API Key consumer instance (intended to store the same in
     * both Cache and key store).
     * 
     * @param uddiKey
     * @param apiKey
     * @param exp
     * @return consumer instance.
     */
    
    protected Consumer createConsumer(String uddiKey, String apiKey, XMLGregorianCalendar exp){
        Consumer returnConsumer = new Consumer();
        returnConsumer.setType("apiKey");
        // A null apiKey leaves the consumer with only a UDDI key and type.
        if(apiKey!=null){
            returnConsumer.setApiKey(new WmSecureString(apiKey));
        }
        
        returnConsumer.setExpirationDate(exp);
        returnConsumer.setKey(uddiKey);
        return returnConsumer;
    }
    
    /**
     * Add given consumers into api keys cache.
     * @param apiKeys apiKey consumers to be added into cache
     * 
     */
    
    protected void addToCache(Consumer ...apiKeys) {
        ApiKeysCache cache = getCacheManager().getApiKeysCache();
        Assert.assertNotNull("The Api keys cache is null", cache);
        
        // The cache is checked for null before any add; empty varargs add nothing.
        for(Consumer a:apiKeys) {
            cache.add(a);
        }
    }
    
    /**
     * Returns the active test cluster manager mock.
     *
     * @return ClusterManagerMock
     */
    protected ClusterManagerMock getClusterMgrMock() {
        ConfigUtil cUtil = ConfigUtil.getInstance();
        Clusterable clusterMgr = (Clusterable) cUtil.getBean("clusterManager");
        assertNotNull("Expected non-null cluster manager reference", clusterMgr);
        assertTrue("Unexpected cluster manager data type", clusterMgr instanceof ClusterManagerMock);
        return (ClusterManagerMock) clusterMgr;
    }

    /**
     * Verifies that there are not more cluster members than expected.  In this case, there should be only
     * one cluster member, the test JVM.
     */
    protected void checkForUnwantedClusterMembers() {
        ClusterManagerMock mock = getClusterMgrMock();
        assertNotNull("Expected non-null cluster manager reference", mock);
        CacheCluster cl = null;
        try {
            // Terracotta is tried first. When that scheme is unavailable or returns null, the NONE
            // scheme is used.
            cl = mock.getDefaultCacheManager().getCluster(ClusterScheme.TERRACOTTA);
        }
        catch (ClusterSchemeNotAvailableException csnae) {
            // Allow this for non-TC cluster tests
            cl = null;
        }

        if (cl == null) {
            cl = mock.getDefaultCacheManager().getCluster(ClusterScheme.NONE);
        }
        assertNotNull("Expected non-null cluster reference", cl);
        Collection<ClusterNode> nodes = cl.getNodes();
        assertNotNull("Non null nodes expected", nodes);
        // At most one node, the test JVM, so zero nodes also passes.
        assertTrue("Too many nodes", nodes.size() <= 1);
    }

}
