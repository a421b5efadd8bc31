package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.cluster.ClusterManagerMock;
import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.consumers.utils.IPRange;
import com.zallador.pg.consumers.utils.OAuth2Token;
import com.zallador.pg.integration.deployment.BaseDeploymentSupport;
import com.zallador.pg.integration.deployment.MockRegisteredConsumerNamesManager;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientDeploymentInput;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientDeploymentResponse;
import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientUndeploymentResponse;
import com.zallador.pg.integration.deployment.oauth2.MockOAuth2Manager;
import com.zallador.pg.pgmen.cache.OAuth2TokensCache;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.DefaultG8dEventLayout;

import java.io.File;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterScheme;
import net.sf.ehcache.cluster.ClusterSchemeNotAvailableException;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.Assert;

/**
 * Class provides support methods for the OAuth2 deployment integration tests.
 */
public class OAuth2AccessTokensDeploymentSupport extends BaseDeploymentSupport {
	/** The cluster heplher. */
	protected static BaseClusterDeploymentHelper clusterHeplher = new BaseClusterDeploymentHelper();
	
	/** The Constant TEST_OAUTH2Token_UDDI_KEY. */
	protected static final String TEST_OAUTH2Token_UDDI_KEY = "uddi:ae1bec2b-e3a5-11e2-9d48-a5d6853b3439";
	
	/** The Constant TEST_OAUTH2Token. */
	protected static final String TEST_OAUTH2Token = "abracababra";
	/** The Constant TEST_CLIENT_ID. */
	protected static final String TEST_CLIENT_ID = "junitClient";

	/** The Constant TEST_SERVICE_NAME. */
	protected static final String TEST_SERVICE_NAME = "oauth2Service";

	
		static {
	        // Runs once when the class is first loaded, so every subclass test starts with the
	        // non-cluster OAuth2 configuration already initialised.
	        initTestConfig();

	    }
		/**
		 * Inits the test config.
		 */
	    protected static void initTestConfig() {
	    	
	    	
	    	// Each call adds a new console appender to the root logger, so calling initTestConfig
	    	// more than once prints every message once per call.
	    	setupLogging(Level.INFO);
	        
	    	String synHome = "/resources/conf/integrationTest/oauth2";
	    	 
	  	    // getResource returns null when the directory is not on the classpath, which makes
	  	    // getPath throw NullPointerException before any configuration is loaded.
	  	    File synDir = new File(OAuth2AccessTokensDeploymentSupport.class.getResource(synHome).getPath());
	  	    
	  	    System.setProperty("synapse.home", synDir.getAbsolutePath());
	    	
	         String cfgFile = "pg-config-deploy-oauth2.xml";
	        
	        
	        // Both system properties are set before cutil.init() below, so they are already in
	        // place when init runs.
	        System.setProperty("pg.spring.config.file", cfgFile); 
	        
	                
	        ConfigUtil cutil = ConfigUtil.getInstance();
	        
	        cutil.init();
	        
	       

	        
	    }
	    
