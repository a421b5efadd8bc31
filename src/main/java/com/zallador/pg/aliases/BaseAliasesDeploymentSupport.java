/*
 * Test support for alias deployment: it boots a Spring context from a given config file, builds
 * alias objects and deployment requests of each alias type, and asserts on the state the alias
 * controller, runtime caches, cluster mock and password manager hold afterwards. Subclasses call
 * the static init first, since every other helper fetches beans from the ConfigUtil singleton that
 * init prepares. A typical test builds a request or alias with the create helpers, deploys or
 * stores it, then uses the check helpers to compare counts and names. State is shared through the
 * singleton context, so the caches and store carry over between calls unless emptied.
 */
package com.zallador.pg.aliases;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallador.pg.aliases.association.AssociatedServiceNames;
import com.zallador.pg.aliases.esbalias.ESBServiceAlias;
import com.zallador.pg.aliases.securealias.AuthenticationTypes;
import com.zallador.pg.aliases.securealias.Credentials;
import com.zallador.pg.aliases.securealias.KerberosCredentials;
import com.zallador.pg.aliases.securealias.SecureAlias;
import com.zallador.pg.aliases.store.AliasesBeanHelpher;
import com.zallador.pg.aliases.type.XSLTAliasManager;
import com.zallador.pg.aliases.xsltalias.XSLTAlias;
import com.zallador.pg.cluster.ClusterManagerMock;
import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.integration.deployment.aliases.XSLTAliasDeploymentManager;
import com.zallador.pg.integration.deployment.model.aliases.AliasRemoveRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasRemoveResponse;
import com.zallador.pg.integration.deployment.model.aliases.AliasServiceAssociationUpdateInput;
import com.zallador.pg.integration.deployment.model.aliases.AliasServiceAssociationUpdateResponse;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.AliasUpdateResponse;
import com.zallador.pg.integration.deployment.model.aliases.ESBServiceAliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.EndpointAliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.SecureAliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.SimpleAliasUpdateRequest;
import com.zallador.pg.integration.deployment.model.aliases.XSLTAliasUpdateRequest;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache;
import com.zallador.pg.pgmen.cache.RuntimeAliasesCache;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import net.sf.ehcache.cluster.CacheCluster;
import net.sf.ehcache.cluster.ClusterNode;
import net.sf.ehcache.cluster.ClusterScheme;
import net.sf.ehcache.cluster.ClusterSchemeNotAvailableException;

import org.apache.log4j.Logger;

public class BaseAliasesDeploymentSupport {
	
	/**
	 * Set by init and read directly by getPassman; the other helpers fetch
	 * ConfigUtil.getInstance() themselves, so getPassman depends on init having run.
	 */
	protected static ConfigUtil cUtil;
	
	/**
	 * Name, key, description and value used together to build the first simple alias and its
	 * matching update request.
	 */
	protected static String ALIAS_1_NAME="myfirstAlias";
	protected static String ALIAS_1_KEY="myfirstAliasKey";
	protected static String ALIAS_1_DESCRIPTION="This is description for my First alias";
	protected static String ALIAS_1_VALUE="MyFistAliasValue";
	
	/**
	 * Second simple alias fixture, kept distinct from the first so count checks can tell the two
	 * apart.
	 */
	protected static String ALIAS_2_NAME="mySecondAlias";
	protected static String ALIAS_2_KEY="mySecondAliasKey";
	protected static String ALIAS_2_DESCRIPTION="This is description for my Second alias";
	protected static String ALIAS_2_VALUE="MySecondAliasValue";
	
	/**
	 * ESB service alias fixture; the service name is what ends up in
	 * ESBServiceAlias.setServiceName.
	 */
	protected static String ALIAS_ESB_NAME="myESBAlias";
	protected static String ALIAS_ESB_KEY="myESBAliasKey";
	protected static String ALIAS_ESB_DESCRIPTION="This is description for my ESB alias";
	protected static String ALIAS_ESB_SERVICE_NAME="MyESBAliasServiceName";
	
	protected static String ALIAS_XSLT_NAME="myXSLTAlias";
	/**
	 * Unlike the other fixture keys this one carries a "uddi:" prefix; the file helpers below turn
	 * such a key into a path through XSLTAliasManager.extractFilePath.
	 */
	protected static String ALIAS_XSLT_KEY="uddi:myXSLTAliasKey";
	protected static String ALIAS_XSLT_DESCRIPTION="This is description for my XSLT alias";
	protected static String ALIAS_XSLT_CONTENT="testContent";
	
