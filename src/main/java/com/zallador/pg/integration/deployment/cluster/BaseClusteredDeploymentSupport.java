/*
 * Provides shared setup, builders and assertions for clustered deployment integration tests, all
 * working on beans looked up by name from the ConfigUtil singleton. A static block loads the test
 * configuration once per class load: it sets system properties that point at the integration test
 * resources, initialises ConfigUtil, and installs the mock configuration and target name on
 * PolicyGateway. Subclasses then use the empty* and initialize* methods to reset and seed the
 * consumer manager, the registered consumer names manager, the proxy loader and the shared caches.
 * They build deploy, undeploy and update inputs whose dates sit slightly in the past, and verify
 * outcomes with the check* methods. Most getters assert that the bean is non-null and, before
 * casting, that it is the expected mock type, so wrong wiring fails at lookup.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.cluster.ClusterManagerMock;
import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.config.AbstractConfigTest;
import com.zallador.pg.config.IPGServiceDeployer;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.PGServiceFactory;
import com.zallador.pg.config.ProxyLoader;
import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.integration.deployment.MockConsumerManager;
import com.zallador.pg.integration.deployment.MockPgConfig;
import com.zallador.pg.integration.deployment.MockProxyLoader;
import com.zallador.pg.integration.deployment.MockRegisteredConsumerNamesManager;
import com.zallador.pg.integration.deployment.MockServiceDeployer;
import com.zallador.pg.integration.deployment.VirtualServiceDeployer;
import com.zallador.pg.integration.deployment.data.DeployedVsInfo;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.ConsumerApplicationsCache;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;
import com.zallador.pg.pgmen.cache.VirtualServicesCache;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.PGServiceFactoryUtil;
import com.webmethods.sc.xml.DocHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterScheme;
import net.sf.ehcache.cluster.ClusterSchemeNotAvailableException;

import org.apache.axiom.om.OMElement;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.w3c.dom.Document;

/**
 * Abstract and without instance fields: every helper reads or writes state held in singleton beans
 * and shared caches. That state outlives a single test, so what one test leaves behind stays
 * visible to the next unless a reset helper such as emptyConfig, emptyServiceCache or
 * initializeConsumerMgr runs first.
 */
public abstract class BaseClusteredDeploymentSupport {
  /**
   * Messages passed to the JUnit assertions below. The ones ending in ': ' or ' for ' are prefixes
   * that callers complete, as checkTimes does with ASSERT_BAD_TIME + "svc update".
   */
  protected static final String ASSERT_NULL_FACTORY = "Expected non-null wrapper factory";
  protected static final String ASSERT_NULL_CACHE = "Expected non-null cache reference";
  protected static final String ASSERT_NULL_CLUSTER_MGR = "Expected non-null cluster manager reference";
  protected static final String ASSERT_BAD_CLUSTER_MGR_TYPE = "Unexpected cluster manager data type";
  protected static final String ASSERT_NULL_CACHE_MGR = "Expected non-null cache manager reference";
  protected static final String ASSERT_NULL_CLUSTER = "Expected non-null cluster reference";
  protected static final String ASSERT_NULL_CONFIG = "Expected non-null PG Configuration reference";
  protected static final String ASSERT_NULL_HELPER = "Expected non-null cluster deployment helper";

  protected static final String ASSERT_NULL_INTERVAL = "Expected non-null date interval reference";
  protected static final String ASSERT_NULL_DATE = "Expected non-null date reference";
  protected static final String ASSERT_BAD_TYPE = "Unexpected date type, expected MockFactory, found: ";
  protected static final String ASSERT_BAD_COUNT = "Unexpected deployed service count";
  protected static final String ASSERT_NULL_TIME = "Expected non-null date/time reference";
  protected static final String ASSERT_BAD_TIME = "Unexpected date/time for ";

  protected static final String ASSERT_NULL_CONSUMER_INFO = "Expected non-null consumer app info reference";
  protected static final String ASSERT_NULL_CONSUMER_MGR = "Expected non-null consumer manager";
  protected static final String ASSERT_BAD_CONSUMER_MGR_TYPE = "Unexpected consumer manager data type";
  protected static final String ASSERT_NULL_CONSUMER_NAMES_MGR = "Expected non-null registered consumer names manager";
  protected static final String ASSERT_BAD_CONSUMER_NAMES_MGR_TYPE =
      "Unexpected registered consumer names manager data type";
  protected static final String ASSERT_NULL_PG_CONFIG = "Expected non-null pg configuration";
  protected static final String ASSERT_BAD_PG_CONFIG_TYPE = "Unexpected pg configuration data type";
  protected static final String ASSERT_NULL_PROXY_LOADER = "Expected non-null proxy loader";
  protected static final String ASSERT_BAD_PROXY_LOADER_TYPE = "Unexpected proxy loader data type";
  protected static final String ASSERT_NULL_CONSUMER = "Expected non-null consumer";
  protected static final String ASSERT_BAD_CONSUMER_COUNT = "Unexpected number of consumers";
  protected static final String ASSERT_BAD_TEST_CONSUMER_COUNT = "Unexpected number of target test consumers";
  protected static final String ASSERT_NULL_CONSUMERS = "Expected non-null consumers collection";
  protected static final String ASSERT_NULL_CONSUMER_KEY = "Expected non-null consumer key";
  protected static final String ASSERT_BAD_CONSUMER_KEY = "Unexpected consumer key";

  protected static final String ASSERT_NULL_CONSUMER_NAMES =
      "Expected non-null registered consumer names collection";
  protected static final String ASSERT_EXPECT_NULL_CONSUMER_NAMES =
      "Expected non-null registered consumer names collection";
  protected static final String ASSERT_BAD_CONSUMER_NAMES_COUNT = "Unexpected number of registered consumer names";
  protected static final String ASSERT_CONSUMER_NAMES_NOT_FOUND = "Expected registered consumer name not found";
  protected static final String ASSERT_CONSUMER_NAMES_UNEXP_FOUND = "UnExpected registered consumer name found";
  protected static final String ASSERT_BAD_TEST_CONSUMER_NAMES_COUNT =
      "Unexpected number of target test registered consumer names";
  protected static final String ASSERT_NULL_CONSUMER_NAMES_SERVICE_NAME =
      "Expected non-null service name";
  protected static final String ASSERT_BAD_CONSUMER_NAMES_SERVICE_NAME =
      "Unexpected service name";
  protected static final String ASSERT_NULL_TEST_RANGE = "Expected non-null IP range pair";
  protected static final String ASSERT_BAD_TEST_RANGE_SIZE = "Unexpected size for IP range pair";

  protected static final String ASSERT_NULL_SERVICES = "Expected non-null virtual services collection";
  protected static final String ASSERT_BAD_SERVICE_COUNT = "Unexpected number of virtual services";
  protected static final String ASSERT_BAD_TEST_SERVICE_COUNT = "Unexpected number of target test services";
  protected static final String ASSERT_NULL_SERVICE = "Expected non-null virtual service reference";
  protected static final String ASSERT_NULL_SERVICE_NAME = "Expected non-null virtual service name reference";
  protected static final String ASSERT_BAD_SERVICE_NAME = "Unexpected virtual service name";
  protected static final String ASSERT_BAD_SERVICE_DEPLOY_STATUS = "Unexpected virtual service deploy status: ";
  protected static final String ASSERT_BAD_SERVICE_UNDEPLOY_STATUS =
      "Unexpected virtual service undeploy status: ";
  protected static final String ASSERT_NULL_TARGET_NAME = "Expected non-null target name reference";
  protected static final String ASSERT_BAD_TARGET_NAME = "Unexpected target name";

  protected static final String ASSERT_BAD_CACHE_STATE = "Expected cache state to allow updating";

  protected static final String ASSERT_NULL_SERVICE_INFO = "Expected non-null deployed virtual service info reference";
  protected static final String FAIL_BAD_MEMBERS_COUNT = "Unexpected number of members in cluster";

  protected static final String ASSERT_NULL_DEPLOY_SVC_RESPONSE =
      "Expected non-null deploy virtual service response reference";
  protected static final String ASSERT_NULL_UNDEPLOY_SVC_RESPONSE =
      "Expected non-null undeploy virtual service response reference";
  protected static final String ASSERT_NULL_UPDATE_CONSUMER_RESPONSE =
      "Expected non-null udpate consumer application response reference";
  protected static final String ASSERT_NULL_REMOVE_CONSUMER_RESPONSE =
      "Expected non-null remove consumer application response reference";

  protected static final String ASSERT_NULL_NODES_LIST = "Expected non-null collection of cluster nodes";
  protected static final String ASSERT_TOO_MANY_NODES = "Unexpected number of cluster nodes in collection";