	    /**
    	 * Setup logging.
    	 *
    	 * @param inLevel the in level
    	 */
    	private static void setupLogging(Level inLevel) {
	        Logger rootLogger = Logger.getRootLogger();
	       
	        ConsoleAppender ca = new ConsoleAppender();
	        ca.setTarget("System.err");

	        ca.setLayout(new DefaultG8dEventLayout(Locale.US));
	        ca.setName("LocalConsole");
	        // log4j applies the target and layout only after activateOptions, so it has to come
	        // after the setters and before the appender is attached.
	        ca.activateOptions();
	         rootLogger.addAppender(ca);

	         Logger.getRootLogger().addAppender(ca);
	        rootLogger.setLevel(inLevel);


	    }

	
	/**
	 * Creates the oauth2 token deployment input.
	 *
	 * @param uddiKey the uddi key
	 * @param oauth2AccessToken the oauth2 access token
	 * @param clientID the client id
	 * @param service the service
	 * @return the oAuth2 client deployment input
	 */
	protected OAuth2ClientDeploymentInput createOauth2TokenDeploymentInput(String uddiKey,String oauth2AccessToken,String clientID,
															String service) {

		OAuth2ClientDeploymentInput returnRequest = new OAuth2ClientDeploymentInput();
		returnRequest.setKey(uddiKey);
		returnRequest.setAccessToken(oauth2AccessToken);
		returnRequest.setClientId(clientID);
		returnRequest.setServiceName(service);
		
		return returnRequest;

	}

	
	/**
	 * Creates the oauth2 token deployment input with parms.
	 *
	 * @param uddiKey the uddi key
	 * @param oauth2AccessToken the oauth2 access token
	 * @param clientID the client id
	 * @param service the service
	 * @param ips the ips
	 * @param tokens the tokens
	 * @param wssCert the wss cert
	 * @return the oAuth2 client deployment input
	 */
	protected OAuth2ClientDeploymentInput createOauth2TokenDeploymentInputWithParms(String uddiKey,String oauth2AccessToken,String clientID,
			String service,Collection<String> ips,Collection<String> tokens,String wssCert) {
		
		OAuth2ClientDeploymentInput returnRequest = createOauth2TokenDeploymentInput(uddiKey,oauth2AccessToken,clientID,service);

			// A null argument leaves the matching field unset; an empty collection is still passed
			// on.
			if (ips != null)
				returnRequest.setIpAddresses(ips);

		if (tokens != null)
			returnRequest.setIdentificationTokens(tokens);
		
		if (wssCert != null)
			returnRequest.setCertificateString(wssCert);
		
		return returnRequest;

	}

	/**
	 * Creates the consumer.
	 *
	 * @param uddiKey the uddi key
	 * @param accessToken the access token
	 * @param clientID the client id
	 * @param isAccesstokenPres whether the access token is present
	 * @return the consumer
	 */
	protected Consumer createConsumer(String uddiKey,String accessToken,String clientID,boolean isAccesstokenPres) {
		
		Consumer returnConsumer = new Consumer();
		returnConsumer.setType("oauth2Token");
		returnConsumer.setOAuth2AccessToken(accessToken);
		returnConsumer.setOAuth2ClientID(clientID);
		returnConsumer.setKey(uddiKey);
		returnConsumer.setOAuth2tokenPresent(isAccesstokenPres);
		return returnConsumer;

	}

	/**
	 * Creates the rcn.
	 *
	 * @param serviceName the service name
	 * @param withAccessToken whether the tokens have an access token
	 * @param uddiKey the uddi keys
	 * @return the registered consumer names
	 */
	protected RegisteredConsumerNames createRCN(String serviceName,
			boolean withAccessToken, String... uddiKey) {
		RegisteredConsumerNames returnRCN = new RegisteredConsumerNames();
		returnRCN.setServiceName(serviceName);

		// Adds one OAuth2Token per key, all sharing the same withAccessToken flag; with no keys
		// the RCN holds only the service name.
		for(int i=0;i<uddiKey.length;i++){
		OAuth2Token tok = new OAuth2Token(withAccessToken);
		tok.setUddiKey(uddiKey[i]);
		
		returnRCN.addOAuth2Token(tok);
		}
		return returnRCN;

	}

	/**
	 * Forceful insert to passman.
	 *
	 * @param uddiKey the uddi key
	 * @param token the token
	 * @throws Exception the exception
	 */
	protected void forcefulInsertToPassman(String uddiKey, String token) throws Exception {


		IPasswordManager passMan = (IPasswordManager) ConfigUtil.getInstance()
				.getBean("passman");

		Assert.assertNotNull(passMan);
		// Writes straight to the password manager under the UDDI key without going through
		// deployment, to set up state for a test.
		passMan.storePassword(uddiKey, token);
		
	}

	/**
	 * Forcefull delete from passman.
	 *
	 * @param uddiKey the uddi key
	 * @throws Exception the exception
	 */
	protected void forceFullDeleteFromPassman(String uddiKey) throws Exception {

		IPasswordManager passMan = (IPasswordManager) ConfigUtil.getInstance()
				.getBean("passman");

		Assert.assertNotNull(passMan);

		passMan.removePassword(uddiKey);
	
	}

	