	/**
	 * Endpoint alias fixture with 30 for both timeouts, while the second fixture uses 1000, so
	 * updates can be told apart by timeout values.
	 */
	protected static String TC1_Name = "Ep1";
	protected static String TC1_Key = "uddi-459454fdfdf-458bdbhghgdr-fgggfgfgwww";
	protected static String TC1_Description = ("This is an ep alias for Test");
	protected static String TC1_EpValue = "http://localhost:5555/ws/Test";
	protected static Integer TC1_ConnTimeout = 30;
	protected static Integer TC1_ReadTimeout = 30;
	
	protected static String TC2_Name = "Ep2";
	protected static String TC2_Key = "abracadabra";
	protected static String TC2_Description = "This is an second ep alias for Test";
	protected static String TC2_EpValue = "http://testhost01.example:5555/ws/Test";
	protected static Integer TC2_ConnTimeout = 1000;
	protected static Integer TC2_ReadTimeout = 1000;
	
	/**
	 * Secure alias fixtures; STC1 and STC2 share the same key string (also equal to TC1_Key), so
	 * only their names and credentials distinguish them.
	 */
	public static String STC1_Name = "SecureAlias-1";
	public static String STC1_Key = "uddi-459454fdfdf-458bdbhghgdr-fgggfgfgwww";
	public static String STC1_Description = "For Junits";
	public static String STC1_SECUREString = "manage";
	public static String STC1_Username = "Administrator";
	public static String STC1_Domain = "eur";
	public static String STC1_OAuth2Token = "abracadabra";
	

	public static String STC2_Name = "SecureAlias-2";
	public static String STC2_Key = "uddi-459454fdfdf-458bdbhghgdr-fgggfgfgwww";
	public static String STC2_Description = "For Junits";
	public static String STC2_SECUREString = "jte";
	public static String STC2_Username = "Jane Tester";
	public static String STC2_Domain = "eur";
	public static String STC2_OAuth2Token = "pneuminoultroscopicsilicovolcanoniois";
	
	/**
	 * Kerberos fixture: it has client and service principals instead of username and domain,
	 * matching createKerberosAlias and createKerberosAliasUpdateRequest.
	 */
	public static String STC3_Name = "SecureAlias-3";
	public static String STC3_Key = "uddi-459454fdfdf-458bdbhghgdr-fasasdfasfa";
	public static String STC3_Description = "For Junits";
	public static String STC3_SECUREString = "vac";
	public static String STC3_ClientPrincipal = "testClient";
	public static String STC3_ServicePrincipal = "testSP";
	public static String STC3_ServicePrincipalNameForm = "username";
	
	
	/**
	 * Initialize the context
	 * @throws Exception
	 */
	public static void init(String springFile) throws Exception {
		// Resolved against the classpath, so the conf directory must be packaged as a resource;
		// the two asserts stop the run early if it is missing or is a file.
		String synHome = "/resources/conf";
		File synDir = new File(BaseAliasesDeploymentSupport.class.getResource(synHome).getPath());
		assertTrue(synDir.exists());
		assertTrue(synDir.isDirectory());
		// Both system properties are set before cUtil.init() so that they are already in place
		// while the Spring context starts up.
		System.setProperty("synapse.home", synDir.getAbsolutePath());
		System.setProperty("pg.spring.config.file", springFile);
		// Let Spring do its magic!
		cUtil = ConfigUtil.getInstance();
		cUtil.init();
		System.out.println("Spring context initialized. All beans loaded!");
	}
	
	/**
	 * Delegates to the alias controller to reload every alias type from the store into memory.
	 */
	protected void loadAllTypesOfAliases(){
		AliasesBeanHelpher.getAliasesController().loadAllAliasesFromStore();
	}

	
	protected void  storeAllTypesOfAliases(){
		AliasesBeanHelpher.getAliasesController().storeAllAliasesToStore();
	}
	
	
	/**
	 * Shared by every create...UpdateRequest helper so name, description and key are set the same
	 * way for all request types.
	 */
	protected void setBaseValuesForAliasUpdateRequest(AliasUpdateRequest request , final String name ,final String description ,final String key){
		request.setName(name);
        request.setDescription(description);
        request.setKey(key);
	}
	
