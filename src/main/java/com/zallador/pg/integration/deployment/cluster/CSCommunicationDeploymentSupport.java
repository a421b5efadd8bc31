/*
 * Support code for CentraSite communication tests. Loading the class points the "synapse.home" and
 * "pg.spring.config.file" system properties at a test configuration and initialises the ConfigUtil
 * singleton; the later helpers look up beans from that singleton. Tests use these helpers to build
 * CentraSiteCommunication objects with a Base64-encoded password, to fill or empty the shared
 * cache, and to compare objects field by field against the cache or stored properties. Two
 * constant sets describe two distinct targets.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.centrasitecommunication.CSCommunicationManager;
import com.zallador.pg.centrasitecommunication.CentraSiteCommunication;
import com.zallador.pg.cluster.ClusterManagerMock;
import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.config.PGServiceFactory;
import com.zallador.pg.integration.deployment.BaseDeploymentSupport;
import com.zallador.pg.integration.deployment.VirtualServiceDeployer;
import com.zallador.pg.pgmen.cache.CSCommunicationCache;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.PGServiceFactoryUtil;
import com.webmethods.sc.logging.log4j.DefaultG8dEventLayout;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import org.apache.axiom.om.util.Base64;
import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;

/**
 * This class contains the support code for CSCommunication tests.
 * 
 */
public class CSCommunicationDeploymentSupport extends BaseDeploymentSupport {
	// ////////////////////////////////////////
	// internal properties
	// ////////////////////////////////////////
	protected static final BaseClusterDeploymentHelper clusterHelper = new BaseClusterDeploymentHelper();

	protected static ConfigUtil cUtil;

	// ////////////////////////////////////////
	// constants
	// ////////////////////////////////////////
	// CSCommunication data
	public static final String CSC_TARGET_NAME = "testTarget";
	public static final String CSC_HOST_NAME = "localhost";
	public static final String CSC_PROTOCOL = "http";
	public static final String CSC_PORT = "53307";
	public static final String CSC_USERNAME = "testUser";
	public static final String CSC_PASSWORD = "testPassword";
	
	
	// CSCommunication data
	public static final String CSC_TARGET_NAME1 = "testTarget1";
	public static final String CSC_HOST_NAME1 = "localhost1";
	/**
	 * Every field of this second set differs from the first, so equality checks can tell the two
	 * targets apart.
	 */
	public static final String CSC_PROTOCOL1 = "https";
	public static final String CSC_PORT1 = "53308";
	public static final String CSC_USERNAME1 = "testUser1";
	public static final String CSC_PASSWORD1 = "testPassword1";
	
	// ////////////////////////////////////////
	// static initializations
	// ////////////////////////////////////////

	static {
		// run base configuration initialization
		initTestConfig();
	}
	
	/**
	 * Works only when the configured "clusterManager" bean is a ClusterManagerMock; any other type
	 * fails the test through the assertion before the flag is set.
	 */
	protected static void setClusteredFlag(boolean inFlag) {
		Clusterable clusterMgr = (Clusterable) ConfigUtil.getInstance().getBean("clusterManager");
		Assert.assertNotNull("Bad cluster manager", clusterMgr);
		Assert.assertTrue("Unexpected cluster manager data type", clusterMgr instanceof ClusterManagerMock);
		ClusterManagerMock mock = (ClusterManagerMock) clusterMgr;
		mock.setClustered(inFlag);
	}
	
	protected CacheManager getCacheManager() {
		CacheManager returnMgr = (CacheManager) ConfigUtil.getInstance().getBean("PgMenSharedCacheManager");
		Assert.assertNotNull(returnMgr);
		return returnMgr;
	}

	/**
	 * Removes the cached entry only if one is present, then asserts the cache is empty, so calling
	 * it on an empty cache is harmless.
	 */
	protected void emptyCSCommCache() {
		CSCommunicationCache cache = getCacheManager().getCSCommunicationCache();
		Assert.assertNotNull("CSCommunication Cache Instance can't be null", cache);
		if (cache.get() != null) {
			cache.remove();
		}
		
		CentraSiteCommunication csComm = cache.get();
		Assert.assertNull("Expected Null", csComm);
		
	}
	
	/**
	 * The password is stored encoded, so checkEqual compares encoded forms: an expected object
	 * built here matches only a stored value that was encoded the same way.
	 */
	public static CentraSiteCommunication createCSCommunication(String targetName, String csUsername, String csPassword, String hostName, String port, String protocol){
		CentraSiteCommunication csComm = new CentraSiteCommunication();
		csComm.setTargetName(targetName);
		csComm.setHostName(hostName);
		csComm.setCsUsername(csUsername);
		csComm.setCsPassword(encode(csPassword));
		csComm.setProtocol(protocol);
		csComm.setUddiPort(port);
		return csComm;
	}
	