	/**
	 * Gets the OAuth2 manager.
	 *
	 * @return the OAuth2 manager
	 */
	protected MockOAuth2Manager getOAuth2Manager() {

		MockOAuth2Manager cMgr = (MockOAuth2Manager) ConfigUtil.getInstance()
				.getBean("consumerManager");

		Assert.assertNotNull("Expected non-null consumer manager", cMgr);
		Assert.assertTrue("Unexpected consumer manager data type",
				cMgr instanceof MockOAuth2Manager);

		// The ConsumerManager singleton must also be the mock, not only the Spring bean; the
		// (Object) widening lets instanceof compile whatever the relation between the two declared
		// types.
		ConsumerManager cMgrsMgr = ConsumerManager.getInstance();
		Assert.assertNotNull("Expected non-null consumer manager", cMgrsMgr);
		Assert.assertTrue("Unexpected consumer manager data type",
				(Object) cMgrsMgr instanceof MockOAuth2Manager);

		return (MockOAuth2Manager) cMgr;

	}


	/**
	 * Check the deployment response.
	 *
	 * @param inExpectedUddiKeyKey the in expected uddi key key
	 * @param inResponse the in response
	 * @param inExpectedSuccess the in expected success
	 */
	protected void checkResponse(OAuth2ClientDeploymentResponse inResponse,
			String inExpectedUddiKeyKey, boolean inExpectedSuccess) {
		
		Assert.assertNotNull(inResponse);

		String actualKey = inResponse.getKey();

		// A null expected key requires the response to carry no key at all.
		if(inExpectedUddiKeyKey == null) {
			Assert.assertNull("Expected null uddi key in Deployment response", actualKey);
		} else {
			checkString(inExpectedUddiKeyKey, actualKey, "");
		}
		
		boolean responseSucceed = interpretStatusCode(inResponse.getStatusCode());

		// Success is decided by interpretStatusCode; the raw status code is appended to the
		// message so a failure shows which code came back.
		Assert.assertEquals("Unexpected deployment status" + inResponse.getStatusCode(),
							Boolean.valueOf(inExpectedSuccess),Boolean.valueOf(responseSucceed));

	}