	/**
	 * Static so the static secure and Kerberos builders can use it as well as the instance
	 * builders.
	 */
	protected static void setBaseValuesForAlias(AbstractAlias alias , final String name ,final String description ,final String key){
		alias.setName(name);
        alias.setDescription(description);
        alias.setKey(key);
	}
	
	protected Alias createAlias(final String name ,final String description ,final String value ,final String key){
		Alias alias = new Alias();
		setBaseValuesForAlias(alias, name, description, key);
        alias.setValue(value);
        return alias;
	}
	
	/**
	 * Each argument is copied into the matching EndpointAlias setter; keyStore goes to
	 * setKeystoreAlias and keyAlias to setKeyAlias.
	 */
	protected EndpointAlias createEndpointAlias(final String name ,final String description , final String value, final String key ,final int connectionTimeout ,
			 final int readTimeout , final String keyStore , final String keyAlias,final String wssHdr,final String soapOpt){
		EndpointAlias alias = new EndpointAlias();
		setBaseValuesForAlias(alias, name, description, key);
        alias.setEndPointValue(value);
        alias.setReadTimeout(readTimeout);
        alias.setConnectionTimeout(connectionTimeout);
        alias.setKeyAlias(keyAlias);
        alias.setKeystoreAlias(keyStore);
        alias.setSoapOptimzation(soapOpt);
        alias.setWssHeaders(wssHdr);
        return alias;
	}
	
	/**
	 * A Credentials object is attached only when username is non-null; domain is copied as given,
	 * so it may be null inside the credentials.
	 */
	protected static SecureAlias createSecureAlias(final String name, final String description, final String key, final AuthenticationTypes type, 
			final String secureString , final String username , final String domain){
		SecureAlias alias = new SecureAlias();
		setBaseValuesForAlias(alias, name, description, key);
		alias.setAuthType(type);
		alias.setSecureString(secureString);
		if(username!=null){
			Credentials cred = new Credentials();
			cred.setUsername(username);
			cred.setDomain(domain);
			alias.setCredentials(cred);
		}
        return alias;
	}
	
	protected static SecureAlias createKerberosAlias(final String name, final String description, final String key, final AuthenticationTypes type, 
			final String clientPrincipal , final String secureString , final String servicePrincipal , final String servicePrincipalNameForm ){
		// Passing null username here means createSecureAlias attaches no Credentials, so the alias
		// carries only the Kerberos credentials set below.
		SecureAlias alias = createSecureAlias(name, description, key, type, secureString, null, null);
		KerberosCredentials kc = new KerberosCredentials();
		kc.setClientPrincipal(clientPrincipal);
		kc.setServicePrincipal(servicePrincipal);
		kc.setServicePrincipalNameForm(servicePrincipalNameForm);
		alias.setKerberosCredentials(kc);
        return alias;
	}
	
	
	
	protected ESBServiceAlias createESBAlias(final String name ,final String description ,final String esbServiceName ,final String key){
		ESBServiceAlias alias = new ESBServiceAlias();
		setBaseValuesForAlias(alias, name, description, key);
        alias.setServiceName(esbServiceName);
        return alias;
	}
	
	/**
	 * Only the base values are set; XSLT content is not part of the alias object and is handled
	 * through the file helpers and XSLTAliasUpdateRequest.
	 */
	protected XSLTAlias createXSLTAlias(final String name ,final String description ,final String key){
		XSLTAlias alias = new XSLTAlias();
		setBaseValuesForAlias(alias, name, description, key);
        return alias;
	}
	
	/**
	 * First asserts that the caller passed exactly inTargetCount names, then that the controller
	 * holds that many aliases of the given type. Names are looked up in getAllAliasesNames, which
	 * spans all types, so a name of another type would also pass. Example: checkAliases(2,
	 * SIMPLE_ALIAS, "a", "b") needs two simple aliases and both names present.
	 */
	protected void checkAliases(int inTargetCount,AliasTypes type, String... inNames) {
		assertEquals("Unexpected number of Aliases", inTargetCount, inNames.length);
		Collection allAliasesByType = AliasesBeanHelpher.getAliasesController().getAllAliasesByType(type);
		assertNotNull("Non -null Aliases list expected", allAliasesByType);
		assertEquals("Unexpected number of Aliases", inTargetCount, allAliasesByType.size());
		Collection keys = AliasesBeanHelpher.getAliasesController().getAllAliasesNames();
		assertNotNull("Expected non null Aliases collection", keys);
		for (int ndx = 0; ndx < inTargetCount; ndx++) {
			// check the keys
			String nextName = inNames[ndx];
			assertNotNull("Expected non null Name", nextName);
			boolean found = keys.contains(nextName);
			assertTrue("Bad Alias name", found);
		}
	}
	