  protected static final String FAIL_EXCEPT = "Unexpected exception";

  /**
   * Fixed test data. Service keys and names 1 and 2 seed the deploy-side caches and the proxy
   * loader, and the undeploy name and key are deployed by initializeConfigForUndeploy. Every
   * generated deploy or undeploy input carries TEST_TARGET_NAME, the same target name the static
   * setup sets on PolicyGateway.
   */
  protected static final String TEST_TARGET_NAME = "TestTargetName";
  protected static final String TEST_SVC_KEY_1 = "TestDeployedServiceKey";
  protected static final String TEST_SVC_NAME_1 = "TestDeployedServiceName";
  protected static final String TEST_VSD_SCHEMA = "v0.0.1";
  protected static final String TEST_SVC_KEY_2 = "TestDeployingServiceKey";
  protected static final String TEST_SVC_NAME_2 = "TestDeployingServiceName";
  protected static final String TEST_UNDEPLOY_SVC_KEY = "TestUndeployingServiceKey";
  protected static final String TEST_UNDEPLOY_SVC_NAME = "TestUndeployingServiceName";
  protected static final String TEST_UNDEPLOY_VSD_SCHEMA = "v2.0.0";
  protected static final String TEST_CONSUMER_NAME_1 = "TestFirstConsumerName";
  protected static final String TEST_CONSUMER_KEY_1 = "TestFirstConsumerKey";
  protected static final String TEST_CONSUMER_NAME_2 = "TestSecondConsumerName";
  protected static final String TEST_CONSUMER_KEY_2 = "TestSecondConsumerKey";
  protected static final String TEST_CONSUMER_DESC = "Test Description for Consumer";
  /**
   * Used as consumer tokens by createTestConsumer and as identification tokens by
   * populateRequestTokens, so both kinds of test object carry the same four values.
   */
  static final String[] TEST_CONSUMER_HOSTS = {"TestHostFirst", "TestHostSecond", "TestHostThird", "TestHostFourth"};
  /**
   * Each entry is a 'start-end' range. populateConsumerIps splits it at the first hyphen with
   * parseRange, while populateRequestIps passes the whole string through unsplit. An entry without
   * a hyphen would give an empty array and fail the two-element assertion in populateConsumerIps.
   */
  static final String[] TEST_CONSUMER_IPS = { "000.000.000.001-000.000.000.001", "111.222.001.010-111.222.001.020" };

  static { // initialization
    // Runs once when the class is loaded, so every subclass in the same JVM shares one ConfigUtil
    // setup. A failed assertion or a missing resource here surfaces as an
    // ExceptionInInitializerError rather than as an ordinary test failure.
    initTestConfig();
  }

  // Correctly initialize objects for testing
  protected static void initTestConfig() {
    // Sets the level on the root logger, so it affects logging for the whole JVM, not only these
    // tests.
    Logger.getRootLogger().setLevel(Level.INFO);
    String synHome = "/resources/conf/integrationTest/resources";
    // The leading '/' makes getResource resolve from the classpath root. If that directory is not
    // on the classpath, getResource returns null and getPath throws NullPointerException.
    File synDir = new File(BaseClusteredDeploymentSupport.class.getResource(synHome).getPath());
    // Both system properties are set before ConfigUtil.init() runs below, so the configuration it
    // loads sees this home directory and this Spring file name.
    System.setProperty("synapse.home", synDir.getAbsolutePath());
    String cfgFile = "pg-config-cluster-push-deploy.xml";
    System.setProperty("pg.spring.config.file", cfgFile);

    ConfigUtil cutil = ConfigUtil.getInstance();
    cutil.init();
    // getConfig asserts that the bean is a MockPgConfig, so the Spring file named above must wire
    // the mock. PolicyGateway keeps it until initializeMockConfig or another caller replaces it.
    PolicyGateway.getInstance().setPgConfiguration(getConfig());
    PolicyGateway.getInstance().setTargetName(TEST_TARGET_NAME);
  }

  /**
   * Empties the consumer manager, then confirms through getConsumerKeys that zero keys remain, so
   * a test starts from a known blank manager.
   */
  protected void initializeConsumerMgr() {
    emptyConsumerManager();
    Collection<String> consumerKeys = getConsumerKeys();
    Assert.assertNotNull(ASSERT_NULL_CONSUMERS, consumerKeys);
    Assert.assertEquals(ASSERT_BAD_CONSUMER_COUNT, 0, consumerKeys.size());
  }

  // Empty all consumers from the consumer manager
  protected void emptyConsumerManager() {
    // getConsumerManager asserts that the bean is the mock type, so removeAllConsumers only runs
    // against a MockConsumerManager.
    ConsumerManager cMgr = getConsumerManager();
    cMgr.removeAllConsumers();
  }

  protected MockConsumerManager getConsumerManager() {
    // Same bean name that getConsumerKeys and initializeConsumers look up; only this getter adds
    // the mock-type check and the cast.
    ConsumerManager cMgr = (ConsumerManager)ConfigUtil.getInstance().getBean("consumerManager");
    Assert.assertNotNull(ASSERT_NULL_CONSUMER_MGR, cMgr);
    Assert.assertTrue(ASSERT_BAD_CONSUMER_MGR_TYPE, cMgr instanceof MockConsumerManager);
    return (MockConsumerManager)cMgr;
  }

  /**
   * Same reset-then-verify pattern as initializeConsumerMgr: after emptying, zero registered-name
   * entries must remain.
   */
  protected void initializeRegisteredConsumerNamesMgr() {
    emptyRegisteredConsumerNamesManager();
    Collection<RegisteredConsumerNames> names = getRegisteredConsumerNames();
    Assert.assertNotNull(ASSERT_NULL_CONSUMER_NAMES, names);
    Assert.assertEquals(ASSERT_BAD_CONSUMER_NAMES_COUNT, 0, names.size());
  }

  // Empty all registered consumer names
  protected void emptyRegisteredConsumerNamesManager() {
    RegisteredConsumerNamesManager rcnMgr = getRegisteredConsumerNamesManager();
    rcnMgr.removeAllRegisteredConsumerNames();
  }
  
  protected MockRegisteredConsumerNamesManager getRegisteredConsumerNamesManager() {
    // Same bean that getRegisteredConsumerNames and initializeRegisteredConsumerNames fetch, here
    // also checked to be the mock type before the cast.
    RegisteredConsumerNamesManager rcnMgr =
        (RegisteredConsumerNamesManager)ConfigUtil.getInstance().getBean("registeredNamesManager");
    Assert.assertNotNull(ASSERT_NULL_CONSUMER_NAMES_MGR, rcnMgr);
    Assert.assertTrue(ASSERT_BAD_CONSUMER_NAMES_MGR_TYPE, rcnMgr instanceof MockRegisteredConsumerNamesManager);
    return (MockRegisteredConsumerNamesManager)rcnMgr;
  }

  // Empty the config: remove all deployed services
  protected void emptyConfig() {
    IPGServiceDeployer deployer = getDeployer();
    // The assertion after shutdown fails the test if the service manager still holds any service,
    // so emptyConfig both clears and verifies.
    deployer.shutdown();
    Assert.assertEquals(ASSERT_BAD_SERVICE_COUNT, 0, getServiceManager().size());
  }

  // Load some virtual services as proxies, but do not deploy them
  protected void loadTestServices() {
    MockProxyLoader mockLoader = getMockLoader();
    // Resetting first means the counts asserted below are exactly those of the two proxies added
    // here, whatever an earlier test loaded.
    mockLoader.reset();
    
    // The proxies are built from the same VSD template used elsewhere, with services 1 and 2, so
    // their names match those seeded into the services cache by initializeServicesCacheForDeploy.
    String vsdStr = createTestVsdString(TEST_SVC_NAME_1, TEST_SVC_KEY_1);
    DeployedVsInfo svc = mockLoader.addProxyNotLoaded(vsdStr);
    Assert.assertNotNull(ASSERT_NULL_SERVICE, svc);
    
    vsdStr = createTestVsdString(TEST_SVC_NAME_2, TEST_SVC_KEY_2);
    svc = mockLoader.addProxyNotLoaded(vsdStr);
    Assert.assertNotNull(ASSERT_NULL_SERVICE, svc);
    
    // Both proxies were added through addProxyNotLoaded, so the expected counts are 0 loaded and 2
    // not loaded.
    long svcCount = mockLoader.countProxiesLoaded();
    Assert.assertEquals(ASSERT_BAD_SERVICE_COUNT, 0, svcCount);
    svcCount = mockLoader.countProxiesNotLoaded();
    Assert.assertEquals(ASSERT_BAD_SERVICE_COUNT, 2, svcCount);
  }