	/**
	 * Check the stored oauth2 access tokens.
	 *
	 * @param inTargetCount the in target count
	 * @param inTokens the expected tokens
	 */
	protected void checkOAuth2AccessTokens(int inTargetCount,
			String... inTokens) {
		// Checks the call itself first: the count must equal the number of values passed, so a
		// mismatched call fails before the store is read.
		Assert.assertEquals("Unexpected number of oauth tokens",
				inTargetCount, inTokens.length);

		MockOAuth2Manager mgr = getOAuth2Manager();
		Collection<String> keys = mgr.getOAuthConsumerManager()
				.getAllAccessTokens();
		Assert.assertNotNull("Non -null oauth tokens list expected", keys);
		// The size check plus the contains loop below match the stored set exactly only when the
		// expected tokens are distinct; stored {a, b} against expected (a, a) with count 2 still
		// passes.
		Assert.assertEquals("Unexpected number of oauth tokens", inTargetCount,
				keys.size());

		for (int ndx = 0; ndx < inTargetCount; ndx++) {
			String nextKey = inTokens[ndx];
			Assert.assertNotNull("Expected non null oauthToken", nextKey);
			boolean found = keys.contains(nextKey);
			Assert.assertTrue("Bad oauth tokens", found);
		}
	}
	
	
	protected void checkOAuth2ClientID(int inTargetCount,
			String... inTokens) {
		Assert.assertEquals("Unexpected number of client ids",
				inTargetCount, inTokens.length);

		MockOAuth2Manager mgr = getOAuth2Manager();
		Collection<String> keys = mgr.getOAuthConsumerManager()
				.getAllClientIDs();
		Assert.assertNotNull("Non -nullclient ids list expected", keys);
		// As for access tokens, duplicate expected ids can hide an extra stored id, because only
		// the size and membership are compared.
		Assert.assertEquals("Unexpected number of client ids", inTargetCount,
				keys.size());

		for (int ndx = 0; ndx < inTargetCount; ndx++) {
			String nextKey = inTokens[ndx];
			Assert.assertNotNull("Expected non null client ids", nextKey);
			boolean found = keys.contains(nextKey);
			Assert.assertTrue("Bad client ids", found);
		}
	}



/**
 * Check oauth2 access token consumer attributes.
 *
 * @param accessToken the access token in deployment
 * @param allRanges the all ranges
 * @param tokens the tokens
 * @param certificate the certificate
 */

protected void checkOAuth2AccessTokensAttributes(String accessToken, Collection<IPRange> allRanges,
												Collection<String> tokens,X509Certificate certificate){

	MockOAuth2Manager mgr  = getOAuth2Manager();

	Consumer storedConsumer = mgr.getOAuthConsumerManager().getOAuth2ConsumersWithAccessToken(accessToken);
	
	Assert.assertNotNull("Expected non null consumer",storedConsumer);

	// Each null argument skips its check, so callers verify only the attributes they deployed.
	if(allRanges != null){
		Collection<IPRange> ipRangesToCheck = storedConsumer.getIPRanges();
		Assert.assertNotNull("Expected non null ipranges", ipRangesToCheck);

		// containsAll with equal sizes ignores order, but duplicates can hide a difference: stored
		// [r1, r2] against expected [r1, r1] passes, since both have size 2.
		boolean equalLists = ipRangesToCheck.containsAll(allRanges)
				&& (ipRangesToCheck.size() == allRanges.size());

		Assert.assertTrue("The IPps saved doesnt match",equalLists);
	}

	if(tokens != null){
		List<String> tokensStored = storedConsumer.getTokens();

		Assert.assertNotNull("Expected non null tokens", tokensStored);


			boolean equalLists = tokensStored.containsAll(tokens)
					&& (tokensStored.size() == tokens.size());

			Assert.assertTrue("Id tokens dosent match",equalLists);
	

	}

	if(certificate!=null){
		X509Certificate certFromStore = storedConsumer.getConsumerCert();
		Assert.assertNotNull("Expected Non null certificate", certFromStore);

		// Certificate.equals compares the encoded forms, so a certificate parsed again from the
		// same bytes still matches.
		Assert.assertEquals("Certificate not same", certificate , certFromStore);
	}
}



/**
 * Check client id consumer attributes.
 *
 * @param client the client id in deployment
 * @param allRanges the all ranges
 * @param tokens the tokens
 * @param certificate the certificate
 */

protected void checkClientIdsAttributes(String client, Collection<IPRange> allRanges,
												Collection<String> tokens,X509Certificate certificate){

	MockOAuth2Manager mgr  = getOAuth2Manager();

	Consumer storedConsumer = mgr.getOAuthConsumerManager().getOAuth2ConsumerWithClientId(client);
	
	Assert.assertNotNull("Expected non null consumer",storedConsumer);

	if(allRanges != null){
		Collection<IPRange> ipRangesToCheck = storedConsumer.getIPRanges();
		Assert.assertNotNull("Expected non null ipranges", ipRangesToCheck);

		boolean equalLists = ipRangesToCheck.containsAll(allRanges)
				&& (ipRangesToCheck.size() == allRanges.size());

		Assert.assertTrue("The IPps saved doesnt match",equalLists);
	}

	if(tokens != null){
		List<String> tokensStored = storedConsumer.getTokens();

		Assert.assertNotNull("Expected non null tokens", tokensStored);


			boolean equalLists = tokensStored.containsAll(tokens)
					&& (tokensStored.size() == tokens.size());

			Assert.assertTrue("Id tokens dosent match",equalLists);
	

	}

	if(certificate!=null){
		X509Certificate certFromStore = storedConsumer.getConsumerCert();
		Assert.assertNotNull("Expected Non null certificate", certFromStore);

		Assert.assertEquals("Certificate not same", certificate , certFromStore);
	}
}




/**
 * Check oauth2 token uddi keys in the RCN list.
 *
 * @param inTargetCount the in target count
 * @param serviceName the service name
 * @param inKeys the in keys
 */
protected void checkOAuth2TokenUddiKeyInRcnList(int inTargetCount,
		String serviceName, String... inKeys) {
	Assert.assertEquals("Unexpected number of oauth tokens", inTargetCount,
			inKeys.length);
	RegisteredConsumerNamesManager rcnMgr = getRegisteredNamesManager();

	// If the lookup returns null for the service, the next line throws NullPointerException
	// instead of failing with an assertion message.
	RegisteredConsumerNames rcnInst = rcnMgr
			.lookupRegisteredNames(serviceName);

	Collection<OAuth2Token> alltokens = rcnInst.getAllOauth2Tokens();
	
	Assert.assertNotNull("Non -nulloauth tokens list expected ",alltokens);
	Assert
			.assertEquals("Unexpected number ofoauth tokens", alltokens.size(),
					inTargetCount);
	
	Collection<String> allKeys = new ArrayList<String>();
	
	for(OAuth2Token tok: alltokens){
		allKeys.add(tok.getUddiKey());
	}
	
	

	for (int ndx = 0; ndx < inTargetCount; ndx++) {
		String nextKey = inKeys[ndx];
		Assert.assertNotNull("Expected non null oauth tokens", nextKey);
		boolean found = allKeys.contains(nextKey);
		Assert.assertTrue("Bad Consumer key", found);
	}

}