	/**
	 * The service count must equal inTargetCount, and inNames must hold at least that many entries
	 * or the loop runs past the array end; extra names beyond the count are ignored.
	 */
	protected void checkAssociatedNames(int inTargetCount, AssociatedServiceNames lookupRegisteredNames, String... inNames) {
		Collection keys = lookupRegisteredNames.getAllServices();
		assertNotNull("Null Services", keys);
		assertEquals("Unexpected number of Aliases Association", inTargetCount, keys.size());
		for (int ndx = 0; ndx < inTargetCount; ndx++) {
			// check the keys
			String nextName = inNames[ndx];
			assertNotNull("Expected non null Name", nextName);
			boolean found = keys.contains(nextName);
			assertTrue("Bad Service Name in Alias", found);
		}
	}
	
	/**
	 * A null expected key means any non-null key is accepted, for cases where the key is assigned
	 * during deployment; otherwise the key must match exactly.
	 */
	protected void checkResponse(AliasUpdateResponse inResponse, final String inExpectedAliasKey,
			final boolean inExpectedSuccess) {
		assertNotNull("Unexpected null Repsonse on deployment", inResponse);
		String actualApiKey = inResponse.getKey();
		if (inExpectedAliasKey == null) {
			assertNotNull("Unexpected uddi key in Deployment response", actualApiKey);
		}else {
				// check that the key provided in the response is correct
				   checkString(inExpectedAliasKey, actualApiKey, "");
			}
		// check the result
		boolean responseSucceed = interpretStatusCode(inResponse
				.getStatusCode());
		// Compares as Boolean objects so the failure message shows true/false next to the raw
		// status code appended to the message.
		assertEquals("Unexpected deployment status" + inResponse.getStatusCode(),
				Boolean.valueOf(inExpectedSuccess), Boolean.valueOf(responseSucceed));
	}
	
	/**
	 * Null or empty codes give false. Otherwise any code containing "OK" as a substring, for
	 * example "OK" or "STATUS_OK", counts as success.
	 */
	protected boolean interpretStatusCode(String inCodeString) {
		boolean rc = false;
		if (neitherNullNorEmpty(inCodeString)) {
			// a very relaxed approach. We expect the whole string to
			// be just "OK", but we do not care to check it!!!
			// Just make sure the string contains OK
			rc = inCodeString.contains("OK");

		}
		return rc;
	}
	
	protected boolean neitherNullNorEmpty(String inString) {
		return CollectionUtils.neitherNullNorEmpty(inString);
	}
	
	protected void warn(String inMsg) {
		// issue a log warning
		Logger.getRootLogger().warn(inMsg);
	}
	
	protected void error(String inMsg) {
		Logger.getRootLogger().error(inMsg);
	}
	
	/**
	 * A null expected value requires the actual value to be null too, rather than skipping the
	 * check.
	 */
	protected void checkString(final String inExpectedValue, final String inActualValue, final String inErrorString) {
		if (inExpectedValue == null) {
			assertNull(inErrorString, inActualValue);
		} else {
			assertEquals(inErrorString, inExpectedValue, inActualValue);
		}
	}
	
	/**
	 * The type is always SIMPLE_ALIAS regardless of which alias the name and key refer to.
	 */
	protected AliasRemoveRequest createAliasRemoveRequest(String name, String key ){
		AliasRemoveRequest request = new AliasRemoveRequest();
		request.setAliasTypes(AliasTypes.SIMPLE_ALIAS);
		request.setKey(key);
		request.setName(name);
		return request;
	}
	
	/**
	 * Same key and status rules as checkResponse, applied to an undeployment response.
	 */
	protected void checkRemoveResponse(AliasRemoveResponse inResponse, final String inExpectedAliasKey,
			final boolean inExpectedSuccess) {
		assertNotNull("Unexpected null Repsonse on undeployment", inResponse);
		String actualApiKey = inResponse.getKey();
		if (inExpectedAliasKey == null) {
			assertNotNull("Unexpected uddi key in Undeployment response", actualApiKey);
		}else {
			// check that the key provided in the response is correct
			   checkString(inExpectedAliasKey, actualApiKey, "");
		}
		
		// check the result
		boolean responseSucceed = interpretStatusCode(inResponse
				.getStatusCode());
		assertEquals("Unexpected undeployment status" + inResponse.getStatusCode(),
				Boolean.valueOf(inExpectedSuccess), Boolean.valueOf(responseSucceed));
	}
	