	private static String encode(String plainString) {
		String secureString = null;
		try {
			// Base64 is applied to the UTF-8 bytes of the password, and the result is then checked
			// with the library's own validity test.
			secureString = org.apache.axiom.om.util.Base64.encode(plainString.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			Assert.assertTrue("Exception occured!", true);
		}
		
		Assert.assertTrue("Base64 encoding is not valid!", Base64.isValidBase64Encoding(secureString));

		return secureString;
	}
	
	/**
	 * Reads the communication settings back through the manager singleton's property loader and
	 * asserts all six fields against the expected object.
	 */
	public static void checkCSCommInProps(CentraSiteCommunication expected) {
		CSCommunicationManager mgr = CSCommunicationManager.getInstance();
		CentraSiteCommunication actual = mgr.loadCSCommunicationFromProperties();
		CSCommunicationDeploymentSupport.checkEqual(expected, actual);
	}
	
	/**
	 * Compares six fields with junit.framework assertions; a null actual throws
	 * NullPointerException on the first getter rather than failing an assertion.
	 */
	public static void checkEqual(CentraSiteCommunication expected, CentraSiteCommunication actual) {
		junit.framework.Assert.assertEquals(expected.getTargetName(), actual.getTargetName());
		junit.framework.Assert.assertEquals(expected.getHostName(), actual.getHostName());
		junit.framework.Assert.assertEquals(expected.getProtocol(), actual.getProtocol());
		junit.framework.Assert.assertEquals(expected.getUddiPort(), actual.getUddiPort());
		junit.framework.Assert.assertEquals(expected.getCsUsername(), actual.getCsUsername());
		junit.framework.Assert.assertEquals(expected.getCsPassword(), actual.getCsPassword());
	}

	
	/**
	 * Logging is configured first, then both system properties are set, and only then is
	 * ConfigUtil initialised, so the settings are in place before init runs.
	 */
	protected static void initTestConfig() {
		setupLogging(org.apache.log4j.Level.INFO); // Change to DEBUG for more
													// info.
		String synHome = "/resources/conf/integrationTest/cscommunication";
		File synDir = new File(ApiKeyDeploymentSupport.class.getResource(synHome).getPath());
		System.setProperty("synapse.home", synDir.getAbsolutePath());
		String cfgFile = "pg-config-deploy-cscomm.xml";
		System.setProperty("pg.spring.config.file", cfgFile);
		ConfigUtil cutil = ConfigUtil.getInstance();
		cutil.init();
	}
	
	/**
	 * Same steps as initTestConfig, but with the cluster configuration file, and it only sets the
	 * root level without adding a console appender.
	 */
	protected static void initClusterConfig() {
		Logger.getRootLogger().setLevel(org.apache.log4j.Level.INFO); // Change to DEBUG for more info.
		String synHome = "/resources/conf/integrationTest/cscommunication";
		File synDir = new File(BaseClusteredDeploymentSupport.class.getResource(synHome).getPath());
		System.setProperty("synapse.home", synDir.getAbsolutePath());
		String cfgFile = "pg-cluster-deploy-cscomm.xml";
		System.setProperty("pg.spring.config.file", cfgFile);
		ConfigUtil cutil = ConfigUtil.getInstance();
		cutil.init();
	}
	
	/**
	 * activateOptions is called after the target, layout and name are set, as log4j 1.x appenders
	 * require before use. Each call adds another console appender to the root logger.
	 */
	private static void setupLogging(org.apache.log4j.Level inLevel) {
		Logger rootLogger = Logger.getRootLogger();
		// Console appender for testing
		ConsoleAppender ca = new ConsoleAppender();
		ca.setTarget("System.err");
		ca.setLayout(new DefaultG8dEventLayout(java.util.Locale.US));
		ca.setName("LocalConsole");
		ca.activateOptions();
		rootLogger.addAppender(ca);
		Logger.getRootLogger().addAppender(ca);
		rootLogger.setLevel(inLevel);
	}
	
	protected void checkCSCommCache(CentraSiteCommunication expected) {
		CSCommunicationCache cache = getCacheManager().getCSCommunicationCache();
		CentraSiteCommunication actual = cache.get();
		CSCommunicationDeploymentSupport.checkEqual(expected, actual);		
	}
	
	/**
	 * Delegates to the shared static helper, which uses its default deployers rather than those
	 * from getBaseHelper.
	 */
	protected void loadCSCommIntoCache() {
		clusterHelper.loadCsCommunicationIntoCache();
	}
	
	protected void addToCache(CentraSiteCommunication csComm) {
		CSCommunicationCache cache = getCacheManager().getCSCommunicationCache();
		Assert.assertNotNull("The CS Communication cache is null", cache);
		cache.add(csComm);

	}
	
	/**
	 * Returns a new helper on each call whose clustered and virtual service deployers both take
	 * their service factory from PGServiceFactoryUtil.
	 */
	protected BaseClusterDeploymentHelper getBaseHelper() {
		return new BaseClusterDeploymentHelper() {
			@Override
			protected ClusteredServiceDeployer getClusteredServiceDeployer() {
				return new ClusteredServiceDeployer() {
					@Override
					protected PGServiceFactory getServiceFactory() {
						return PGServiceFactoryUtil.getServiceFactory();
					}
				};
			}
			@Override
			protected VirtualServiceDeployer getVirtualServiceDeployer() {
				return new VirtualServiceDeployer() {
					@Override
					protected PGServiceFactory getServiceFactory() {
						return PGServiceFactoryUtil.getServiceFactory();
					}
				};
			}
		};
	}
}