	/**
 * Check oauth2tokens ref entries.
 *
 * @param inTargetCount the in target count
 * @param serviceName the service name
 * @param inKeys the in keys
 */
protected void checkOAUthTokensInRcnList(int inTargetCount,
		String serviceName, String... inKeys) {
	Assert.assertEquals("Unexpected number of oauth tokens", inTargetCount,
			inKeys.length);
	RegisteredConsumerNamesManager rcnMgr = getRegisteredNamesManager();

	
	Collection<String> allOAuth2TokensForService = rcnMgr.getAllOAuth2TokensForService(serviceName);
	
	// A count of zero passes only when the manager returns null for the service, not an empty
	// collection; emptyRcnList relies on this to confirm the OAuth maps were cleared.
	if(inTargetCount == 0) {
		Assert.assertNull("Null oauth tokens list expected ",allOAuth2TokensForService);
		return;
	}
	
	Assert.assertNotNull("Non-null oauth tokens list expected ",allOAuth2TokensForService);
	Assert
			.assertEquals("Unexpected number ofoauth tokens", allOAuth2TokensForService.size(),
					inTargetCount);
	

	for (int ndx = 0; ndx < inTargetCount; ndx++) {
		String nextKey = inKeys[ndx];
		Assert.assertNotNull("Expected non null oauth tokens", nextKey);
		boolean found = allOAuth2TokensForService.contains(nextKey);
		Assert.assertTrue("Bad Consumer key", found);
	}

}



/**
 * Check ClientIds in RCN map.
 *
 * @param inTargetCount the in target count
 * @param serviceName the service name
 * @param inKeys the in keys
 */
protected void checkClientIdsInRcnList(int inTargetCount,
		String serviceName, String... inKeys) {
	Assert.assertEquals("Unexpected number of client IDS", inTargetCount,
			inKeys.length);
	
	RegisteredConsumerNamesManager rcnMgr = getRegisteredNamesManager();

	Collection<String> allClientIdsForService = rcnMgr.getAllClientIDsForService(serviceName);
	
	// Same rule for client ids: zero expected ids requires the lookup to return null, and an empty
	// collection fails.
	if(inTargetCount == 0) {
		Assert.assertNull("Null Client ID list expected ",allClientIdsForService);
		return;
	}
	
	Assert.assertNotNull("Non-null client ids in RCN  list expected ",allClientIdsForService);
	Assert
			.assertEquals("Unexpected number of Client ids in RCN list", allClientIdsForService.size(),
					inTargetCount);
	

	for (int ndx = 0; ndx < inTargetCount; ndx++) {
		String nextKey = inKeys[ndx];
		Assert.assertNotNull("Expected non null client Ids in RCN list", nextKey);
		boolean found = allClientIdsForService.contains(nextKey);
		Assert.assertTrue("Bad client ID", found);
	}

}