	/**
	 * The per-type collection is only asserted non-null; the absence check runs against the names
	 * of all types. A null or empty name list means nothing can still be deployed, so the method
	 * returns without checking inNames.
	 */
	protected void checkUndeployedAliases(AliasTypes type, String... inNames) {
		Collection allAliasesByType = AliasesBeanHelpher.getAliasesController().getAllAliasesByType(type);
		assertNotNull("Non -null Aliases list expected", allAliasesByType);
		Collection keys = AliasesBeanHelpher.getAliasesController().getAllAliasesNames();
		// if the collection is empty then we are finished
		if ((keys == null) || (keys.isEmpty())) {
			return;
		}
		for (int i = 0; i < inNames.length; i++) {
			boolean found = keys.contains(inNames[i]);
			assertTrue("Alias Not undeployed", !found);
		}
	}
	
	/**
	 * Pairs with createAlias: same fields, wrapped as a SIMPLE_ALIAS update request.
	 */
	protected SimpleAliasUpdateRequest createSimpleAliasUpdateRequest(String name, String description, String value, String key){
			SimpleAliasUpdateRequest request = new SimpleAliasUpdateRequest();	
			setBaseValuesForAliasUpdateRequest(request, name, description, key);
					request.setAliasTypes(AliasTypes.SIMPLE_ALIAS);
					request.setValue(value);
					return request;
	}
	
	/**
	 * cto and rto are the connection and read timeouts; ka is passed to setKeystoreAlias and k to
	 * setKeyAlias.
	 */
	protected EndpointAliasUpdateRequest createEndpointAliasUpdateRequest(String name, String description, String value, String key, int cto , int rto ,String ka , String k,String wss,String sOpt){
		EndpointAliasUpdateRequest request = new EndpointAliasUpdateRequest();
		setBaseValuesForAliasUpdateRequest(request, name, description, key);
		request.setAliasTypes(AliasTypes.ENDPOINT_ALIAS);
		request.setEndpointValue(value);
		request.setConnectionTimeout(cto);
		request.setReadTimeout(rto);
		request.setKeyAlias(k);
		request.setKeystoreAlias(ka);
		request.setWssHeaders(wss);
		request.setSoapOptimzation(sOpt);
		return request;
	}
	
	/**
	 * As with createSecureAlias, domain and username are copied only when username is non-null, so
	 * a null username leaves both unset on the request.
	 */
	protected SecureAliasUpdateRequest createSecureAliasUpdateRequest(String name, String description, String key, AuthenticationTypes type , String secureString ,String username , String domain){
		SecureAliasUpdateRequest aliasUpdate = new SecureAliasUpdateRequest();
		setBaseValuesForAliasUpdateRequest(aliasUpdate, name, description, key);
		aliasUpdate.setAliasTypes(AliasTypes.SECURE_ALIAS);
		aliasUpdate.setType(type);
		aliasUpdate.setSecureString(secureString);
		if(username!=null){
			aliasUpdate.setDomain(domain);
			aliasUpdate.setUsername(username);
		}
		return aliasUpdate;
	}
	
	/**
	 * Built on the secure request with null username and domain, so only the principal fields
	 * below describe the Kerberos identity.
	 */
	protected SecureAliasUpdateRequest createKerberosAliasUpdateRequest(String name, String description, String key, AuthenticationTypes type , String clientPrincipal , String secureString , String servicePrincipal , String servicePrincipalNameForm ){
		SecureAliasUpdateRequest aliasUpdate = createSecureAliasUpdateRequest(name, description, key, type , secureString ,null , null);
		aliasUpdate.setClientPrincipal(clientPrincipal);
		aliasUpdate.setServicePrincipal(servicePrincipal);
		aliasUpdate.setServicePrincipalNameForm(servicePrincipalNameForm);
		return aliasUpdate;
	}
	