  /**
   * Static because the static initializer calls it while loading the class, before any test
   * instance exists.
   */
  protected static MockPgConfig getConfig() {
    PGConfiguration pgCfg = (PGConfiguration) ConfigUtil.getInstance().getBean("pgconfiguration");
    Assert.assertNotNull(ASSERT_NULL_PG_CONFIG, pgCfg);
    Assert.assertTrue(ASSERT_BAD_PG_CONFIG_TYPE, pgCfg instanceof MockPgConfig);
    return (MockPgConfig) pgCfg;
  }

  protected static MockServiceDeployer getDeployer() {
    IPGServiceDeployer deployer = (IPGServiceDeployer) ConfigUtil.getInstance().getBean("pgservicedeployer");
    // There is no separate null check: instanceof is false for null, so a missing bean also fails
    // this assertion.
    Assert.assertTrue(ASSERT_BAD_PG_CONFIG_TYPE, deployer instanceof MockServiceDeployer);
    return (MockServiceDeployer)deployer;
  }

  protected static MockProxyLoader getMockLoader() {
    ProxyLoader loader = (ProxyLoader) ConfigUtil.getInstance().getBean("proxyLoader");
    Assert.assertNotNull(ASSERT_NULL_PG_CONFIG, loader);
    // Casting through Object lets the instanceof test and the cast compile whatever the static
    // relation between ProxyLoader and MockProxyLoader; the runtime check still decides.
    Assert.assertTrue(ASSERT_BAD_PG_CONFIG_TYPE, (Object) loader instanceof MockProxyLoader);
    return (MockProxyLoader) (Object) loader;
  }

  // Empty all consumers from the consumer cache
  protected void emptyConsumerCache() {
    CacheManager cacheMgr = getCacheManager();
    ConsumerApplicationsCache cache = cacheMgr.getConsumerApplicationsCache();
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);