	/**
	 * Check passman for consumer entry.
	 *
	 * @param uddiKey the uddi key
	 * @param token the token
	 * @throws Exception the exception
	 */
	protected void checkPassMan(String uddiKey, String token)  throws Exception {

		IPasswordManager passMan = (IPasswordManager) ConfigUtil.getInstance()
		.getBean("passman");

				Assert.assertNotNull(passMan);
				
				String oatuh2TokenFromPassMan = passMan.retrievePassword(uddiKey);
				
				Assert.assertNotNull("Not null apiKey expected from passman!!",oatuh2TokenFromPassMan);
		
				Assert.assertEquals("Unexpected apiKey from passman",oatuh2TokenFromPassMan,token);
		 
	}

	/**
	 * Deployment Support method to clear the oauth2 token store.
	 */

	protected synchronized void emptyStore() {

		// Clears through the mock, then checks that both the access-token view and the client-id
		// view are empty.
		MockOAuth2Manager cMgr = (MockOAuth2Manager) getOAuth2Manager();

		cMgr.clearAllTokens();
		
		// With no tokens passed, only an empty, non-null collection passes.
		checkOAuth2AccessTokens(0);
		checkOAuth2ClientID(0);

	}
	
	/**
	 * Empty RCN list..
	 */

	protected  void emptyRcnList() {
		

		MockRegisteredConsumerNamesManager rcnMgr = (MockRegisteredConsumerNamesManager) ConfigUtil.getInstance()
		.getBean("registeredNamesManager");
		
		// Both the registered names and the OAuth maps are cleared, because the checks below
		// require both the per-service token lookup and the client-id lookup to return null.
		rcnMgr.removeAllRegisteredConsumerNames();
		
		rcnMgr.clearOAuthMaps();
		checkOAUthTokensInRcnList(0, TEST_SERVICE_NAME);
		checkClientIdsInRcnList(0, TEST_SERVICE_NAME); 
		

	}
	
	/**
	 * Check the string with null handling
	 * @param inExpectedValue expected value
	 * @param inActualValue actual value
	 * @param inErrorString error string
	 */
	@Override
	protected void checkString(String inExpectedValue, String inActualValue, String inErrorString) {
		if(inExpectedValue == null) {
			Assert.assertNull(inErrorString, inActualValue);
		} else {
			Assert.assertEquals(inErrorString, inExpectedValue, inActualValue);
		}
	}
	
	
	/**
	 * Check the OAuth2TokensCache contents.
	 *
	 * @param inTargetCount the in target count
	 * @param inOAuth2Tokens the in oauth2 tokens
	 */
	protected void checkOAuth2TokensCache(int inTargetCount,String... inOAuth2Tokens) {

		Assert.assertEquals("Bad length ", inTargetCount,inOAuth2Tokens.length);

		OAuth2TokensCache cache = getCacheManager().getOAuth2TokensCache();

		Assert.assertNotNull("Null cache obtained ", cache);

		Collection<String> entries = cache.getAllOAuthTokenKeysFromCache();

		Assert.assertNotNull("Null Entries OAuth2 tokens cache!!", entries);

		Assert.assertEquals("Unexpected number of entries in the OAuth2 cache", inTargetCount, entries.size());

		// As with the other count checks, duplicate expected tokens can hide an extra cache key,
		// because only the size and membership are compared.
		for (int ndx = 0; ndx < inTargetCount; ndx++) {
			String nextName = inOAuth2Tokens[ndx];
			Assert.assertNotNull("Null Key obtained from cache", nextName);
			boolean found = entries.contains(nextName);

			Assert.assertTrue("Unexpected Oauth2 token id found", found);
		}

	}