	protected ESBServiceAliasUpdateRequest createESBAliasUpdateRequest(String name, String description, String esbServiceName, String key){
		ESBServiceAliasUpdateRequest request = new ESBServiceAliasUpdateRequest();	
		setBaseValuesForAliasUpdateRequest(request, name, description, key);
				request.setAliasTypes(AliasTypes.ESBSERVICE_ALIAS);
				request.setServiceName(esbServiceName);
				return request;
}
	
	/**
	 * The XSLT content travels in the request itself, unlike createXSLTAlias where the alias holds
	 * no content.
	 */
	protected XSLTAliasUpdateRequest createXSLTAliasUpdateRequest(String name, String description, String key,String xsltContent){
		XSLTAliasUpdateRequest request = new XSLTAliasUpdateRequest();	
		setBaseValuesForAliasUpdateRequest(request, name, description, key);
				request.setAliasTypes(AliasTypes.XSLT_ALIAS);
				request.setXSLTContent(xsltContent);
				return request;
}
	/**
	 * Only works when the "clusterManager" bean is a ClusterManagerMock; the assert fails the test
	 * under any other cluster manager.
	 */
	protected static void setClusteredFlag(boolean inFlag){
		Clusterable clusterMgr=(Clusterable)ConfigUtil.getInstance()
				.getBean("clusterManager");
		assertNotNull("Bad cluster manager", clusterMgr);
		assertTrue("Unexpected cluster manager data type",
				clusterMgr instanceof ClusterManagerMock);
		ClusterManagerMock mock=(ClusterManagerMock)clusterMgr;
		mock.setClustered(inFlag);
	}
	
	
	/**
	 * Removes each entry by its alias name and then asserts the cache is empty, so callers can
	 * start a check from zero entries.
	 */
	protected void emptyRuntimeAliasesCache(){
		RuntimeAliasesCache cache=getCacheManager().getRuntimeAliasesCache();
		assertNotNull("Ecpected Non-null api keys caceh",cache);
		Set<AbstractAlias> entries=cache.listEntries();
		for(AbstractAlias nextAlias:entries){
			cache.remove(nextAlias.getName());
		}
		Set<AbstractAlias> conEntries=cache.listEntries();
		assertNotNull("Expected non-null entries",conEntries);
		assertEquals("Expected 0 entries",0,conEntries.size());
	}
	
	/**
	 * The arguments must agree: the first assert needs exactly inTargetCount names. Cache entries
	 * are reduced to their names first so membership can be tested by string.
	 */
	protected void checkRuntimeAliasesCache(int inTargetCount,String... inAliasNames){
		assertEquals("Bad length ",inTargetCount,inAliasNames.length);
		RuntimeAliasesCache cache=getCacheManager()
				.getRuntimeAliasesCache();
		assertNotNull("Null cache obtained ",cache);
		Set<AbstractAlias> entries=cache.listEntries();
		assertNotNull("Null Entries in RuntimeAliases cache!!",entries);
		assertEquals("Unexpected number of entries in the RuntimeAliases cache",inTargetCount,entries.size());
		List<String> aliasNames=new ArrayList<String>();
		for(AbstractAlias alias:entries){
			aliasNames.add(alias.getName());
		}
		for(int ndx=0;ndx<inTargetCount;ndx++){
			String nextName=inAliasNames[ndx];
			assertNotNull("Null Name obtained from cache",nextName);
			boolean found=aliasNames.contains(nextName);
			assertTrue("Bad Alias name",found);
		}
	}
	
	
	/**
	 * Same pattern as checkRuntimeAliasesCache, but over the alias names held by the
	 * alias-to-services association cache.
	 */
	protected void checkRuntimeAliasesServiceAssociationCache(int inTargetCount,String... inAliasNames){
		assertEquals("Bad length ",inTargetCount,inAliasNames.length);
		RuntimeAliasServicesAssociationCache cache=getCacheManager()
				.getRuntimeAliasServicesAssociationCache();
		assertNotNull("Null cache obtained ",cache);
		Collection<String> entries=cache.listAliasNames();
		assertNotNull("Null Entries in RuntimeAliases cache!!",entries);
		assertEquals("Unexpected number of entries in the RuntimeAliases cache",inTargetCount,entries.size());
		
		for(int ndx=0;ndx<inTargetCount;ndx++){
			String nextName=inAliasNames[ndx];
			assertNotNull("Null Name obtained from cache",nextName);
			boolean found=entries.contains(nextName);
			assertTrue("Bad Alias name",found);
		}
	}
	
