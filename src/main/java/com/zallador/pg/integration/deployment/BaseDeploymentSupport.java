/*
 * Provides the shared fixture for push-deployment integration tests: a static initializer points
 * the application's configuration at a test resource directory and Spring file, then wires the
 * mock PG configuration and a fixed target name into the PolicyGateway singleton. Subclasses use
 * the getters to pull mock beans (consumer manager, deployer, proxy loader, cluster manager, cache
 * manager) from the ConfigUtil bean context, and each getter asserts the bean's presence and mock
 * type before casting it. Builders create deploy, undeploy, consumer and registered-names request
 * objects plus VSD XML from a fixed template, with timestamps set a little before the current
 * time. The empty/initialize helpers reset caches, the deployer and the consumer manager between
 * tests, and the check helpers assert counts and names against those same shared singletons. All
 * state lives in application-wide singletons, so each test must reset whatever earlier tests
 * changed.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.cluster.ClusterManagerMock;
import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.config.IPGServiceDeployer;
import com.zallador.pg.config.PGConfiguration;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.ProxyLoader;
import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.integration.deployment.data.DeployedVsInfo;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationRemoveInput;
import com.zallador.pg.integration.deployment.model.ConsumerApplicationUpdateInput;
import com.zallador.pg.integration.deployment.model.RegisteredConsumerNamesUpdateInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceDeployInput;
import com.zallador.pg.integration.deployment.model.VirtualServiceUndeployInput;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.ConsumerApplicationsCache;
import com.zallador.pg.pgmen.cache.VirtualServicesCache;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.DefaultG8dEventLayout;
import com.webmethods.sc.xml.DocHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;
import org.w3c.dom.Document;

public abstract class BaseDeploymentSupport {

	/**
	 * Assertion and failure messages shared by subclasses. Several end in ": " or "for " because
	 * callers append a status, type or field name to them, as checkTimes does with "svc update".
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
	protected static final String ASSERT_NULL_NAMES_MGR = "Expected non-null registered consumer names manager";
	protected static final String ASSERT_BAD_NAMES_MGR_TYPE = "Unexpected registered consumer names manager data type";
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
	protected static final String ASSERT_NULL_TEST_RANGE = "Expected non-null IP range pair";
	protected static final String ASSERT_BAD_TEST_RANGE_SIZE = "Unexpected size for IP range pair";
	protected static final String ASSERT_NULL_SERVICES = "Expected non-null virtual services collection";
	protected static final String ASSERT_BAD_SERVICE_COUNT = "Unexpected number of virtual services";
	protected static final String ASSERT_BAD_TEST_SERVICE_COUNT = "Unexpected number of target test services";
	protected static final String ASSERT_NULL_SERVICE = "Expected non-null virtual service reference";
	protected static final String ASSERT_NULL_SERVICE_NAME = "Expected non-null virtual service name reference";
	protected static final String ASSERT_BAD_SERVICE_NAME = "Unexpected virtual service name";
	protected static final String ASSERT_BAD_SERVICE_DEPLOY_STATUS = "Unexpected virtual service deploy status: ";
	protected static final String ASSERT_BAD_SERVICE_UNDEPLOY_STATUS = "Unexpected virtual service undeploy status: ";
	protected static final String ASSERT_NULL_TARGET_NAME = "Expected non-null target name reference";
	protected static final String ASSERT_BAD_TARGET_NAME = "Unexpected target name";
	protected static final String ASSERT_BAD_CACHE_STATE = "Expected cache state to allow updating";
	protected static final String ASSERT_NULL_SERVICE_INFO = "Expected non-null deployed virtual service info reference";
	protected static final String FAIL_BAD_MEMBERS_COUNT = "Unexpected number of members in cluster";
	protected static final String ASSERT_NULL_DEPLOY_SVC_RESPONSE = "Expected non-null deploy virtual service response reference";
	protected static final String ASSERT_NULL_UNDEPLOY_SVC_RESPONSE = "Expected non-null undeploy virtual service response reference";
	protected static final String ASSERT_NULL_UPDATE_CONSUMER_RESPONSE = "Expected non-null udpate consumer application response reference";
	protected static final String ASSERT_NULL_REMOVE_CONSUMER_RESPONSE = "Expected non-null remove consumer application response reference";
	protected static final String FAIL_EXCEPT = "Unexpected exception";

	/**
	 * Fixed names and keys used to build test services and consumers. The same target name is set
	 * on PolicyGateway at start-up and stamped into every deploy and undeploy input, so requests
	 * built here match the configured target.
	 */
	protected static final String TEST_TARGET_NAME = "TestTargetName";
	protected static final String TEST_SVC_KEY_1 = "TestDeployedServiceKey";
	protected static final String TEST_SVC_NAME_1 = "TestDeployedServiceName";
	/**
	 * Schema version written into every deploy input by createDeployInput, including inputs built
	 * for undeploy tests; TEST_UNDEPLOY_VSD_SCHEMA is not referenced anywhere in this class.
	 */
	public final static String TEST_VSD_SCHEMA = "v0.0.1";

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
	 * Host strings that serve both as identification tokens on a request (populateRequestTokens)
	 * and as the token array on a Consumer POJO (createTestConsumer), so a request and a consumer
	 * built from the same name and key carry the same tokens.
	 */
	final static String[] TEST_CONSUMER_HOSTS = { "TestHostFirst",
			"TestHostSecond", "TestHostThird", "TestHostFourth" };

	/**
	 * Each entry is two addresses joined by a hyphen. populateConsumerIps splits it with
	 * parseRange into a start/end pair, while populateRequestIps passes the whole string
	 * unchanged, so requests and POJOs hold the same ranges in two different forms.
	 */
	final static String[] TEST_CONSUMER_IPS = { "000.000.000.001-000.000.000.001",
			"203.0.113.10-203.0.113.20" };

	static {
		// force test properties to config
		initTestConfig();
	}

	// setup the test configuration and logging
	protected static void initTestConfig() {
		// Logging comes first so that output from the configuration load below already reaches the
		// console appender.
		setupLogging(Level.INFO);

		// Resolved on the classpath through getResource; if the directory is absent, getResource
		// returns null and the chained getPath() throws, which aborts class initialization and
		// every subclass test with it.
		String synHome = "/resources/conf/integrationTest/resources";
		File synDir = new File(BaseDeploymentSupport.class.getResource(synHome)
				.getPath());
		// Both system properties are set before ConfigUtil.init() so they are already in place
		// when the bean context is built.
		System.setProperty("synapse.home", synDir.getAbsolutePath());
		String cfgFile = "pg-config-push-deploy.xml";
		System.setProperty("pg.spring.config.file", cfgFile);

		// After init the bean context exists, so getConfig() below can look up and type-check the
		// "pgconfiguration" bean. Calling it before init would run its assertions against a
		// context that has not been loaded.
		ConfigUtil cutil = ConfigUtil.getInstance();
		cutil.init();

		// The PolicyGateway singleton receives the Spring MockPgConfig bean itself, so
		// checkDeployedServices and initializeMockConfig see the same instance the beans use.
		PolicyGateway.getInstance().setPgConfiguration(getConfig());
		PolicyGateway.getInstance().setTargetName(TEST_TARGET_NAME);
	}

	// setup Logging
	private static void setupLogging(Level inLevel) {
		// Attaches a console appender that writes to standard error with the imported event layout
		// and sets the root level to the given level; the appender is activated before being
		// attached so its target and layout are applied.
		Logger rootLogger = org.apache.log4j.Logger.getRootLogger();
		ConsoleAppender ca = new ConsoleAppender();
		ca.setTarget("System.err");
		ca.setLayout(new DefaultG8dEventLayout(Locale.US));
		ca.setName("LocalConsole");
		ca.activateOptions();
		rootLogger.addAppender(ca);

		Logger.getRootLogger().addAppender(ca);
		rootLogger.setLevel(inLevel);

	}

	// ensure an empty Consumer Manager
	protected void initializeConsumerMgr() {
		// Clearing comes first, then the key check confirms that removeAllConsumers left the
		// bean's key collection non-null and empty.
		emptyConsumerManager();

		Collection<String> consumerKeys = getConsumerKeys();
		Assert.assertNotNull(ASSERT_NULL_CONSUMERS, consumerKeys);
		Assert.assertEquals(ASSERT_BAD_CONSUMER_COUNT, 0, consumerKeys.size());
	}

	// empty all consumers
	protected void emptyConsumerManager() {
		// Goes through getConsumerManager, so the call fails the test unless both the bean and the
		// singleton are MockConsumerManager instances.
		ConsumerManager cMgr = getConsumerManager();
		cMgr.removeAllConsumers();
	}

	// retrieve the Mock Consumer Manager
	protected MockConsumerManager getConsumerManager() {

		// check the pg consumer Manager
		ConsumerManager cMgr = (ConsumerManager) ConfigUtil.getInstance()
				.getBean("consumerManager");
		// The bean is type-checked here as well as the static ConsumerManager.getInstance()
		// result, because code inside the Consumer POJO reaches the manager through the singleton.
		// Only the bean is returned; the singleton is only asserted to be a mock, not to be the
		// same object.
		Assert.assertNotNull(ASSERT_NULL_CONSUMER_MGR, cMgr);
		Assert.assertTrue(ASSERT_BAD_CONSUMER_MGR_TYPE,
				cMgr instanceof MockConsumerManager);

		// check the instance that is used from within the Consumer POJO
		ConsumerManager cMgrsMgr = ConsumerManager.getInstance();
		Assert.assertNotNull(ASSERT_NULL_CONSUMER_MGR, cMgrsMgr);
		Assert.assertTrue(ASSERT_BAD_CONSUMER_MGR_TYPE,
				cMgrsMgr instanceof MockConsumerManager);

		// return the known good Mock Consumer Manager
		return (MockConsumerManager) cMgr;
	}

	// retrieve a Mock configured Registered Consumer Names Manager
	protected MockRegisteredConsumerNamesManager getRegisteredNamesManager() {
		// Looks up the "registeredNamesManager" bean and fails the test unless it is non-null and
		// a MockRegisteredConsumerNamesManager, so callers can use mock-only methods on the
		// result.
		RegisteredConsumerNamesManager rcnMgr = (RegisteredConsumerNamesManager) ConfigUtil
				.getInstance().getBean("registeredNamesManager");
		Assert.assertNotNull(ASSERT_NULL_NAMES_MGR, rcnMgr);
		Assert.assertTrue(ASSERT_BAD_NAMES_MGR_TYPE,
				rcnMgr instanceof MockRegisteredConsumerNamesManager);

		return (MockRegisteredConsumerNamesManager) rcnMgr;
	}

	// ensure the config is empty
	protected void emptyConfig() {
		// Shutting the mock deployer down is expected to clear every deployed service. The three
		// assertions then require zero entries in the ServiceManager bean and zero deployed and
		// undeployed counts in the deployer; any leftover makes the test fail at setup.
		MockServiceDeployer deployer = getDeployer();
		deployer.shutdown();
		Assert.assertEquals(ASSERT_BAD_SERVICE_COUNT, 0, getServiceManager()
				.size());
		Assert.assertEquals(ASSERT_BAD_SERVICE_COUNT, 0,
				deployer.getDeployedServicesCount());
		Assert.assertEquals(ASSERT_BAD_SERVICE_COUNT, 0,
				deployer.getUndeployedServicesCount());
	}

	// populate the Proxy Loader with some virtual services, return an empty
	// list
	protected List<PGService> loadTestServices() {
		// The loader is reset before adding, which makes the counts below exact. After the two
		// template VSDs are added as not loaded, the loader must report 0 loaded and 2 not loaded.
		MockProxyLoader mockLoader = getMockLoader();
		mockLoader.reset();

		List<PGService> returnList = new ArrayList<PGService>();
		String vsdStr = createTestVsdString(TEST_SVC_NAME_1, TEST_SVC_KEY_1);
		DeployedVsInfo svc = mockLoader.addProxyNotLoaded(vsdStr);
		Assert.assertNotNull(ASSERT_NULL_SERVICE, svc);

		vsdStr = createTestVsdString(TEST_SVC_NAME_2, TEST_SVC_KEY_2);
		svc = mockLoader.addProxyNotLoaded(vsdStr);
		Assert.assertNotNull(ASSERT_NULL_SERVICE, svc);

		Assert.assertEquals(ASSERT_BAD_SERVICE_COUNT, 0,
				mockLoader.countProxiesLoaded());
		Assert.assertEquals(ASSERT_BAD_SERVICE_COUNT, 2,
				mockLoader.countProxiesNotLoaded());

		return returnList;
	}

	// get the Mock PG Configuration
	protected static MockPgConfig getConfig() {
		// Static so the static initializer can call it. It asserts the bean is non-null and a
		// MockPgConfig before the cast, so a misconfigured Spring file fails the test here instead
		// of raising ClassCastException.
		PGConfiguration pgCfg = (PGConfiguration) ConfigUtil.getInstance()
				.getBean("pgconfiguration");
		Assert.assertNotNull(ASSERT_NULL_PG_CONFIG, pgCfg);
		Assert.assertTrue(ASSERT_BAD_PG_CONFIG_TYPE,
				pgCfg instanceof MockPgConfig);

		return (MockPgConfig) pgCfg;
	}

	// get the Mock Service Deployer
	protected static MockServiceDeployer getDeployer() {
		// Fails the test unless the "pgservicedeployer" bean is a MockServiceDeployer; a null bean
		// also fails, because instanceof is false for null.
		IPGServiceDeployer pgCfg = (IPGServiceDeployer) ConfigUtil
				.getInstance().getBean("pgservicedeployer");
		Assert.assertTrue(ASSERT_BAD_PG_CONFIG_TYPE,
				pgCfg instanceof MockServiceDeployer);

		return (MockServiceDeployer) pgCfg;
	}

	// get the Mock Proxy Loader
	protected static MockProxyLoader getMockLoader() {
		// The detour through Object lets both the instanceof check and the cast compile whatever
		// the declared relationship between ProxyLoader and MockProxyLoader is.
		ProxyLoader loader = (ProxyLoader) ConfigUtil.getInstance().getBean(
				"proxyLoader");
		Assert.assertNotNull(ASSERT_NULL_PG_CONFIG, loader);
		Assert.assertTrue(ASSERT_BAD_PG_CONFIG_TYPE,
				(Object) loader instanceof MockProxyLoader);

		return (MockProxyLoader) (Object) loader;
	}

	// empty all entries in the Consumer Applications cache
	protected void emptyConsumerCache() {
		// Removes each cached consumer by its name, not its key. This relies on listEntries
		// returning a set that can be iterated while entries are removed from the cache.
		ConsumerApplicationsCache cache = getCacheManager()
				.getConsumerApplicationsCache();
		Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
		Set<Consumer> entries = cache.listEntries();
		for (Consumer nextConsumer : entries) {
			cache.remove(nextConsumer.getName());
		}

	}

	// remove all entries in the virtual service cache
	protected void emptyServiceCache() {
		// Entries are removed by service name, and the set is then fetched again to confirm that
		// the cache reports zero entries.
		VirtualServicesCache cache = getCacheManager()
				.getVirtualServicesCache();
		Set<DeployedVsInfo> entries = cache.listEntries();
		Assert.assertNotNull(ASSERT_NULL_CACHE, cache);

		for (DeployedVsInfo nextInfo : entries) {
			cache.remove(nextInfo.getServiceName());
		}

		entries = cache.listEntries();
		Assert.assertNotNull(ASSERT_NULL_CACHE, entries);
		Assert.assertEquals(ASSERT_BAD_SERVICE_COUNT, 0, entries.size());
	}

	// retrieve the cache's value for the last service update time
	protected Date getPreviousServiceUpdateTime() {
		// A null cached time is replaced by the current time through fixTime, so callers never
		// receive null.
		ClusterStatusCache cache = getCacheManager().getClusterStatusCache();
		Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
		return fixTime(cache.getLastServiceUpdateTime());
	}

	// set the cache's last service update time
	protected void setPreviousServiceUpdateTime(Date inDate) {
		// A null date fails the test before the cache is touched, so the cache is never set to
		// null through this helper.
		Assert.assertNotNull(ASSERT_NULL_DATE, inDate);

		ClusterStatusCache cache = getCacheManager().getClusterStatusCache();
		Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
		cache.setLastServiceUpdateTime(inDate);
	}

	// fix a null Date time, substituting the current time
	protected Date fixTime(Date inDate) {
		// Only null is replaced. For example, an unset cache time becomes the instant of this
		// call, which is later than any time captured before it.
		return (inDate == null ? new Date() : inDate);
	}

	// retrieve the cache's value for the last consumer update time
	protected Date getPreviousConsumerUpdateTime() {
		// Same pattern as the service time: null becomes now.
		ClusterStatusCache cache = getCacheManager().getClusterStatusCache();
		Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
		return fixTime(cache.getLastConsumerUpdateTime());
	}

	// set the cache's last consumer update time
	protected void setPreviousConsumerUpdateTime(Date inDate) {
		Assert.assertNotNull(ASSERT_NULL_DATE, inDate);

		ClusterStatusCache cache = getCacheManager().getClusterStatusCache();
		Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
		cache.setLastConsumerUpdateTime(inDate);
	}

	// ensure the cached date/time values against given times
	protected void checkTimes(Date inSvcUpdTime, boolean inMustMatchVs,
			Date inConUpdTime, boolean inMustMatchCa) {
		// check service updated time
		Date svcUpdateTime = getPreviousServiceUpdateTime();
		Assert.assertNotNull(ASSERT_NULL_TIME, svcUpdateTime);

		// With inMustMatchVs true, the cached time must equal the given one to the millisecond.
		// Otherwise it must be strictly later: given 1000 ms, a cached 1001 ms passes and 1000 ms
		// fails. Because getPreviousServiceUpdateTime turns null into now, an unset cached time
		// also passes the "later" branch when the given time lies in the past. A null inSvcUpdTime
		// throws NullPointerException here.
		long timeDiff = svcUpdateTime.getTime() - inSvcUpdTime.getTime();
		if (inMustMatchVs) {
			Assert.assertEquals(ASSERT_BAD_TIME + "svc update", 0, timeDiff);
		} else {
			Assert.assertTrue(ASSERT_BAD_TIME + "svc update", timeDiff > 0);
		}

		// check consumer application updated time
		Date consumerUpdateTime = getPreviousConsumerUpdateTime();
		Assert.assertNotNull(ASSERT_NULL_TIME, consumerUpdateTime);

		// The consumer time follows the same rule, driven by inMustMatchCa: an exact match when it
		// is true, a strictly later cached time when it is false.
		timeDiff = consumerUpdateTime.getTime() - inConUpdTime.getTime();
		if (inMustMatchCa) {
			Assert.assertEquals(ASSERT_BAD_TIME + "consumer update", 0,
					timeDiff);
		} else {
			Assert.assertTrue(ASSERT_BAD_TIME + "consumer update",
					timeDiff > 0);
		}

	}

	// modify the clusterManagerMock `isClustered` property
	protected void setClustered(boolean inFlag) {
		// Fails unless the "clusterManager" bean is a ClusterManagerMock, then flips its clustered
		// flag. Code that reads this bean sees the change for the rest of the run unless it is
		// reset.
		Clusterable clusterMgr = (Clusterable) ConfigUtil.getInstance()
				.getBean("clusterManager");
		Assert.assertNotNull(ASSERT_NULL_CLUSTER_MGR, clusterMgr);
		Assert.assertTrue(ASSERT_BAD_CLUSTER_MGR_TYPE,
				clusterMgr instanceof ClusterManagerMock);

		ClusterManagerMock mock = (ClusterManagerMock) clusterMgr;
		mock.setClustered(inFlag);
	}

	// set the cache's state to RUNNING
	protected void cacheStateToRunning() {
		// Moves the shared cluster status cache into its running state; no result is checked.
		ClusterStatusCache cache = getCacheManager().getClusterStatusCache();
		Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
		cache.stateToRunning();
	}

	// set the cache state to allow updating using the deployer
	protected void cacheStateToUpdating() {
		ClusterStatusCache cache = getCacheManager().getClusterStatusCache();
		Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
		// stateToInitIfRequired must return true, otherwise the test fails with the message that
		// the cache state does not allow updating.
		Assert.assertTrue(ASSERT_BAD_CACHE_STATE, cache.stateToInitIfRequired());
	}

	// force the cache state to BLANK
	protected void cacheStateToBlank() {
		ClusterStatusCache cache = getCacheManager().getClusterStatusCache();
		Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
		// Clears the cache update state with no result check, so it can run from any state between
		// tests.
		cache.resetCacheUpdateState();
	}

	// set the cache state to INITIALIZING
	protected void cacheStateToInitializing() {
		ClusterStatusCache cache = getCacheManager().getClusterStatusCache();
		Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
		// Performs the same call and assertion as cacheStateToUpdating.
		Assert.assertTrue(ASSERT_BAD_CACHE_STATE, cache.stateToInitIfRequired());
	}

	// retrieve all keys in consumer manager
	protected Collection<String> getConsumerKeys() {
		// check the consumer Manager
		ConsumerManager cMgr = (ConsumerManager) ConfigUtil.getInstance()
				.getBean("consumerManager");
		// Reads the bean directly without the mock type checks that getConsumerManager performs,
		// so it works with any ConsumerManager implementation.
		Assert.assertNotNull(ASSERT_NULL_CONSUMER_MGR, cMgr);
		return cMgr.getAllConsumerKeys();
	}

	// populate the virtual services cache with entries
	protected void initializeServicesCacheForDeploy() {
		// Fills the cache with the same two name/key pairs that loadTestServices puts into the
		// proxy loader, so cache and loader describe the same services.
		DeployedVsInfo info = createDeployedVsInfo(TEST_SVC_NAME_1,
				TEST_SVC_KEY_1);
		serviceToCache(info);

		info = createDeployedVsInfo(TEST_SVC_NAME_2, TEST_SVC_KEY_2);
		serviceToCache(info);
	}

	// populate the virtual services cache with an entry
	protected void initializeServiceCacheForUndeploy(String inSvcName,
			String inSvcKey) {
		// Adds a single cached service built from a full deploy input, so it carries a VSD and a
		// deploy date like a deployed service would.
		DeployedVsInfo info = createDeployedVsInfo(inSvcName, inSvcKey);
		serviceToCache(info);
	}

	// add an entry to the virtual services cache
	protected void serviceToCache(DeployedVsInfo inInfo) {
		// Null checks come before add, so a missing cache or info fails the assertion instead of
		// throwing inside the cache.
		VirtualServicesCache cache = getCacheManager()
				.getVirtualServicesCache();
		Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
		Assert.assertNotNull(ASSERT_NULL_SERVICE_INFO, inInfo);
		cache.add(inInfo);
	}

	// populate the deployer configuration with an entry for 'TestUndeploy'
	protected void initializeConfigForUndeploy() {
		// The entry is deployed through the mock deployer, not through the cache, so undeploy
		// tests start with a service the deployer knows about.
		DeployedVsInfo vsInfo = createDeployedVsInfo(TEST_UNDEPLOY_SVC_NAME,
				TEST_UNDEPLOY_SVC_KEY);
		getDeployer().deploy(vsInfo);
	}

	// create a new DeployedVsInfo using virtual service deploy input
	protected DeployedVsInfo createDeployedVsInfo(String inSvcName,
			String inSvcKey) {
		// The info is built from a deploy input with the fixed target, schema version and a
		// template VSD.
		VirtualServiceDeployInput svcInput = createDeployInput(inSvcName,
				inSvcKey);
		return new DeployedVsInfo(svcInput);
	}

	// create an Deploy VS Input for tests
	protected VirtualServiceDeployInput createDeployInput(String inSvcName,
			String inSvcKey) {
		VirtualServiceDeployInput returnSvc = new VirtualServiceDeployInput();
		returnSvc.setTargetName(TEST_TARGET_NAME);
		returnSvc.setKey(inSvcKey);
		returnSvc.setName(inSvcName);
		returnSvc.setVsdSchemaVersion(TEST_VSD_SCHEMA);

		// The deploy date is set 1200 ms before the current time; it is captured once per call, so
		// every input built later carries a later date.
		long nowMillis = System.currentTimeMillis();
		returnSvc.setDeployDate(millisToCalendar(nowMillis - 1200));

		String vsdStr = createTestVsdString(inSvcName, inSvcKey);
		returnSvc.setVsdString(vsdStr);
		return returnSvc;
	}

	// create an UndeployVSInput for tests
	protected VirtualServiceUndeployInput createUndeployInput(String inSvcName,
			String inSvcKey) {
		// Carries only target, key, name and a date 1200 ms in the past; unlike createDeployInput,
		// no VSD or schema version is set.
		VirtualServiceUndeployInput returnSvc = new VirtualServiceUndeployInput();
		returnSvc.setTargetName(TEST_TARGET_NAME);
		returnSvc.setKey(inSvcKey);
		returnSvc.setName(inSvcName);

		long nowMillis = System.currentTimeMillis();
		returnSvc.setDeployDate(millisToCalendar(nowMillis - 1200));

		return returnSvc;
	}

	// create a consumer application update input for tests
	protected ConsumerApplicationUpdateInput createConsumerUpdateInput(
			String inName, String inKey) {
		// Request IP ranges and identification tokens come from the shared test arrays, so each
		// update request carries both address ranges and all four host tokens.
		ConsumerApplicationUpdateInput returnRequest = new ConsumerApplicationUpdateInput();
		returnRequest.setName(inName);
		returnRequest.setKey(inKey);
		returnRequest.setDescription(TEST_CONSUMER_DESC);

		populateRequestIps(returnRequest);
		populateRequestTokens(returnRequest);

		// Both stamps come from one reading of the clock: created is 3600 ms and modified 1200 ms
		// before it, so created always precedes modified by 2400 ms.
		long nowMillis = System.currentTimeMillis();
		returnRequest.setCreated(millisToCalendar(nowMillis - 3600));
		returnRequest.setModified(millisToCalendar(nowMillis - 1200));

		return returnRequest;
	}

	// create a Consumer Remove Input for tests
	protected ConsumerApplicationRemoveInput createConsumerRemoveInput(
			String inName, String inKey) {
		// Only name and key are set; no dates or other fields are filled.
		ConsumerApplicationRemoveInput returnRequest = new ConsumerApplicationRemoveInput();
		returnRequest.setName(inName);
		returnRequest.setKey(inKey);
		return returnRequest;
	}

	// populate the Consumers Cache for Virtual Services Undeploy
	protected void initializeConsumerCacheForUndeploy(String inName,
			String inKey) {
		// The consumer is built with createTestConsumer, so it carries the shared IP ranges,
		// tokens and description.
		Consumer consumer = createTestConsumer(inName, inKey);
		consumerToCache(consumer);
	}

	// add a Consumer to the cache
	protected void consumerToCache(Consumer inConsumer) {
		// Both the cache and the consumer are asserted non-null before add.
		ConsumerApplicationsCache cache = getCacheManager()
				.getConsumerApplicationsCache();
		Assert.assertNotNull(ASSERT_NULL_CACHE, cache);
		Assert.assertNotNull(ASSERT_NULL_CONSUMER, inConsumer);
		cache.add(inConsumer);
	}

	// convert MILLIS to an XMLGregorianCalendar
	protected XMLGregorianCalendar millisToCalendar(long inTimeMillis) {
		// Any exception from DatatypeFactory.newInstance or the conversion fails the test with
		// that exception in the message, so callers never see a checked exception.
		XMLGregorianCalendar returnCal = null;
		try {
			// GregorianCalendar starts in the default time zone and locale; only its instant is
			// replaced, so the XML calendar keeps that zone offset.
			GregorianCalendar gCal = new GregorianCalendar();
			gCal.setTimeInMillis(inTimeMillis);

			returnCal = DatatypeFactory.newInstance()
					.newXMLGregorianCalendar(gCal);
		} catch (Exception e) {
			Assert.fail(FAIL_EXCEPT + e);
		}

		Assert.assertNotNull(ASSERT_NULL_DATE, returnCal);
		return returnCal;
	}

	// create a POJO Consumer for tests
	protected Consumer createTestConsumer(String inName, String inKey) {
		// The consumer is built as not deleted, with both timestamps set from one clock reading,
		// so created and modified are equal.
		Consumer returnConsumer = new Consumer();
		Assert.assertNotNull(ASSERT_NULL_CONSUMER, returnConsumer);

		returnConsumer.setName(inName);
		returnConsumer.setKey(inKey);
		returnConsumer.setDescription(TEST_CONSUMER_DESC);
		returnConsumer.setDeleted(false);

		populateConsumerIps(returnConsumer);
		// The host array is handed over directly as the token array.
		returnConsumer.setTokens(TEST_CONSUMER_HOSTS);

		long now = System.currentTimeMillis();
		returnConsumer.setModified(millisToCalendar(now));
		returnConsumer.setCreated(millisToCalendar(now));

		return returnConsumer;
	}

	// add test ip ranges to POJO consumer 'inConsumer'
	protected void populateConsumerIps(Consumer inConsumer) {
		Assert.assertNotNull(ASSERT_NULL_CONSUMER_INFO, inConsumer);

		for (String nextStr : TEST_CONSUMER_IPS) {
			String addrPair[] = parseRange(nextStr);
			Assert.assertNotNull(ASSERT_NULL_TEST_RANGE, addrPair);
			Assert.assertEquals(ASSERT_BAD_TEST_RANGE_SIZE, 2, addrPair.length);
			inConsumer.addRange(addrPair[0], addrPair[1]);
		}
	}

	// add test ip ranges to request 'inRequest'
	protected void populateRequestIps(ConsumerApplicationUpdateInput inRequest) {
		// Whole range strings are added unsplit; the request keeps the hyphenated form.
		for (String nextStr : TEST_CONSUMER_IPS) {
			inRequest.addIpAddress(nextStr);
		}
	}

	// add test identification tokens to request 'inRequest'
	protected void populateRequestTokens(
			ConsumerApplicationUpdateInput inRequest) {
		// Adds each host string in array order as one identification token.
		for (String nextStr : TEST_CONSUMER_HOSTS) {
			inRequest.addIdentificationToken(nextStr);
		}
	}

	// parse an Ip Range in a String which contains two IPs separated by
	// a hyphen, return a String[] of IPs parsed from the input String
	protected String[] parseRange(String inStr) {
		// Null, empty or hyphen-free input yields a zero-length array, never null. Splitting
		// happens at the first hyphen only, so "a-b-c" gives "a" and "b-c", and "-x" gives "" and
		// "x".
		String[] returnPair = new String[0];
		if ((inStr != null) && (inStr.length() > 0)) {
			int hyphenNdx = inStr.indexOf("-");
			if (hyphenNdx >= 0) {
				returnPair = new String[2];
				returnPair[0] = inStr.substring(0, hyphenNdx);
				returnPair[1] = inStr.substring(hyphenNdx + 1);
			}
		}

		return returnPair;
	}

	// ensure the expected # of consumers are in the consumer manager
	protected void checkConsumers(int inTargetCount, String... inConsumerKeys) {
		// The expected count must equal the number of keys given, so the count and the varargs
		// cannot drift apart. A duplicate key would still pass this check and the loop, because
		// the loop only tests that each key is present.
		Assert.assertEquals(ASSERT_BAD_TEST_CONSUMER_COUNT, inTargetCount,
				inConsumerKeys.length);

		// The manager's key collection must have exactly the expected size and contain each given
		// key. Together these mean the expected keys are present, and with distinct keys nothing
		// else is.
		Collection<String> consumerKeys = getConsumerKeys();
		Assert.assertNotNull(ASSERT_NULL_CONSUMERS, consumerKeys);
		Assert.assertEquals(ASSERT_BAD_CONSUMER_COUNT, inTargetCount,
				consumerKeys.size());

		for (int ndx = 0; ndx < inTargetCount; ndx++) {
			String nextKey = inConsumerKeys[ndx];
			Assert.assertNotNull(ASSERT_NULL_CONSUMER_KEY, nextKey);

			boolean found = consumerKeys.contains(nextKey);
			Assert.assertTrue(ASSERT_BAD_CONSUMER_KEY, found);
		}
	}

	// ensure the expected # of consumers are in the consumer cache
	protected void checkConsumerCache(int inTargetCount,
			String... inConsumerKeys) {
		// Checks the same rules as checkConsumers, applied to the consumer applications cache
		// instead of the manager.
		Assert.assertEquals(ASSERT_BAD_TEST_CONSUMER_COUNT, inTargetCount,
				inConsumerKeys.length);

		ConsumerApplicationsCache cache = getCacheManager()
				.getConsumerApplicationsCache();
		Assert.assertNotNull(ASSERT_NULL_CACHE, cache);

		Set<Consumer> entries = cache.listEntries();
		Assert.assertNotNull(ASSERT_NULL_CONSUMERS, entries);
		Assert.assertEquals(ASSERT_BAD_CONSUMER_COUNT, inTargetCount,
				entries.size());

		// Comparison uses consumer keys, although emptyConsumerCache removes entries by name.
		Set<String> keys = extractConsumerKeys(entries);
		for (int ndx = 0; ndx < inTargetCount; ndx++) {
			String nextKey = inConsumerKeys[ndx];
			Assert.assertNotNull(ASSERT_NULL_CONSUMER_KEY, nextKey);

			boolean found = keys.contains(nextKey);
			Assert.assertTrue(ASSERT_BAD_CONSUMER_KEY, found);
		}

	}

	// iterate 'inConsumers' returning their keys in a Set<String>
	protected Set<String> extractConsumerKeys(Set<Consumer> inConsumers) {
		// Null or empty input yields an empty set. Consumers sharing a key collapse into one
		// entry, since the result is a HashSet.
		Set<String> returnKeys = new HashSet<String>();

		if ((inConsumers != null) && (inConsumers.size() > 0)) {
			for (Consumer nextConsumer : inConsumers) {
				returnKeys.add(nextConsumer.getKey());
			}
		}
		return returnKeys;
	}

	// check the cache for a set of expected virtual services
	protected void checkServiceCache(int inTargetCount, String... inSvcNames) {
		// Counts are checked twice: once on the raw entries and once on the distinct names. Two
		// cached entries with the same service name would pass the first check and fail the
		// second.
		Assert.assertEquals(ASSERT_BAD_TEST_SERVICE_COUNT, inTargetCount,
				inSvcNames.length);

		VirtualServicesCache cache = getCacheManager()
				.getVirtualServicesCache();
		Assert.assertNotNull(ASSERT_NULL_CACHE, cache);

		Set<DeployedVsInfo> entries = cache.listEntries();
		Assert.assertNotNull(ASSERT_NULL_SERVICES, entries);
		Assert.assertEquals(ASSERT_BAD_SERVICE_COUNT, inTargetCount,
				entries.size());

		Set<String> entryNames = extractInfoNames(entries);
		Assert.assertEquals(ASSERT_BAD_SERVICE_COUNT, inTargetCount,
				entryNames.size());

		for (int ndx = 0; ndx < inTargetCount; ndx++) {
			String nextName = inSvcNames[ndx];
			Assert.assertNotNull(ASSERT_NULL_SERVICE_NAME, nextName);

			boolean found = entryNames.contains(nextName);
			Assert.assertTrue(ASSERT_BAD_SERVICE_NAME, found);
		}
	}

	// iterate 'inInfos' returning their names in a Set<String>
	protected Set<String> extractInfoNames(Set<DeployedVsInfo> inInfos) {
		// Null or empty input yields an empty set; duplicate service names collapse to one entry.
		Set<String> returnNames = new HashSet<String>();

		if ((inInfos != null) && (inInfos.size() > 0)) {
			for (DeployedVsInfo nextInfo : inInfos) {
				returnNames.add(nextInfo.getServiceName());
			}
		}
		return returnNames;
	}

	// ensure an expected number and content of deployed services exist
	protected void checkDeployedServices(int inTargetCount, String... inSvcNames) {
		// The PolicyGateway configuration only has to be non-null; the count and names are checked
		// against the ServiceManager bean, which is looked up again on each use.
		Assert.assertEquals(ASSERT_BAD_TEST_SERVICE_COUNT, inTargetCount,
				inSvcNames.length);

		PolicyGateway pg = PolicyGateway.getInstance();
		PGConfiguration cfg = pg.getPGConfiguration();
		Assert.assertNotNull(ASSERT_NULL_CONFIG, cfg);

		Assert.assertEquals(ASSERT_BAD_SERVICE_COUNT, inTargetCount,
				getServiceManager().size());

		// check specific services by name
		for (int ndx = 0; ndx < inTargetCount; ndx++) {
			String nextName = inSvcNames[ndx];
			Assert.assertNotNull(ASSERT_NULL_SERVICE_NAME, nextName);
			boolean found = getServiceManager().contains(nextName);
			Assert.assertTrue(ASSERT_BAD_SERVICE_NAME, found);
		}
	}

	// ensure the MockPgConfig is being referenced by the PolicyGateway
	protected void initializeMockConfig() {
		// A null configuration fails the test. A non-mock configuration is replaced by a newly
		// built MockPgConfig, not the Spring bean, while an existing mock is left alone.
		PolicyGateway pg = PolicyGateway.getInstance();
		PGConfiguration cfg = pg.getPGConfiguration();
		Assert.assertNotNull(ASSERT_NULL_CONFIG, cfg);

		if (!(cfg instanceof MockPgConfig)) {
			MockPgConfig pgConfig = new MockPgConfig();
			pg.setPgConfiguration(pgConfig); // reset
		}
	}

	// retrieve the CacheManager Singleton from the context
	protected CacheManager getCacheManager() {
		// Every cache helper above goes through this lookup, so a missing
		// "PgMenSharedCacheManager" bean fails the test at the first cache access.
		CacheManager returnMgr = (CacheManager) ConfigUtil.getInstance()
				.getBean("PgMenSharedCacheManager");
		Assert.assertNotNull(ASSERT_NULL_CACHE_MGR, returnMgr);

		return returnMgr;
	}

	// create a DOM For a Test VS
	protected Document createTestVsd(String inSvcName, String inSvcKey) {
		// Parses the template XML from the string's bytes in the platform default charset.
		String vsdStr = createTestVsdString(inSvcName, inSvcKey);
		DocHelper docHelper = new DocHelper();

		return docHelper.parseDocument(vsdStr.getBytes());
	}

	// Create a Test VSD
	protected String createTestVsdString(String inSvcName, String inSvcKey) {
		// Name and key are inserted unescaped into single-quoted attributes, so they must not
		// contain a single quote, '<' or '&', or the result is no longer well-formed XML.
		return vsdXml_preSvcName + inSvcName + vsdXml_svcNameToKey + inSvcKey
				+ vsdXml_postSvcKey;
	}

	/**
	 * The three fragments join around the service name and key to form one service document: a
	 * service element with the name and key as attributes, a WSDL resource, and a definition whose
	 * in-sequence sends to an address endpoint. The @...@ tokens stay literal here; nothing in
	 * this class replaces them.
	 */
	final public static String vsdXml_preSvcName = "<service xmlns='http://ws.apache.org/ns/synapse' name='";
	final public static String vsdXml_svcNameToKey = "' cs_service_key='";
	final public static String vsdXml_postSvcKey = "'>"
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
			+ "    </wsdl>" + "  </resources>" + "  <definition>"
			+ "    <inSequence>"
			+ "      <send>"
			+ "        <endpoint> "
			+ "           <suspendDurationOnFailue>5</suspendDurationOnFailue>"
			+ "          <address uri='@native.base.url@/SimpleStockQuoteService'/>"
			+ "        </endpoint>" + "      </send>" + "    </inSequence>"
			+ "    <outSequence>" + "      <send/>" + "    </outSequence>"
			+ "  </definition>" + "</service>";

	// sleep for `inMillis` ms, or 50 ms if `inMillis` is not positive
	protected void napFor(long inMillis, String inNapper) {
		// Zero or negative input sleeps 50 ms. On interruption the error and stack trace go to
		// standard error and the method returns normally.
		long napMillis = (inMillis > 0 ? inMillis : 50);

		try {
			Thread.sleep(napMillis);
		} catch (InterruptedException ie) {
			System.err.println("nap of " + napMillis + " ms from " + inNapper
					+ " interrupted: " + ie);
			ie.printStackTrace(System.err);
		}

	}

	// fail with unexpected exception
	protected void failUnexpected(Throwable inExcept, String inSource) {
		// Builds a message from the source label, the exception's class name and its localized
		// message, for example "Unexpected exception, deploy caught this:
		// type(java.io.IOException), msg(...)", then fails the test. The stack trace is not
		// included.
		String msg = "Unexpected exception, " + inSource + " caught this: type("
				+ inExcept.getClass().getName() + "), msg("
				+ inExcept.getLocalizedMessage() + ")";
		Assert.fail(msg);
	}

	/**
	 * A null expected value requires the actual value to be null as well; any other expected value
	 * must be equal by equals().
	 */
	protected void checkString(String inExpectedValue, String inActualValue,
			String inErrorString) {
		if (inExpectedValue == null) {
			Assert.assertNull(inErrorString, inActualValue);
		} else {
			Assert.assertEquals(inErrorString, inExpectedValue, inActualValue);
		}
	}

	// interpret a String to determine whether it represents OK
	protected boolean interpretStatusCode(String inCodeString) {
		// Null or empty strings count as not OK. Otherwise the check is a case-sensitive substring
		// match, so "OK" anywhere in the string, as in "STATUS_OK", yields true and "ok" yields
		// false.
		boolean rc = false;

		if (neitherNullNorEmpty(inCodeString)) {
			rc = inCodeString.contains("OK");
		}
		return rc;
	}

	protected boolean neitherNullNorEmpty(String inString) {
		// Delegates the null-or-empty test for a String to the project's CollectionUtils helper.
		return CollectionUtils.neitherNullNorEmpty(inString);
	}

	protected void warn(String inMsg) {
		// Messages go to the root logger, which setupLogging sends to the console on standard
		// error.
		Logger.getRootLogger().warn(inMsg);
	}

	protected void error(String inMsg) {
		// Logs at error level through the same root logger and console appender as warn.
		Logger.getRootLogger().error(inMsg);
	}

	// create an RCN Update Request for use in tests
	protected RegisteredConsumerNamesUpdateInput createUpdateRequest(
			String inSvcName, String inConsumerPrefix, int inConsumerCount) {
		// Names come from createConsumerNames, so prefix "C" with a count of 3 gives C0, C1 and
		// C2. The modified stamp is 1200 ms before now.
		RegisteredConsumerNamesUpdateInput returnReq = new RegisteredConsumerNamesUpdateInput();
		returnReq.setServiceName(inSvcName);

		List<String> consumerNames = createConsumerNames(inConsumerPrefix,
				inConsumerCount);
		returnReq.setConsumerNames(consumerNames);

		long nowMillis = System.currentTimeMillis();
		returnReq.setModified(millisToCalendar(nowMillis - 1200));

		return returnReq;
	}

	// create an RCN Update Request for use in tests
	protected RegisteredConsumerNamesUpdateInput createUpdateRequest(
			String inSvcName, List<String> inConsumerNames) {
		// Takes the caller's list as the consumer names, with the same 1200 ms earlier modified
		// stamp as the other overload.
		RegisteredConsumerNamesUpdateInput returnReq = new RegisteredConsumerNamesUpdateInput();
		returnReq.setServiceName(inSvcName);
		returnReq.setConsumerNames(inConsumerNames);

		long nowMillis = System.currentTimeMillis();
		returnReq.setModified(millisToCalendar(nowMillis - 1200));

		return returnReq;
	}

	// create an List<String> of test consumer names using a prefix and count
	protected List<String> createConsumerNames(String inConsumerPrefix,
			int inCount) {
		// Suffixes start at 0 and stop before inCount. A count of zero or less returns an empty
		// list, and a null prefix produces names such as "null0".
		List<String> returnNames = new ArrayList<String>();
		for (int ndx = 0; ndx < inCount; ndx++) {
			returnNames.add(inConsumerPrefix + String.valueOf(ndx));
		}

		return returnNames;
	}

	public ServiceManager getServiceManager() {
		// Unlike the other bean getters, this one has no null or type assertion; a missing bean
		// surfaces as a NullPointerException at the caller.
		return (ServiceManager) ConfigUtil.getInstance().getBean(
				"serviceManager");
	}
}