	/**
	 * Check the RegisteredConsumerNamesCache contents.
	 *
	 * @param inTargetCount the in target count
	 * @param serviceName the service name
	 * @param inUddiKeys the in uddi keys
	 */
	protected void checkRCNCache(int inTargetCount,String serviceName,String... inUddiKeys) {

		Assert.assertEquals("Bad length ", inTargetCount,inUddiKeys.length);

		RegisteredConsumerNamesCache cache = getCacheManager().getRegisteredConsumerNamesCache();

		Assert.assertNotNull("Null cache obtained ", cache);

		// If the cache has no entry and get returns null, the next line throws
		// NullPointerException rather than failing an assertion.
		RegisteredConsumerNames registeredConsumerNames = cache.get(serviceName);
		Collection<OAuth2Token> allOauth2Tokens = registeredConsumerNames.getAllOauth2Tokens();
		Collection<String> entries = new ArrayList<String>();

		Assert.assertNotNull("Null Entries OAuth2 tokens cache!!", entries);
		for(OAuth2Token aToken :allOauth2Tokens){
			
			entries.add(aToken.getUddiKey());			
		}
		
		Assert.assertNotNull("Null Entries OAuth2 tokens cache!!", entries);

		Assert.assertEquals("Unexpected number of entries in the OAuth2 cache", inTargetCount, entries.size());

		for (int ndx = 0; ndx < inTargetCount; ndx++) {
			String nextName = inUddiKeys[ndx];
			Assert.assertNotNull("Null Key obtained from cache", nextName);
			boolean found = entries.contains(nextName);

			Assert.assertTrue("Unexpected Oauth2 token id found", found);
		}

	}


	/**
	 * Empty oauth2 tokens cache.
	 */
	protected void emptyOAuth2TokensCache() {

		OAuth2TokensCache cache = getCacheManager().getOAuth2TokensCache();

		Assert.assertNotNull("Null cache obtained", cache);

		Collection<String> entries = cache.getAllOAuthTokenKeysFromCache();

		for (String nextConsumer : entries) {
			cache.remove(nextConsumer);
		}
		Set<Consumer> conEntries = cache.listEntries();
		
		Assert.assertNotNull("Expected non-null entries", conEntries);
		// The 0L selects assertEquals(long, long); the int size widens to long.
		Assert.assertEquals("Expected 0 entries",0L,conEntries.size());
				
	}
	
	/**
	 * Empty RCN cache.
	 */
	protected void emptyRCNCache() {

		RegisteredConsumerNamesCache cache = getCacheManager().getRegisteredConsumerNamesCache();

		Assert.assertNotNull("Expected non-null cache reference",cache);
		
		Collection<String> entries = cache.listServiceNames();

		for (String nextName : entries) {
			cache.removeRegisteredConsumers(nextName);
		}
		// Lists the names again so the assertion sees the state after the removals, not the
		// earlier snapshot.
		entries = cache.listServiceNames();
		
		Assert.assertNotNull("Expected non-null cache reference",entries);
		Assert.assertEquals("Expected Empty RCN list",0L,entries.size());
		
	}
	
	/**
	 * OAuth2 tokens cache consumer lookup.
	 *
	 * @param apiKey the lookup key
	 * @return the consumer
	 */
	protected Consumer getConsumerFromCache(String apiKey) {

		OAuth2TokensCache cache = getCacheManager().getOAuth2TokensCache();
		
		// Unlike the other cache helpers, this does not assert that the cache is non-null, and it
		// returns a null lookup result unchanged.
		Consumer cacheInstance = cache.lookup(apiKey);

		return cacheInstance;
	}