	/**
	 * Tries the TERRACOTTA scheme first; if it is not available, the exception is swallowed and
	 * the NONE scheme is used instead. Either way at most one node is allowed, i.e. only the local
	 * node.
	 */
	protected void checkForUnwantedClusterMembers(){
		ClusterManagerMock mock=getClusterMgrMock();
		assertNotNull(mock);
		CacheCluster cl = null;
		try {
			cl=mock.getDefaultCacheManager()
					.getCluster(ClusterScheme.TERRACOTTA);
		}catch(ClusterSchemeNotAvailableException csnae){
			// ignore we may be here when
			// running as a stand-alone
			cl = null;
		}
		// Also covers a TERRACOTTA lookup that returns null without throwing.
		if(cl==null){
			// assume NONE
			cl=mock.getDefaultCacheManager()
					.getCluster(ClusterScheme.NONE);
		}
		assertNotNull(cl);
		Collection<ClusterNode> nodes = cl.getNodes();
		assertNotNull("Non null nodes expected",nodes);
		assertTrue("Too many nodes",nodes.size()<=1);
	}
	
	/**
	 * Asserts that stateToInitIfRequired reports a change, so this must be called only when the
	 * cluster status is in a state that needs the move to initializing.
	 */
	protected void cacheStateToInitializing(){
		ClusterStatusCache cache=getCacheManager()
				.getClusterStatusCache();
		assertNotNull(cache);
		assertTrue(cache.stateToInitIfRequired());
	}
	
	/**
	 * Moves the cluster status cache to running without checking a return value, unlike
	 * cacheStateToInitializing.
	 */
	protected void cacheStateToRunning(){
		ClusterStatusCache cache=getCacheManager()
				.getClusterStatusCache();
		assertNotNull(cache);
		cache.stateToRunning();
	}
	
	/**
	 * Same lookup and type check as setClusteredFlag, returning the mock for direct use.
	 */
	protected ClusterManagerMock getClusterMgrMock(){
		Clusterable clusterMgr=(Clusterable)ConfigUtil.getInstance()
				.getBean("clusterManager");
		assertNotNull(clusterMgr);
		assertTrue(clusterMgr instanceof ClusterManagerMock);
		return (ClusterManagerMock)clusterMgr;
	}
	
	/**
	 * Looks up the shared cache manager by its bean name; every cache helper goes through here.
	 */
	protected CacheManager getCacheManager(){
		CacheManager returnMgr=(CacheManager)ConfigUtil.getInstance()
				.getBean("PgMenSharedCacheManager");
		assertNotNull(returnMgr);
		return returnMgr;
	}
	
	/**
	 * Any exception from the password manager becomes a test failure with its message; the stored
	 * password must then equal expectedString exactly.
	 */
	protected void checkPassman(String aliasName , String expectedString){
		String retrievePassword = null;
		try {
			retrievePassword = getPassman().retrievePassword(aliasName);
		} catch (Exception e) {
			fail(e.getMessage());
		}
		assertNotNull("The password in the passman in null",retrievePassword);
		assertEquals("Unexpected password",expectedString, retrievePassword);
	}
	
	/**
	 * Uses cUtil rather than ConfigUtil.getInstance(), so init must have run first.
	 */
	protected IPasswordManager getPassman(){
		IPasswordManager passman = (IPasswordManager) cUtil.getBean("passman");
		assertNotNull("The password manager is null", passman);
		return passman;
	}
	