    // Removes each listed entry by its consumer name. Unlike emptyServiceCache, it does not list
    // the cache again afterwards to confirm that it is empty.
    Set<Consumer> entries = cache.listEntries();
    for(Consumer nextConsumer : entries) {
      cache.remove(nextConsumer.getName());
    }
  }

  // Empty all consumer names from the registered consumer names cache
  protected void emptyRegisteredConsumerNamesCache() {
    CacheManager cacheMgr = getCacheManager();
    RegisteredConsumerNamesCache cache = cacheMgr.getRegisteredConsumerNamesCache();
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);

    // Removes registrations one service name at a time, using the names listed before the loop
    // starts.
    Collection<String> entries = cache.listServiceNames();
    for(String nextSvcName : entries) {
      cache.removeRegisteredConsumers(nextSvcName);
    }
  }

  // Empty the service cache.
  protected void emptyServiceCache() {
    CacheManager cacheMgr = getCacheManager();
    VirtualServicesCache cache = cacheMgr.getVirtualServicesCache();
    // Entries are listed here, before the null check on the cache on the next lines, so a null
    // cache throws NullPointerException at this call.
    Set<DeployedVsInfo> entries = cache.listEntries();

    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
    for (DeployedVsInfo nextInfo : entries) {
      cache.remove(nextInfo.getServiceName());
    }

    // Lists the cache again and requires zero entries, so any removal that did not take effect
    // fails the test here.
    entries = cache.listEntries();
    Assert.assertNotNull(ASSERT_NULL_CACHE, entries);
    Assert.assertEquals(ASSERT_BAD_SERVICE_COUNT, 0, entries.size());
  }

  // Get the service-update timestamp from the cache
  protected Date getPreviousServiceUpdateTime() {
    // Returns the last service-update time from the cluster status cache. A null stamp fails the
    // test, so callers such as checkTimes can call getTime on the result directly.
    CacheManager cacheMgr = getCacheManager();
    ClusterStatusCache cache = cacheMgr.getClusterStatusCache();
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);

    Date returnDate = cache.getLastServiceUpdateTime();
    Assert.assertNotNull(ASSERT_NULL_DATE, returnDate);
    return returnDate;
  }

  // Put the service-update timestamp to the cache
  protected void setPreviousServiceUpdateTime(Date inDate) {
    // Null is rejected before the cache is touched. Storing a known time here lets checkTimes
    // later tell whether an operation moved the stamp.
    Assert.assertNotNull(ASSERT_NULL_DATE, inDate);
    CacheManager cacheMgr = getCacheManager();
    ClusterStatusCache cache = cacheMgr.getClusterStatusCache();
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
    cache.setLastServiceUpdateTime(inDate);
  }

  // Get the consumer-update timestamp from the cache
  protected Date getPreviousConsumerUpdateTime() {
    // Same as getPreviousServiceUpdateTime, for the consumer-update stamp.
    CacheManager cacheMgr = getCacheManager();
    ClusterStatusCache cache = cacheMgr.getClusterStatusCache();
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);

    Date returnDate = cache.getLastConsumerUpdateTime();
    Assert.assertNotNull(ASSERT_NULL_DATE, returnDate);
    return returnDate;
  }

  // Put the consumer-update timestamp to the cache
  protected void setPreviousConsumerUpdateTime(Date inDate) {
    // Same as setPreviousServiceUpdateTime, for the consumer-update stamp.
    Assert.assertNotNull(ASSERT_NULL_DATE, inDate);
    CacheManager cacheMgr = getCacheManager();
    ClusterStatusCache cache = cacheMgr.getClusterStatusCache();
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
    cache.setLastConsumerUpdateTime(inDate);
  }

  // Get the registered-consumer-names-update timestamp from the cache
  protected Date getPreviousRegisteredConsumerNamesUpdateTime() {
    // Same as getPreviousServiceUpdateTime, for the registered-consumer-names stamp.
    CacheManager cacheMgr = getCacheManager();
    ClusterStatusCache cache = cacheMgr.getClusterStatusCache();
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);

    Date returnDate = cache.getLastRegisteredConsumerNamesUpdateTime();
    Assert.assertNotNull(ASSERT_NULL_DATE, returnDate);
    return returnDate;
  }

  // Put the registered-consumer-names-update timestamp to the cache
  protected void setPreviousRegisteredConsumerNamesUpdateTime(Date inDate) {
    // Same as setPreviousServiceUpdateTime, for the registered-consumer-names stamp.
    Assert.assertNotNull(ASSERT_NULL_DATE, inDate);
    CacheManager cacheMgr = getCacheManager();
    ClusterStatusCache cache = cacheMgr.getClusterStatusCache();
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
    cache.setLastRegisteredConsumerNamesUpdateTime(inDate);
  }

  // Check that the cache timestamps match the non-null input dates, according to the boolean flags
  protected void checkTimes(Date inSvcUpdTime, boolean inMustMatchVs, Date inConUpdTime, boolean inMustMatchCa) {
    // first, service-update timestamps
    Date svcUpdateTime = getPreviousServiceUpdateTime();
    Assert.assertNotNull(ASSERT_NULL_TIME, svcUpdateTime);

    // The difference is cache time minus expected time, in milliseconds. With inMustMatchVs true
    // it must be exactly 0; otherwise it must be strictly positive, meaning the cache stamp moved
    // later. Example: expected 1000 and cache 1500 give 500, which passes only the non-matching
    // branch; equal times fail that branch. A null inSvcUpdTime throws NullPointerException here.
    long timeDiff = svcUpdateTime.getTime() - inSvcUpdTime.getTime();
    if (inMustMatchVs) {
      String msg = ASSERT_BAD_TIME + "svc update";
      Assert.assertEquals(msg, 0, timeDiff);
    }
    else {
      String msg = ASSERT_BAD_TIME + "svc update";
      Assert.assertTrue(msg, timeDiff > 0);
    }

    // then, consumer-update timestamps
    Date consumerUpdateTime = getPreviousConsumerUpdateTime();
    Assert.assertNotNull(ASSERT_NULL_TIME, consumerUpdateTime);

    // Same rule for the consumer-update stamp, controlled by inMustMatchCa; a null inConUpdTime
    // throws NullPointerException here.
    timeDiff = consumerUpdateTime.getTime() - inConUpdTime.getTime();

    if (inMustMatchCa) {
      String msg = ASSERT_BAD_TIME + "consumer update";
      Assert.assertEquals(msg, 0, timeDiff);
    }
    else {
      String msg = ASSERT_BAD_TIME + "consumer update";
      Assert.assertTrue(msg, timeDiff > 0);
    }
  }

  // Check that the cache timestamps match the non-null input dates, according to the boolean flags
  protected void checkTimes(Date inSvcUpdTime, boolean inMustMatchVs, Date inConUpdTime, boolean inMustMatchCa,
      Date inRcnUpdTime, boolean inMustMatchRcn) {
    // Checks the service and consumer stamps first, so a failure there stops the test before the
    // registered-names stamp is read.
    checkTimes(inSvcUpdTime, inMustMatchVs, inConUpdTime, inMustMatchCa);
    
    // then, registered-consumer-names-update timestamps
    Date rcnUpdateTime = getPreviousRegisteredConsumerNamesUpdateTime();
    Assert.assertNotNull(ASSERT_NULL_TIME, rcnUpdateTime);

    // Same cache-minus-expected rule for the registered-consumer-names stamp: 0 when
    // inMustMatchRcn is true, otherwise greater than 0.
    long timeDiff = rcnUpdateTime.getTime() - inRcnUpdTime.getTime();

    if (inMustMatchRcn) {
      String msg = ASSERT_BAD_TIME + "registered consumer names update";
      Assert.assertEquals(msg, 0, timeDiff);
    }
    else {
      String msg = ASSERT_BAD_TIME + "registered consumer names update";
      Assert.assertTrue(msg, timeDiff > 0);
    }
  }

  // Set the clustered flag on the mock cluster manager
  protected void setClustered(boolean inFlag) {
    ClusterManagerMock mock = getClusterMgrMock();
    // Changes the flag on the shared mock bean, so the setting lasts for later tests until it is
    // set again.
    mock.setClustered(inFlag);
  }

  protected ClusterManagerMock getClusterMgrMock() {
    // Looks up the clusterManager bean and asserts that it is the ClusterManagerMock before
    // casting; setClustered and checkForUnwantedClusterMembers both depend on this getter.
    Clusterable clusterMgr = (Clusterable)ConfigUtil.getInstance().getBean("clusterManager");
    Assert.assertNotNull(ASSERT_NULL_CLUSTER_MGR, clusterMgr);
    Assert.assertTrue(ASSERT_BAD_CLUSTER_MGR_TYPE, clusterMgr instanceof ClusterManagerMock);
    return (ClusterManagerMock) clusterMgr;
  }

  // put the cache cluster state back to "running"
  protected void cacheStateToRunning() {
    CacheManager cacheMgr = getCacheManager();
    ClusterStatusCache cache = cacheMgr.getClusterStatusCache();
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
    // Sets the cluster status cache state with no check on the result, unlike cacheStateToUpdating
    // and cacheStateToInitializing.
    cache.stateToRunning();
  }

  // put the cache cluster state to "updating"
  protected void cacheStateToUpdating() {
    CacheManager cacheMgr = getCacheManager();
    ClusterStatusCache cache = cacheMgr.getClusterStatusCache();
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
    // Fails the test unless stateToInitIfRequired returns true; cacheStateToInitializing makes the
    // same call with the same assertion.
    Assert.assertTrue(ASSERT_BAD_CACHE_STATE, cache.stateToInitIfRequired());
  }

  // reset the cache cluster state to its blank state
  protected void cacheStateToBlank() {
    CacheManager cacheMgr = getCacheManager();
    ClusterStatusCache cache = cacheMgr.getClusterStatusCache();
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
    // Calls resetCacheUpdateState on the cluster status cache, with no assertion on the outcome.
    cache.resetCacheUpdateState();
  }

  // put the cache cluster state to "initializing"
  protected void cacheStateToInitializing() {
    CacheManager cacheMgr = getCacheManager();
    ClusterStatusCache cache = cacheMgr.getClusterStatusCache();
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
    // Same call and assertion as cacheStateToUpdating.
    Assert.assertTrue(ASSERT_BAD_CACHE_STATE, cache.stateToInitIfRequired());
  }

  // Get the consumer keys from the consumer manager
  protected Collection<String> getConsumerKeys() {
    ConsumerManager cMgr = (ConsumerManager)ConfigUtil.getInstance().getBean("consumerManager");
    Assert.assertNotNull(ASSERT_NULL_CONSUMER_MGR, cMgr);
    // Reads through the consumerManager bean without the mock-type check, so it works with
    // whatever bean is wired under that name.
    return cMgr.getAllConsumerKeys();
  }

  // Initialize some test consumers in the consumer manager
  protected void initializeConsumers() {
    ConsumerManager cMgr = (ConsumerManager)ConfigUtil.getInstance().getBean("consumerManager");
    Assert.assertNotNull(ASSERT_NULL_CONSUMER_MGR, cMgr);

    // Adds consumers 1 and 2 to whatever the manager already holds. The assertion of exactly 2
    // keys below fails if other keys were present beforehand, so initializeConsumerMgr normally
    // runs first.
    Consumer testConsumer = createTestConsumer(TEST_CONSUMER_NAME_1, TEST_CONSUMER_KEY_1);
    cMgr.addConsumer(testConsumer);

    testConsumer = createTestConsumer(TEST_CONSUMER_NAME_2, TEST_CONSUMER_KEY_2);
    cMgr.addConsumer(testConsumer);

    Collection<String> consumerKeys = cMgr.getAllConsumerKeys();
    Assert.assertNotNull(ASSERT_NULL_CONSUMERS, consumerKeys);
    Assert.assertEquals(ASSERT_BAD_CONSUMER_COUNT, 2, consumerKeys.size());
  }

  // Get a list of consumer names and service names from the registered consumer names manager
  protected Collection<RegisteredConsumerNames> getRegisteredConsumerNames() {
    RegisteredConsumerNamesManager rcnMgr =
        (RegisteredConsumerNamesManager)ConfigUtil.getInstance().getBean("registeredNamesManager");
    Assert.assertNotNull(ASSERT_NULL_CONSUMER_NAMES_MGR, rcnMgr);
    // Fetches without the mock-type check; each returned entry pairs one service name with its
    // consumer names.
    return rcnMgr.getAllRegisteredNames();
  }

  // Initialize some test consumer names lists in the registered consumer names manager
  protected void initializeRegisteredConsumerNames() {
    RegisteredConsumerNamesManager rcnMgr =
        (RegisteredConsumerNamesManager)ConfigUtil.getInstance().getBean("registeredNamesManager");
    Assert.assertNotNull(ASSERT_NULL_CONSUMER_NAMES_MGR, rcnMgr);

    // Service 1 is registered with both consumer names and service 2 with consumer 1 only. The
    // count of 2 asserted below counts services, not consumer names.
    RegisteredConsumerNames testNames =
        createTestRegisteredConsumerNames(TEST_SVC_NAME_1, TEST_CONSUMER_NAME_1, TEST_CONSUMER_NAME_2);
    rcnMgr.addRegisteredConsumerNames(testNames);

    testNames = createTestRegisteredConsumerNames(TEST_SVC_NAME_2, TEST_CONSUMER_NAME_1);
    rcnMgr.addRegisteredConsumerNames(testNames);

    Collection<RegisteredConsumerNames> allNames = rcnMgr.getAllRegisteredNames();
    Assert.assertNotNull(ASSERT_NULL_CONSUMER_NAMES, allNames);
    Assert.assertEquals(ASSERT_BAD_CONSUMER_NAMES_COUNT, 2, allNames.size());
  }
  
  // Initialize the service info cache for the deploy test
  protected void initializeServicesCacheForDeploy() {
    // first, set one existing service
    DeployedVsInfo info = createDeployedVsInfo(TEST_SVC_NAME_1, TEST_SVC_KEY_1);
    // Both cache entries come from createDeployInput, so each carries TEST_TARGET_NAME, schema
    // TEST_VSD_SCHEMA and a deploy date 1200 ms before the moment it was built.
    serviceToCache(info);
    
    // then, set the service we will pretend to deploy
    info = createDeployedVsInfo(TEST_SVC_NAME_2, TEST_SVC_KEY_2);
    serviceToCache(info);
  }

  // Initialize the service info cache for the undeploy test
  protected void initializeServiceCacheForUndeploy(String inSvcName, String inSvcKey) {
    DeployedVsInfo info = createDeployedVsInfo(inSvcName, inSvcKey);
    // Adds a single entry for the given name and key, with no reset; anything already in the
    // services cache stays there.
    serviceToCache(info);
  }

  protected void serviceToCache(DeployedVsInfo inInfo) {
    CacheManager cacheMgr = getCacheManager();
    VirtualServicesCache cache = cacheMgr.getVirtualServicesCache();
    // The cache is checked before the input, so a null info fails with the service-info message
    // only once the cache lookup has succeeded.
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
    
    Assert.assertNotNull(ASSERT_NULL_SERVICE_INFO, inInfo);
    cache.add(inInfo);
  }

  // Deploy the undeploy-test service into the config
  protected void initializeConfigForUndeploy() {
    String vsdStr = createTestVsdString(TEST_UNDEPLOY_SVC_NAME, TEST_UNDEPLOY_SVC_KEY);
    // AbstractConfigTest turns the XML text into an OMElement and then a DeployedVsInfo, which the
    // mock deployer deploys, so the undeploy test service is present in the configuration.
    OMElement vsd = AbstractConfigTest.createOMElement(vsdStr);
    DeployedVsInfo vsInfo = AbstractConfigTest.createVsInfo(vsd);
    getDeployer().deploy(vsInfo);
  }

  // Create a virtual service info object from a test deploy input
  protected DeployedVsInfo createDeployedVsInfo(String inSvcName, String inSvcKey) {
    VirtualServiceDeployInput svcInput = createDeployInput(inSvcName, inSvcKey);
    // The info is built from a complete deploy input, so its fields match those that
    // createDeployInput sets.
    return new DeployedVsInfo(svcInput);
  }

  protected VirtualServiceDeployInput createDeployInput(String inSvcName, String inSvcKey) {
    VirtualServiceDeployInput returnSvc = new VirtualServiceDeployInput();
    returnSvc.setTargetName(TEST_TARGET_NAME);
    returnSvc.setKey(inSvcKey);
    returnSvc.setName(inSvcName);
    returnSvc.setVsdSchemaVersion(TEST_VSD_SCHEMA);
    long nowMillis = System.currentTimeMillis();
    // The deploy date is 1200 ms before now; for example, now = 10,000 ms gives a deploy date of
    // 8,800 ms.
    returnSvc.setDeployDate(millisToCalendar(nowMillis - 1200));

    // The VSD text embeds the same name and key as the input fields, so the description and the
    // input agree.
    String vsdStr = createTestVsdString(inSvcName, inSvcKey);
    returnSvc.setVsdString(vsdStr);
    return returnSvc;
  }

  // Create the undeploy input per the input name/key
  protected VirtualServiceUndeployInput createUndeployInput(String inSvcName, String inSvcKey) {
    VirtualServiceUndeployInput returnSvc = new VirtualServiceUndeployInput();
    // Only target, key, name and a deploy date 1200 ms in the past are set; unlike the deploy
    // input, no VSD string or schema version is set.
    returnSvc.setTargetName(TEST_TARGET_NAME);
    returnSvc.setKey(inSvcKey);
    returnSvc.setName(inSvcName);
    long nowMillis = System.currentTimeMillis();
    returnSvc.setDeployDate(millisToCalendar(nowMillis - 1200));
    return returnSvc;
  }

  // Create the update input per the input name/key
  protected ConsumerApplicationUpdateInput createConsumerUpdateInput(String inName, String inKey) {
    ConsumerApplicationUpdateInput returnRequest = new ConsumerApplicationUpdateInput();
    returnRequest.setName(inName);
    returnRequest.setKey(inKey);
    returnRequest.setDescription(TEST_CONSUMER_DESC);
    // IP ranges go in as whole 'start-end' strings and hosts as identification tokens, unlike
    // createTestConsumer, which splits each range into a start and an end.
    populateRequestIps(returnRequest);
    populateRequestTokens(returnRequest);
    long nowMillis = System.currentTimeMillis();
    // Created is 3600 ms and modified 1200 ms before now, so created comes 2400 ms before
    // modified; for example, now = 10,000 gives created 6,400 and modified 8,800.
    returnRequest.setCreated(millisToCalendar(nowMillis - 3600));
    returnRequest.setModified(millisToCalendar(nowMillis - 1200));
    return returnRequest;
  }

  // Create the remove input per the input name/key
  protected ConsumerApplicationRemoveInput createConsumerRemoveInput(String inName, String inKey) {
    ConsumerApplicationRemoveInput returnRequest = new ConsumerApplicationRemoveInput();
    // Only name and key are set, with no dates or addresses.
    returnRequest.setName(inName);
    returnRequest.setKey(inKey);
    return returnRequest;
  }

  // Put a single test consumer into the cache, which we will remove as if undeploying it
  protected void initializeConsumerCacheForUndeploy(String inName, String inKey) {
    Consumer consumer = createTestConsumer(inName, inKey);
    // Adds one consumer to the consumer applications cache without clearing it first.
    consumerToCache(consumer);
  }
  
  protected void consumerToCache(Consumer inConsumer) {
    CacheManager cacheMgr = getCacheManager();
    ConsumerApplicationsCache cache = cacheMgr.getConsumerApplicationsCache();
    // The cache is checked before the consumer, matching the order used in serviceToCache.
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);

    Assert.assertNotNull(ASSERT_NULL_CONSUMER, inConsumer);
    cache.add(inConsumer);
  }

  // Create a date element given a milliseconds value
  protected XMLGregorianCalendar millisToCalendar(long inTimeMillis) {
    XMLGregorianCalendar returnCal = null;
    try {
      // A no-argument GregorianCalendar uses the JVM default time zone, and the XML calendar keeps
      // that offset, so the same instant can print differently on machines set to different zones.
      GregorianCalendar gCal = new GregorianCalendar();
      gCal.setTimeInMillis(inTimeMillis);
      returnCal = DatatypeFactory.newInstance().newXMLGregorianCalendar(gCal);
    }
    catch(Exception e) {
      // DatatypeFactory.newInstance can throw DatatypeConfigurationException; any exception here
      // becomes a test failure with its text appended, instead of propagating.
      Assert.fail(FAIL_EXCEPT + e);
    }

    Assert.assertNotNull(ASSERT_NULL_DATE, returnCal);
    return returnCal;
  }

  // Create a test consumer application object
  protected Consumer createTestConsumer(String inName, String inKey) {
    Consumer returnConsumer = new Consumer();
    // A new object is never null, so this assertion always passes.
    Assert.assertNotNull(ASSERT_NULL_CONSUMER, returnConsumer);

    returnConsumer.setName(inName);
    returnConsumer.setKey(inKey);
    returnConsumer.setDescription(TEST_CONSUMER_DESC);
    returnConsumer.setDeleted(false);
    // Adds both ranges from TEST_CONSUMER_IPS, split into start and end, then the four host
    // strings as tokens.
    populateConsumerIps(returnConsumer);
    returnConsumer.setTokens(TEST_CONSUMER_HOSTS);
    long now = System.currentTimeMillis();
    // Modified and created share one instant, unlike createConsumerUpdateInput, which sets them
    // 2400 ms apart.
    returnConsumer.setModified(millisToCalendar(now));
    returnConsumer.setCreated(millisToCalendar(now));
    return returnConsumer;
  }

  // Populate the input object with some IP addresses
  protected void populateConsumerIps(Consumer inConsumer) {
    Assert.assertNotNull(ASSERT_NULL_CONSUMER_INFO, inConsumer);

    for(String nextStr : TEST_CONSUMER_IPS) {
      String[] addrPair = parseRange(nextStr);
      Assert.assertNotNull(ASSERT_NULL_TEST_RANGE, addrPair);
      Assert.assertEquals(ASSERT_BAD_TEST_RANGE_SIZE, 2, addrPair.length);

      inConsumer.addRange(addrPair[0], addrPair[1]);
    }
  }
  
  // Populate the update input object with some IP addresses
  protected void populateRequestIps(ConsumerApplicationUpdateInput inRequest) {
    for(String nextStr : TEST_CONSUMER_IPS) {
      // Passes each range string unchanged; splitting, if any, is left to the input object.
      inRequest.addIpAddress(nextStr);
    }
  }
  
  // Populate the update input object with some token strings
  protected void populateRequestTokens(ConsumerApplicationUpdateInput inRequest) {
    for(String nextStr : TEST_CONSUMER_HOSTS) {
      // Adds the four host strings in array order.
      inRequest.addIdentificationToken(nextStr);
    }
  }
  
  // Convert the hyphen-delimited string into its component parts
  protected String[] parseRange(String inStr) {
    // Starts as an empty array, returned unchanged for null, empty or hyphen-free input, so
    // callers must check the length before indexing.
    String[] returnPair = new String[0];

    if ((inStr != null) && (inStr.length() > 0)) {
      // Only the first hyphen splits. 'a-b-c' gives 'a' and 'b-c', and a leading hyphen gives an
      // empty first part, as in '-x', which gives '' and 'x'.
      int hyphenNdx = inStr.indexOf("-");
      if (hyphenNdx >= 0) {
        returnPair = new String[2];
        returnPair[0] = inStr.substring(0, hyphenNdx);
        returnPair[1] = inStr.substring(hyphenNdx + 1);
      }
    }

    return returnPair;
  }
  
  // See if the consumer manager contains all the consumers expected
  protected void checkConsumers(int inTargetCount, String... inConsumerKeys) {
    // The number of varargs must equal inTargetCount first, so a call like checkConsumers(2,
    // KEY_1) fails before the manager is read.
    Assert.assertEquals(ASSERT_BAD_TEST_CONSUMER_COUNT, inTargetCount, inConsumerKeys.length);

    Collection<String> consumerKeys = getConsumerKeys();
    Assert.assertNotNull(ASSERT_NULL_CONSUMERS, consumerKeys);
    Assert.assertEquals(ASSERT_BAD_CONSUMER_COUNT, inTargetCount, consumerKeys.size());

    // Once the sizes match, every expected key must be present; with distinct expected keys, that
    // means the manager holds exactly those keys.
    for(int ndx = 0; ndx < inTargetCount; ndx++) {
      String nextKey = inConsumerKeys[ndx];
      Assert.assertNotNull(ASSERT_NULL_CONSUMER_KEY, nextKey);

      boolean found = consumerKeys.contains(nextKey);
      Assert.assertTrue(ASSERT_BAD_CONSUMER_KEY, found);
    }
  }
  
  protected void checkConsumerCache(int inTargetCount, String... inConsumerKeys) {
    // Same pattern as checkConsumers, checked against the consumer applications cache instead of
    // the consumer manager.
    Assert.assertEquals(ASSERT_BAD_TEST_CONSUMER_COUNT, inTargetCount, inConsumerKeys.length);

    CacheManager cacheMgr = getCacheManager();
    ConsumerApplicationsCache cache = cacheMgr.getConsumerApplicationsCache();
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);

    Set<Consumer> entries = cache.listEntries();
    Assert.assertNotNull(ASSERT_NULL_CONSUMERS, entries);
    Assert.assertEquals(ASSERT_BAD_CONSUMER_COUNT, inTargetCount, entries.size());

    // Matching is by consumer key taken from the cached entries, not by consumer name.
    Set<String> keys = extractConsumerKeys(entries);

    for(int ndx = 0; ndx < inTargetCount; ndx++) {
      String nextKey = inConsumerKeys[ndx];
      Assert.assertNotNull(ASSERT_NULL_CONSUMER_KEY, nextKey);

      boolean found = keys.contains(nextKey);
      Assert.assertTrue(ASSERT_BAD_CONSUMER_KEY, found);
    }
  }

  protected Set<String> extractConsumerKeys(Set<Consumer> inConsumers) {
    // Returns an empty set for null or empty input; equal keys from different consumers collapse
    // into one element.
    Set<String> returnKeys = new HashSet<String>();
    if ((inConsumers != null) && (inConsumers.size() > 0)) {
      for(Consumer nextConsumer : inConsumers) {
        returnKeys.add(nextConsumer.getKey());
      }
    }

    return returnKeys;
  }

  protected RegisteredConsumerNames createTestRegisteredConsumerNames(String inSvcName,
      String... inConsumerNames) {
    // A newly built object is never null, so this assertion always passes.
    RegisteredConsumerNames returnNames = new RegisteredConsumerNames();
    Assert.assertNotNull(ASSERT_NULL_CONSUMER_NAMES, returnNames);

    returnNames.setServiceName(inSvcName);
    // Adds names in argument order; with no names, the object holds only the service name and a
    // modified time of now.
    for(String nextConsumerName : inConsumerNames) {
      returnNames.addConsumerName(nextConsumerName);
    }

    long now = System.currentTimeMillis();
    returnNames.setModified(millisToCalendar(now));
    return returnNames;
  }

  protected void checkRegisteredConsumerNames(int inTargetCount, String... inServiceNames) {
    // The number of varargs must match inTargetCount before the manager is read.
    Assert.assertEquals(ASSERT_BAD_TEST_CONSUMER_NAMES_COUNT, inTargetCount, inServiceNames.length);

    Collection<RegisteredConsumerNames> names = getRegisteredConsumerNames();
    Collection<String> svcNames = extractServiceNames(names);
    Assert.assertNotNull(ASSERT_NULL_CONSUMER_NAMES, names);
    // The count is one per registered service entry; membership is then checked against the set of
    // service names.
    Assert.assertEquals(ASSERT_BAD_CONSUMER_NAMES_COUNT, inTargetCount, names.size());

    for(int ndx = 0; ndx < inTargetCount; ndx++) {
      String nextName = inServiceNames[ndx];
      Assert.assertNotNull(ASSERT_NULL_CONSUMER_NAMES_SERVICE_NAME, nextName);

      boolean found = svcNames.contains(nextName);
      Assert.assertTrue(ASSERT_BAD_CONSUMER_NAMES_SERVICE_NAME, found);
    }
  }

  private Collection<String> extractServiceNames(Collection<RegisteredConsumerNames> inNames) {
    // Collects into a HashSet, so two entries with the same service name count once; inNames must
    // not be null.
    HashSet<String> returnSet = new HashSet<String>();
    for(RegisteredConsumerNames nextNames : inNames) {
      returnSet.add(nextNames.getServiceName());
    }

    return returnSet;
  }

  protected void checkRegisteredConsumerNamesCache(int inTargetCount,
      String... inServiceNames) {
    // The number of varargs must match inTargetCount before the cache is read.
    Assert.assertEquals(ASSERT_BAD_TEST_CONSUMER_NAMES_COUNT, inTargetCount, inServiceNames.length);

    CacheManager cacheMgr = getCacheManager();
    RegisteredConsumerNamesCache cache = cacheMgr.getRegisteredConsumerNamesCache();
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);

    // The cache lists service names directly, so no extraction step is needed here, unlike
    // checkRegisteredConsumerNames.
    Collection<String> entries = cache.listServiceNames();
    Assert.assertNotNull(ASSERT_NULL_CONSUMER_NAMES, entries);
    Assert.assertEquals(ASSERT_BAD_CONSUMER_NAMES_COUNT, inTargetCount, entries.size());

    for (int ndx = 0; ndx < inTargetCount; ndx++) {
      String nextName = inServiceNames[ndx];
      Assert.assertNotNull(ASSERT_NULL_CONSUMER_NAMES_SERVICE_NAME, nextName);

      boolean found = entries.contains(nextName);
      Assert.assertTrue(ASSERT_BAD_CONSUMER_NAMES_SERVICE_NAME, found);
    }
  }

  protected void checkServiceCache(int inTargetCount, String... inSvcNames) {
    // The number of varargs must match inTargetCount before the cache is read.
    Assert.assertEquals(ASSERT_BAD_TEST_SERVICE_COUNT, inTargetCount, inSvcNames.length);

    CacheManager cacheMgr = getCacheManager();
    VirtualServicesCache cache = cacheMgr.getVirtualServicesCache();
    Assert.assertNotNull(ASSERT_NULL_CACHE, cache);

    Set<DeployedVsInfo> entries = cache.listEntries();
    Assert.assertNotNull(ASSERT_NULL_SERVICES, entries);
    Assert.assertEquals(ASSERT_BAD_SERVICE_COUNT, inTargetCount, entries.size());

    Set<String> entryNames = extractInfoNames(entries);
    // A second size check on the distinct names: two cached entries with the same service name
    // produce a name set one smaller than the entry count and fail here.
    Assert.assertEquals(ASSERT_BAD_SERVICE_COUNT, inTargetCount, entryNames.size());

    for(int ndx = 0; ndx < inTargetCount; ndx++) {
      String nextName = inSvcNames[ndx];
      Assert.assertNotNull(ASSERT_NULL_SERVICE_NAME, nextName);

      boolean found = entryNames.contains(nextName);
      Assert.assertTrue(ASSERT_BAD_SERVICE_NAME, found);
    }
  }

  protected Set<String> extractInfoNames(Set<DeployedVsInfo> inInfos) {
    // Returns an empty set for null or empty input; equal service names collapse into one element.
    Set<String> returnNames = new HashSet<String>();
    if ((inInfos != null) && (inInfos.size() > 0)) {
      for (DeployedVsInfo nextInfo : inInfos) {
        returnNames.add(nextInfo.getServiceName());
      }
    }

    return returnNames;
  }
  
  protected void checkDeployedServices(int inTargetCount, String... inSvcNames) {
    Assert.assertEquals(ASSERT_BAD_TEST_SERVICE_COUNT, inTargetCount, inSvcNames.length);

    PolicyGateway.getInstance();
    PGConfiguration cfg = PolicyGateway.getPGConfiguration();
    Assert.assertNotNull(ASSERT_NULL_CONFIG, cfg);
    // Count and membership come from the serviceManager bean; the configuration fetched above is
    // only checked to be non-null.
    Assert.assertEquals(ASSERT_BAD_SERVICE_COUNT, inTargetCount, getServiceManager().size());

    for(int ndx = 0; ndx < inTargetCount; ndx++) {
      String nextName = inSvcNames[ndx];
      Assert.assertNotNull(ASSERT_NULL_SERVICE_NAME, nextName);

      // Looks up each expected name by service name; the size check above ensures there are no
      // extra services.
      boolean found = getServiceManager().contains(nextName);
      Assert.assertTrue(ASSERT_BAD_SERVICE_NAME, found);
    }
  }
  
  // Install a mock PG configuration if the current one is not a mock
  protected void initializeMockConfig() {
    PolicyGateway pg = PolicyGateway.getInstance();
    PGConfiguration cfg = PolicyGateway.getPGConfiguration();
    Assert.assertNotNull(ASSERT_NULL_CONFIG, cfg);
    
    // An existing mock stays in place with whatever it holds; only a configuration that is not a
    // mock is replaced by a new MockPgConfig.
    if (!(cfg instanceof MockPgConfig)) {
      MockPgConfig pgConfig = new MockPgConfig();
      pg.setPgConfiguration(pgConfig);
    }
  }

  // Check that there are no spurious cluster members in scope, other than (optionally) the local node
  protected void checkForUnwantedClusterMembers() {
    // first, get the test cluster manager
    ClusterManagerMock mock = getClusterMgrMock();
    Assert.assertNotNull(ASSERT_NULL_CLUSTER_MGR, mock);

    // next, check the cluster itself for spurious members
    CacheCluster cl = null;

    // try the Terracotta cluster first, then fall back to the NONE scheme
    try {
      // If the clustered scheme is not available, getCluster throws
      // ClusterSchemeNotAvailableException. That exception and a null result both lead to the NONE
      // scheme lookup below.
      cl = mock.getDefaultCacheManager().getCluster(ClusterScheme.TERRACOTTA);
    } catch (ClusterSchemeNotAvailableException csnae) {
      cl = null;
    }

    if (cl == null) // we did not have a Terracotta cluster, let's see if the NONE cluster is present
    {
      cl = mock.getDefaultCacheManager().getCluster(ClusterScheme.NONE);
    }

    Assert.assertNotNull(ASSERT_NULL_CLUSTER, cl);
    
    Collection<ClusterNode> nodes = cl.getNodes();
    Assert.assertNotNull(ASSERT_NULL_NODES_LIST, nodes);
    // At most one node is allowed, which would be the local node, so a second member visible to
    // the cache manager fails the test; zero nodes also passes.
    Assert.assertTrue(ASSERT_TOO_MANY_NODES, nodes.size() <= 1);
  }

  protected CacheManager getCacheManager() {
    // Every cache helper in this class goes through this bean, so they all share one set of
    // caches.
    CacheManager returnMgr = (CacheManager) ConfigUtil.getInstance().getBean("PgMenSharedCacheManager");
    Assert.assertNotNull(ASSERT_NULL_CACHE_MGR, returnMgr);
    return returnMgr;
  }

  // Create a generic test Virtual Service Description (wrapped in Document form)
  protected Document createTestVsd(String inSvcName, String inSvcKey) {
    String vsdStr = createTestVsdString(inSvcName, inSvcKey);
    DocHelper docHelper = new DocHelper();
    // getBytes() encodes with the platform default charset before DocHelper parses the bytes.
    return docHelper.parseDocument(vsdStr.getBytes());
  }

  /**
   * The VSD template is split into three pieces around the name and key attribute values;
   * createTestVsdString joins them in order.
   */
  protected final static String vsdXml_preSvcName =
      "<service xmlns='http://ws.apache.org/ns/synapse' name='";
  protected final static String vsdXml_svcNameToKey =
      "' cs_service_key='";
  protected final static String vsdXml_postSvcKey =
      "'>"
          + "  <resources>"
          + "    <wsdl>"
          + "      <wsdl:definitions xmlns:axis2='http://services.samples'"
          + "                        xmlns:http='http://schemas.xmlsoap.org/wsdl/http/'"
          + "                        xmlns:mime='http://schemas.xmlsoap.org/wsdl/mime/'"
          + "                        xmlns:soap12='http://schemas.xmlsoap.org/wsdl/soap12/'"
          + "                        xmlns:ns1='http://services.samples/xsd'"
          + "                        xmlns:soap='http://schemas.xmlsoap.org/wsdl/soap/'"
          + "                        xmlns:wsdl='http://schemas.xmlsoap.org/wsdl/'"
          + "                        targetNamespace='http://services.samples'>"
          + "        <wsdl:documentation>SimpleStockQuoteService</wsdl:documentation>"
          + "        <wsdl:types>"
          + "          <xs:schema xmlns:ax21='http://services.samples/xsd'"
          + "                     xmlns:xs='http://www.w3.org/2001/XMLSchema'"
          + "                     targetNamespace='http://services.samples/xsd'"
          + "                     attributeFormDefault='qualified'"
          + "                     elementFormDefault='qualified'>"
          + "            <xs:element name='getQuote'>"
          + "              <xs:complexType>"
          + "                <xs:sequence>"
          + "                  <xs:element name='request' type='ax21:GetQuote'/>"
          + "                </xs:sequence>"
          + "              </xs:complexType>"
          + "            </xs:element>"
          + "            <xs:element name='GetQuote' type='ax21:GetQuote'/>"
          + "            <xs:complexType name='GetQuote'>"
          + "              <xs:sequence>"
          + "                <xs:element name='symbol' type='xs:string'/>"
          + "              </xs:sequence>"
          + "            </xs:complexType>"
          + "            <xs:element name='getQuoteResponse'>"
          + "              <xs:complexType>"
          + "                <xs:sequence>"
          + "                  <xs:element name='return' type='ax21:GetQuoteResponse'/>"
          + "                </xs:sequence>"
          + "              </xs:complexType>"
          + "            </xs:element>"
          + "            <xs:element name='GetQuoteResponse' type='ax21:GetQuoteResponse'/>"
          + "            <xs:complexType name='GetQuoteResponse'>"
          + "              <xs:sequence>"
          + "                <xs:element name='change' type='xs:double'/>"
          + "                <xs:element name='earnings' type='xs:double'/>"
          + "                <xs:element name='high' type='xs:double'/>"
          + "                <xs:element name='last' type='xs:double'/>"
          + "                <xs:element name='lastTradeTimestamp' type='xs:string'/>"
          + "                <xs:element name='low' type='xs:double'/>"
          + "                <xs:element name='marketCap' type='xs:double'/>"
          + "                <xs:element name='name' type='xs:string'/>"
          + "                <xs:element name='open' type='xs:double'/>"
          + "                <xs:element name='peRatio' type='xs:double'/>"
          + "                <xs:element name='percentageChange' type='xs:double'/>"
          + "                <xs:element name='prevClose' type='xs:double'/>"
          + "                <xs:element name='symbol' type='xs:string'/>"
          + "                <xs:element name='volume' type='xs:int'/>"
          + "              </xs:sequence>"
          + "            </xs:complexType>"
          + "            <xs:element name='placeOrder'>"
          + "              <xs:complexType>"
          + "                <xs:sequence>"
          + "                  <xs:element name='order' type='ax21:PlaceOrder'/>"
          + "                </xs:sequence>"
          + "              </xs:complexType>"
          + "            </xs:element>"
          + "            <xs:element name='PlaceOrder' type='ax21:PlaceOrder'/>"
          + "            <xs:complexType name='PlaceOrder'>"
          + "              <xs:sequence>"
          + "                <xs:element name='price' type='xs:double'/>"
          + "                <xs:element name='quantity' type='xs:int'/>"
          + "                <xs:element name='symbol' type='xs:string'/>"
          + "              </xs:sequence>"
          + "            </xs:complexType>"
          + "          </xs:schema>"
          + "        </wsdl:types>"
          + "        <wsdl:message name='placeOrderMessage'>"
          + "          <wsdl:part name='part1' element='ns1:placeOrder'/>"
          + "        </wsdl:message>"
          + "        <wsdl:message name='getQuoteMessage'>"
          + "          <wsdl:part name='part1' element='ns1:getQuote'/>"
          + "        </wsdl:message>"
          + "        <wsdl:message name='getQuoteResponseMessage'>"
          + "          <wsdl:part name='part1' element='ns1:getQuoteResponse'/>"
          + "        </wsdl:message>"
          + "        <wsdl:portType name='SimpleStockQuoteServicePortType'>"
          + "          <wsdl:operation name='placeOrder'>"
          + "            <wsdl:input xmlns:wsaw='http://www.w3.org/2006/05/addressing/wsdl'"
          + "                        message='axis2:placeOrderMessage' wsaw:Action='urn:placeOrder'/>"
          + "          </wsdl:operation>"
          + "          <wsdl:operation name='getQuote'>"
          + "            <wsdl:input xmlns:wsaw='http://www.w3.org/2006/05/addressing/wsdl'"
          + "                        message='axis2:getQuoteMessage' wsaw:Action='urn:getQuote'/>"
          + "            <wsdl:output xmlns:wsaw='http://www.w3.org/2006/05/addressing/wsdl'"
          + "                         message='axis2:getQuoteResponseMessage'"
          + "                         wsaw:Action='http://services.samples/SimpleStockQuoteServicePortType/getQuoteResponse'/>"
          + "          </wsdl:operation>"
          + "        </wsdl:portType>"
          + "        <wsdl:binding name='SimpleStockQuoteServiceSOAP11Binding'"
          + "                      type='axis2:SimpleStockQuoteServicePortType'>"
          + "          <soap:binding transport='http://schemas.xmlsoap.org/soap/http' style='document'/>"
          + "          <wsdl:operation name='placeOrder'>"
          + "            <soap:operation soapAction='urn:placeOrder' style='document'/>"
          + "            <wsdl:input>"
          + "              <soap:body use='literal'/>"
          + "            </wsdl:input>"
          + "          </wsdl:operation>"
          + "          <wsdl:operation name='getQuote'>"
          + "            <soap:operation soapAction='urn:getQuote' style='document'/>"
          + "            <wsdl:input>"
          + "              <soap:body use='literal'/>"
          + "            </wsdl:input>"
          + "            <wsdl:output>"
          + "              <soap:body use='literal'/>"
          + "            </wsdl:output>"
          + "          </wsdl:operation>"
          + "        </wsdl:binding>"
          + "        <wsdl:service name='SimpleStockQuoteService'>"
          + "          <wsdl:port name='SimpleStockQuoteServiceSOAP11port_http'"
          + "                     binding='axis2:SimpleStockQuoteServiceSOAP11Binding'>"
          + "            <soap:address location='@vsd.base.url@/validPGService'/>"
          + "          </wsdl:port>"
          + "        </wsdl:service>"
          + "      </wsdl:definitions>"
          + "    </wsdl>"
          + "  </resources>"
          + "  <definition>"
          + "    <inSequence>"
          + "      <send>"
          + "        <endpoint>"
          + "           <suspendDurationOnFailue>5</suspendDurationOnFailue>"
          + "          <address uri='@native.base.url@/SimpleStockQuoteService'/>"
          + "        </endpoint>"
          + "      </send>"
          + "    </inSequence>"
          + "    <outSequence>"
          + "      <send/>"
          + "    </outSequence>"
          + "  </definition>"
          + "</service>";

  protected String createTestVsdString(String inSvcName, String inSvcKey) {
    // Inserts name and key unescaped into single-quoted attributes, so values containing a single
    // quote, '<' or '&' would give malformed XML. Example: name 'A' and key 'K' give a root
    // element beginning service ... name='A' cs_service_key='K'.
    return (vsdXml_preSvcName +
        inSvcName +
        vsdXml_svcNameToKey +
        inSvcKey +
        vsdXml_postSvcKey);
  }

  protected void napFor(long inMillis, String inNapper) {
    // A zero or negative request becomes a 50 ms nap: napFor(0, "x") sleeps 50 ms and napFor(200,
    // "x") sleeps 200 ms.
    long napMillis = ((inMillis > 0) ? inMillis : 50);
    
    try {
      Thread.sleep(napMillis);
    }
    catch(InterruptedException ie) {
      // An interrupt ends the nap early and is only logged with the caller's label; the method
      // then returns normally.
      System.err.println("nap of " + napMillis + " ms from " + inNapper + " interrupted: " + ie);
      ie.printStackTrace(System.err);
    }
  }

  protected void failUnexpected(Throwable inExcept, String inSource) {
    // Produces text such as 'Unexpected exception, setup caught this:
    // type(java.lang.IllegalStateException), msg(boom)'. A null inExcept throws
    // NullPointerException before Assert.fail runs.
    String msg = FAIL_EXCEPT + ", " + inSource + " caught this: type(" + inExcept.getClass().getName() + "), msg(" + inExcept.getLocalizedMessage() + ")";
    Assert.fail(msg);
  }

  protected void checkString(String inExpectedValue, String inActualValue, String inErrorString) {
    // A null expected value requires a null actual value; otherwise equality is asserted, which
    // also fails when the actual value is null.
    if (inExpectedValue == null) {
      Assert.assertNull(inErrorString, inActualValue);
    }
    else {
      Assert.assertEquals(inErrorString, inExpectedValue, inActualValue);
    }
  }

  /**
   * Simply check a String for the uppercase word "OK"
   * @param inCodeString String from a returned status code object
   * @return boolean true if we found OK, or false if we did not
   */
  protected boolean interpretStatusCode(String inCodeString) {
    boolean rc = false;

    if (neitherNullNorEmpty(inCodeString)) {
      // A case-sensitive substring test: 'OK' and 'STATUS_OK' give true, 'ok' gives false, and
      // null or empty input gives false without calling contains.
      rc = ((inCodeString.contains("OK")));
    }

    return rc;
  }

  /**
   * Check a String to see if it is neither null nor empty.
   * @param inString String-under-test
   * @return boolean True if the String has content
   */
  protected boolean neitherNullNorEmpty(String inString) {
    // Delegates the null-or-empty test to CollectionUtils.
    return CollectionUtils.neitherNullNorEmpty(inString);
  }

  protected void warn(String inMsg) {
    // Writes to the root logger, which initTestConfig set to INFO, so warnings pass that
    // threshold.
    Logger.getRootLogger().warn(inMsg);
  }

  protected void error(String inMsg) {
    // Writes at error level to the same root logger.
    Logger.getRootLogger().error(inMsg);
  }

  // create an update request for the service name with consumer names built from a prefix and a count
  protected RegisteredConsumerNamesUpdateInput createUpdateRequest(String inSvcName,
      String inConsumerPrefix, int inConsumerCount) {
    RegisteredConsumerNamesUpdateInput returnReq = new RegisteredConsumerNamesUpdateInput();
    returnReq.setServiceName(inSvcName);
    // Names come from createConsumerNames; for example, prefix 'c' and count 3 give c0, c1, c2.
    List<String> consumerNames = createConsumerNames(inConsumerPrefix, inConsumerCount);
    returnReq.setConsumerNames(consumerNames);
    long nowMillis = System.currentTimeMillis();
    // Modified is 1200 ms in the past, as in the other request builders.
    returnReq.setModified(millisToCalendar(nowMillis - 1200));
    return returnReq;
  }

  protected RegisteredConsumerNamesUpdateInput createUpdateRequest(String inSvcName, List<String> inConsumerNames) {
    RegisteredConsumerNamesUpdateInput returnReq = new RegisteredConsumerNamesUpdateInput();
    returnReq.setServiceName(inSvcName);
    // Hands the caller's list to setConsumerNames as given; whether it is copied depends on that
    // setter.
    returnReq.setConsumerNames(inConsumerNames);
    long nowMillis = System.currentTimeMillis();
    returnReq.setModified(millisToCalendar(nowMillis - 1200));
    return returnReq;
  }

  protected List<String> createConsumerNames(String inConsumerPrefix, int inCount) {
    List<String> returnNames = new ArrayList<String>();
    // A zero or negative count gives an empty list. Indexes start at 0, so the last name ends in
    // inCount - 1, and names are not zero-padded: 'c9' precedes 'c10'.
    for(int ndx = 0; ndx < inCount; ndx++) {
      returnNames.add(inConsumerPrefix + String.valueOf(ndx));
    }

    return returnNames;
  }

  protected BaseClusterDeploymentHelper getBaseHelper() {
    // Builds a new helper on each call, and both of its deployer factory methods also build a new
    // deployer on each call, so no deployer instance is shared between calls.
    return new BaseClusterDeploymentHelper() { 
      // deployers that take their service factory from PGServiceFactoryUtil
      @Override
      protected ClusteredServiceDeployer getClusteredServiceDeployer() {
        return new ClusteredServiceDeployer() {
          @Override
          protected PGServiceFactory getServiceFactory() {
            // The clustered deployer takes its service factory from PGServiceFactoryUtil, looked
            // up each time the method is called.
            return PGServiceFactoryUtil.getServiceFactory();
          }
        };
      }

      @Override
      protected VirtualServiceDeployer getVirtualServiceDeployer() {
        return new VirtualServiceDeployer() {
          @Override
          protected PGServiceFactory getServiceFactory() {
            // The virtual service deployer uses the same PGServiceFactoryUtil lookup as the
            // clustered deployer above.
            return PGServiceFactoryUtil.getServiceFactory();
          }
        };
      }
    };
  }

  public ServiceManager getServiceManager(){
    // Unlike most bean getters here, it has no null or type check; emptyConfig and
    // checkDeployedServices call size() or contains() on the result directly.
    return (ServiceManager) ConfigUtil.getInstance().getBean("serviceManager");
  }
}