	protected   void loadAllOAuth2TokensIntoCache() {
		// Delegates to the static helper, which every instance of this class shares.
		clusterHeplher.loadOAuth2TokensIntoCache();

	}
	
	
    /**
     * Inits the cluster config.
     */
    protected static void initClusterConfig() {
    	
    	// Unlike initTestConfig, this only changes the root level and adds no appender, so
    	// repeated calls do not duplicate console output.
    	Logger.getRootLogger().setLevel(Level.INFO);
    	
    	String synHome = "/resources/conf/integrationTest/oauth2";
   	 
	    // The leading slash resolves the path from the classpath root, so the class only supplies
	    // the class loader; if the directory is missing, getResource returns null and getPath
	    // throws NullPointerException.
	    File synDir = new  File(BaseClusteredDeploymentSupport.class.getResource(synHome).getPath());
	    
	    System.setProperty("synapse.home", synDir.getAbsolutePath());
	  	
    	
        String cfgFile = "pg-cluster-deploy-oauth2Tokens.xml";
    
        
        
        // Overwrites the property set by the static initializer, which has already run; init() is
        // then called again below with the cluster file.
        System.setProperty("pg.spring.config.file", cfgFile);
        
        ConfigUtil cutil = ConfigUtil.getInstance();
        
        cutil.init();
        
         

        
    }
    
    
    /**
     * Sets the clustered flag.
     *
     * @param inFlag the new clustered flag
     */
    protected static void setClusteredFlag(boolean inFlag) {
    	Clusterable clusterMgr = (Clusterable) ConfigUtil.getInstance()
    	.getBean("clusterManager");

    	Assert.assertNotNull("Expected non-null cluster manager reference",clusterMgr);
    	Assert.assertTrue("Unexpected cluster manager data type",clusterMgr instanceof ClusterManagerMock);

    	ClusterManagerMock mock = (ClusterManagerMock) clusterMgr;
    	// Static so it can be called from class-level setup; the flag is set on the shared
    	// clusterManager bean.
    	mock.setClustered(inFlag);
		
	}
    
    /**
     * Adds the to cache.
     *
     * @param apiKeys the consumers to add
     */
    protected void addToCache(Consumer... apiKeys) {
		
		OAuth2TokensCache cache = getCacheManager().getOAuth2TokensCache();
		
		Assert.assertNotNull("Null cache obtained", cache);
		
		for(Consumer a: apiKeys) {
			cache.add(a);
		}
		
	}
    
	protected ClusterManagerMock getClusterMgrMock() {
		Clusterable clusterMgr = (Clusterable) ConfigUtil.getInstance()
		.getBean("clusterManager");
	
		Assert.assertNotNull("Expected non-null cluster manager reference",clusterMgr);
		Assert.assertTrue("Unexpected cluster manager data type",clusterMgr instanceof ClusterManagerMock);
		return  (ClusterManagerMock) clusterMgr;
	}
	
	protected   void checkForUnwantedClusterMembers() {
	
		
		ClusterManagerMock mock = getClusterMgrMock();
		
		Assert.assertNotNull("Expected non-null cluster manager reference",mock);
		
		CacheCluster cl = null;
		
		// getCluster throws ClusterSchemeNotAvailableException when the Terracotta scheme is not
		// available; falling back to the NONE scheme lets the check run without a Terracotta
		// server.
		try {
			 cl = mock.getDefaultCacheManager().getCluster(ClusterScheme.TERRACOTTA);
		} catch(ClusterSchemeNotAvailableException csnae) {
			cl = null;
		}
		if( cl == null) {
			cl = mock.getDefaultCacheManager().getCluster(ClusterScheme.NONE);
		}
		
		Assert.assertNotNull("Expected non-null cluster reference",cl);
		Collection<ClusterNode> nodes = cl.getNodes();
		Assert.assertNotNull("Non null nodes expected",nodes);
		// Zero or one node passes; a second node means another member has joined the test cluster.
		Assert.assertTrue("Too many nodes", nodes.size() <= 1);
	}
	
	/**
	 * Check undeploy response.
	 *
	 * @param response the response
	 * @param inExpectedSuccess the in expected success
	 * @param inExpectedKey the in expected key
	 */
	protected void checkUndeployResponse(OAuth2ClientUndeploymentResponse response, boolean inExpectedSuccess ,String inExpectedKey ) {
		
		Assert.assertNotNull("The undeployment response is null", response);
		
		boolean responseSucceed = interpretStatusCode(response.getStatusCode());
		
		Assert.assertEquals("Expected undeployment to succedd",Boolean.valueOf(responseSucceed), Boolean.valueOf(inExpectedSuccess));
	
		// The key must match exactly, including null when no key is expected.
		Assert.assertEquals("Unexpected Key",response.getKey(), inExpectedKey);
		
	}

}