	/**
	 * Map keys are alias names and values the services each must be associated with. The cache
	 * must hold exactly as many alias names as the map has keys, while services beyond those
	 * listed are allowed. Example: {"A": ["s1"]} passes if the cache holds only A and A's services
	 * include s1.
	 */
	protected void checkRuntimeAliasesServiceAssociationCache(Map<String, String[]> aliasAssociationMap) {
		RuntimeAliasServicesAssociationCache cache = getCacheManager().getRuntimeAliasServicesAssociationCache();
		assertNotNull("Null cache obtained ", cache);
		Collection<String> entries = cache.listAliasNames();
		assertNotNull("Null Entries in RuntimeAliases cache!!", entries);
		assertEquals("Unexpected number of entries in the RuntimeAliases cache", aliasAssociationMap.size(),
				entries.size());
		Set<Entry<String, String[]>> entrySet = aliasAssociationMap.entrySet();
		Iterator<Entry<String, String[]>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Entry<String, String[]> entry = iterator.next();
			AssociatedServiceNames associatedServiceNames = cache.get(entry.getKey());
			assertNotNull(associatedServiceNames);
			Collection<String> allServices = associatedServiceNames.getAllServices();
			assertNotNull(allServices);
			String[] serviceNames = entry.getValue();
			for (int i = 0; i < serviceNames.length; i++) {
				assertTrue(allServices.contains(serviceNames[i]));
			}
		}

	}
	
	/**
	 * Same map rule as above, but checked against the association manager's registered names
	 * instead of the runtime cache, and without a count check on aliases.
	 */
	protected void checkAssociatedNames(Map<String, String[]> aliasAssociationMap) {
		Set<Entry<String, String[]>> entrySet = aliasAssociationMap.entrySet();
		Iterator<Entry<String, String[]>> iterator = entrySet.iterator();
		while (iterator.hasNext()) {
			Entry<String, String[]> entry = iterator.next();
			AssociatedServiceNames associatedServiceNames = AliasesBeanHelpher.getAliasServiceAssociationManager()
					.lookupRegisteredNames(entry.getKey());
			assertNotNull(associatedServiceNames);
			Collection<String> allServices = associatedServiceNames.getAllServices();
			assertNotNull(allServices);
			String[] serviceNames = entry.getValue();
			for (int i = 0; i < serviceNames.length; i++) {
				assertTrue(allServices.contains(serviceNames[i]));
			}
		}
	}
	
	/**
	 * Both alias names are passed to checkString, and each listed service must appear in the
	 * response; extra services in the response are accepted.
	 */
	protected void checkResponse(AliasServiceAssociationUpdateResponse inResponse, final String inExpectedAliasName,
			final boolean inExpectedSuccess, String... allServiceNames) {
		assertNotNull("Unexpected null Repsonse on deployment", inResponse);
		String actualAliasName = inResponse.getAliasName();
		assertNotNull("Unexpected Alias nameDeployment response", actualAliasName);
		// check that the alias name provided in the response is correct
		checkString(actualAliasName, inExpectedAliasName, "");
		// check the result
		boolean responseSucceed = interpretStatusCode(inResponse.getStatusCode());
		assertEquals("Unexpected deployment status" + inResponse.getStatusCode(), Boolean.valueOf(inExpectedSuccess),
				Boolean.valueOf(responseSucceed));
		Collection<String> actualSerColl = inResponse.getServiceNames();
		int inTargetCount = allServiceNames.length;
		for (int ndx = 0; ndx < inTargetCount; ndx++) {
			// check the service names
			String nextName = allServiceNames[ndx];
			boolean found = actualSerColl.contains(nextName);
			assertTrue("Bad Service Name", found);
		}

	}
	
	

	/**
	 * Bundles an alias name with its service names as input for an association update.
	 */
	protected AliasServiceAssociationUpdateInput getDeployInput(String name, Collection<String> allServiceNames) {
		AliasServiceAssociationUpdateInput returnInput = new AliasServiceAssociationUpdateInput();
		returnInput.setAliasName(name);
		returnInput.setServiceNames(allServiceNames);
		return returnInput;

	}
	
	/**
	 * The key is mapped to a file path, then the whole file is read back as the XSLT content.
	 */
	protected String readFromFile(String key) throws Exception {
		String fullFilePath = XSLTAliasManager.extractFilePath(key);
		String xsltContent = XSLTAliasManager.readFullFile(fullFilePath);
		return xsltContent;
	}

	/**
	 * Writes through the deployment manager's writer so tests can seed or overwrite the file a key
	 * maps to.
	 */
	protected void writeToFile(String key , String content) throws Exception{
		String fullFilePath = XSLTAliasManager.extractFilePath(key);
		XSLTAliasDeploymentManager.writeToFile(fullFilePath, content);
	}
	
	protected boolean isFileExists(String key) throws Exception{
		String filePath = XSLTAliasManager.extractFilePath(key);
		// Unlike readFromFile and writeToFile, the extracted path is first resolved through
		// ConfigUtil.getResourceByPath before the existence check.
		String fullFilePath = ConfigUtil.getInstance().getResourceByPath(filePath);
		File file = new File(fullFilePath);
		if (file.exists()) {
			return true;
		}
		return false;

	}
	
}
