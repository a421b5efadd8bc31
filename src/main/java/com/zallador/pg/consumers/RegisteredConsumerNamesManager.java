package com.zallador.pg.consumers;

import com.zallador.pg.consumers.utils.OAuth2Token;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <p>A singleton class responsible for the management of all pre-registered consumer names - in memory and in the backing store.</p>
 */
public class RegisteredConsumerNamesManager {

	/**
	 * The name of the default instance of the Registered Consumer Names Manager
	 */
	public static final String DEFAULT_NAME = "registeredNamesManager";

	/**
	 * Created eagerly when the class loads, so getInstance only builds a new manager after
	 * shutdown or setInstance(null) has cleared this field.
	 */
	private static RegisteredConsumerNamesManager _instance = new RegisteredConsumerNamesManager();
	private Map<String, RegisteredConsumerNames> serviceNamesMap = new ConcurrentHashMap<String, RegisteredConsumerNames>(); // key supplied to collection is the service name here
	private Map<String, List<String>> serviceKeysMap= new ConcurrentHashMap<String, List<String>>(); // map for apiKeys of services
	private Map<String, List<String>> serviceOAuth2TokensMap = new ConcurrentHashMap<>();
	private Map<String, List<String>> serviceOAuth2clientIDMap = new ConcurrentHashMap<>();
	private IPasswordManager passMan;
	{
		// Runs for every instance, including the eager one, so the "passman" bean must be
		// obtainable as soon as this class is initialized.
		passMan = (IPasswordManager)ConfigUtil.getInstance().getBean("passman");
	}


	private IRegisteredNamesStore store;
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(RegisteredConsumerNamesManager.class, PGLoggingResources.LoggingFacility.CORE);
	private static WmJournalLogger logger = LOG_RES.logger();

	/**
	 * Protected so that a subclass instance can be installed through setInstance.
	 */
	protected RegisteredConsumerNamesManager() {
	}

	/**
	 * <p>Returns the singleton instance of this class, creating it if there is none.</p>
	 * @return The one and only instance of the Registered Consumer Names Manager
	 */
	public static RegisteredConsumerNamesManager getInstance() {

		if (_instance == null) {
			_instance = new RegisteredConsumerNamesManager();
		}

		return _instance;
	}

	/**
	 * <p><strong>Just a stub for now</strong></p>
	 */
	private void init() {

	}

	/**
	 * The maps are nulled here, so this object must not be used afterwards; any call that reaches
	 * a map would throw NullPointerException.
	 */
	private void shutdown() {
		_instance = null;
		store = null;
		serviceNamesMap.clear();
		serviceNamesMap = null;
		serviceKeysMap.clear();
		serviceKeysMap = null;
		serviceOAuth2TokensMap.clear();
		serviceOAuth2TokensMap = null;
		serviceOAuth2clientIDMap.clear();
		serviceOAuth2clientIDMap = null;
	}

	/**
	 * <p>Retrieves all the registered consumer names from the backing store (notwithstanding any previous calls to this method)
	 * into the in-memory structures.</p>
	 */
	public synchronized void loadRegisteredNames() {
		// With no store set, loading does nothing. Records are merged into the current maps, and a
		// record replaces any entry with the same service name.
		if (store != null) {
			Collection<RegisteredConsumerNames> allNames = store.read();
			for(RegisteredConsumerNames nextName : allNames) {
				addRegisteredConsumerNames(nextName);
			}
		}
	}

	/**
	 * <p>Writes all the registered consumer names from the in-memory structures to the backing store (overwriting any previous calls).</p>
	 */
	public synchronized void storeRegisteredNames() {
		// Writes every entry held in memory, including entries that only hold credentials and no
		// consumer names.
		if (store != null) {
			store.write(serviceNamesMap.values());
		}
	}

	/**
	 * <p>Retrieves all the registered consumer names objects held in memory.</p>
	 * @return The registered service names, optionally with API keys, in an unmodifiable collection
	 */
	public Collection<RegisteredConsumerNames> getAllRegisteredNames() {
		// This is a read-only live view, so later adds and removes show through it.
		return Collections.unmodifiableCollection(serviceNamesMap.values());
	}

	/**
	 * <p>Returns a reference to the RegistredConsumerNames object associated with the incoming service name.</p>
	 * @param inSvcName The name of the service
	 * @return The RegisteredConsumerNames object associated with the service name - or <code>null</code> if it is not found
	 */
	public RegisteredConsumerNames lookupRegisteredNames(String inSvcName) {
		return serviceNamesMap.get(inSvcName);
	}

	/**
	 * <p>Inserts a RegisteredConsumerNames object into the manager's internal map using the value found with
	 * <code>RegisteredConsumerNames.getServiceName()</code>.<br/>
	 * @param inNames The consumer names object to be associated with the service name object
	 * @return <code>true</code> the name was properly added
	 */
	public synchronized boolean addRegisteredConsumerNames(RegisteredConsumerNames inNames) {
		boolean isAdded = false;

		if (inNames != null) {
			// ConcurrentHashMap rejects null keys, so the service name must be set. put replaces
			// an existing entry, and the method then returns false even though the new object is
			// stored.
			Object putResult = serviceNamesMap.put(inNames.getServiceName(), inNames);
			isAdded = (putResult == null);
		}
		addApiKeys(inNames);
		addOAuth2Tokens(inNames);
		
		return isAdded;
	}

	/**
	 * Resolves each stored key name through the password manager into the actual API key. The
	 * service's list is replaced by the resolved values. If there are no key names, the map is not
	 * touched and any earlier list for the service stays.
	 */
	protected void addApiKeys(RegisteredConsumerNames inNames) {
		Collection<String> allApiKeys = inNames.getApiKeys();
		List<String> allSecureKeys = new ArrayList<String>();
		for(String aUddiKey : allApiKeys) {
			String apiKey = "";
			try {
				apiKey = passMan.retrievePassword(aUddiKey);
				if (apiKey != null) {
					allSecureKeys.add(apiKey);
				}
			} catch (Exception e) {
				// apiKey still holds its initial value when retrievePassword throws, so the
				// message carries no key. The failing key is skipped.
				logger.error("0010.0737", apiKey);
			}
			serviceKeysMap.put(inNames.getServiceName(), allSecureKeys);
		}
	}

	/**
	 * Splits the tokens into resolved access-token values and client ids, where a client id is
	 * kept as its uddi key. A lookup that throws drops the token from both lists. Each map is
	 * written only when its list is non-empty, so an earlier list for the service otherwise stays.
	 */
	protected void addOAuth2Tokens(RegisteredConsumerNames inNames) {

		Collection<OAuth2Token> allOauth2Tokens = inNames.getAllOauth2Tokens();
		List<String> allTokensFromPassman = new ArrayList<>();
		List<String> uddiKeys = new ArrayList<>();

		for(OAuth2Token aUddiKey : allOauth2Tokens) {
			String uddiKey = aUddiKey.getUddiKey();
			try {
				String tokenFromPassman = passMan.retrievePassword(uddiKey);

				// A token marked as an access token whose lookup returns null is filed as a client
				// id.
				if (tokenFromPassman != null && aUddiKey.getIsAccessTokenPresent()) { // access token
					allTokensFromPassman.add(tokenFromPassman);
				} else { // client id
					uddiKeys.add(uddiKey);
				}
			} catch (Exception e) {
				Object msgParams[] = {"addOAuth2Tokens", e.getClass().getName(), e.getLocalizedMessage()};
				logger.error("0010.0142", msgParams, e);
			}

			if (allTokensFromPassman.size()>0) {
				serviceOAuth2TokensMap.put(inNames.getServiceName(), allTokensFromPassman);
			}

			if (uddiKeys.size()>0) {
				serviceOAuth2clientIDMap.put(inNames.getServiceName(), uddiKeys);
			}
		}
	}

	/**
	 * <p>Retrieves all the API Keys associated with the given service name.</p>
	 * @param serviceName The name of the service
	 * @return A collection of all API Keys associated with the service or <code>null</code> if there are no API keys associated with the service name in the internal map
	 */
	public List<String> getAllApiKeysForService(String serviceName) {
		// Returns null rather than an empty list when the service has no entry. The returned view
		// is live over the stored list.
		if(serviceKeysMap.get(serviceName) != null) {
			return Collections.unmodifiableList(serviceKeysMap.get(serviceName));	
		}
		else {
			return null;
		}	 
	}

	public List<String> getAllOAuth2TokensForService(String serviceName){
		if(serviceOAuth2TokensMap.get(serviceName) != null) {
			return Collections.unmodifiableList(serviceOAuth2TokensMap.get(serviceName));	
		}
		else {
			return null;
		}	 
	}
	
	public List<String> getAllClientIDsForService(String serviceName){
		if(serviceOAuth2clientIDMap.get(serviceName) != null) {
			return Collections.unmodifiableList(serviceOAuth2clientIDMap.get(serviceName));	
		}
		else {
			return null;
		}	 
	}

	/**
	 * <p>Iterates over the API keys held for the service to fetch the {@link Consumer} object of each.
	 * If there are API keys associated with the service name, {@link ConsumerManager} is
	 * used to fetch the actual key.</p>
	 * @param serviceName The name of the service.
	 * @return The keys of the consumers found for the service's API keys - empty if there are none
	 */
	public List<String> getAllApiKeysKeyForService(String serviceName) {
		// Maps each stored API key back to its consumer's key. API keys with no consumer are
		// skipped. The result is empty, never null.
		ConsumerManager cmgr = ConsumerManager.getInstance();
		List<String> allKeys = new ArrayList<String>();

		if (!serviceKeysMap.isEmpty()) {
			List<String> allKeysForService = serviceKeysMap.get(serviceName);
			if(allKeysForService != null && !allKeysForService.isEmpty()) {
				for(String anKey : allKeysForService) {
					Consumer apiKeyConsumer = cmgr.getApiKeyConsumer(new WmSecureString(anKey));
					if(apiKeyConsumer != null) {
						allKeys.add(apiKeyConsumer.getKey());
					}
				}
			}
		}

		return allKeys;
	}

	/**
	 * <p>Gets all API Keys for all services.</p>
	 * @return The map of keys (Service Name) and values (list of API Keys for that Service Name).
	 */
	public Map<String, List<String>> getAllApiKeys(){
		// Only the outer map is read-only; the per-service lists inside it can still be changed.
		return Collections.unmodifiableMap(serviceKeysMap);
	}

	/**
	 * key must not be null, because key.equals is called on it.
	 */
	public OAuth2Token getOAuth2TokenFromKey(String service, String key) {
		RegisteredConsumerNames registeredConsumerNames = lookupRegisteredNames(service);
		
		if(registeredConsumerNames != null) {
			Collection<OAuth2Token> allOauth2Tokens = registeredConsumerNames.getAllOauth2Tokens();
			for (OAuth2Token oAuth2Token : allOauth2Tokens) {
				if(key.equals(oAuth2Token.getUddiKey())) {
					return oAuth2Token;
				}
			}
		}
		return null;
	}

	/**
	 * <p>Removes the RegisteredConsumerNames object associated with the incoming object's service name from the internal map (if it exists).</p>
	 * @param inNames The registered consumer names object to be removed - using its service name object key
	 * @return <code>true</code> if the consumer name was removed
	 */
	public boolean removeRegisteredConsumerNames(RegisteredConsumerNames inNames) {
		boolean isRemoved = false;

		if (inNames != null) {
			isRemoved = removeRegisteredConsumerNames(inNames.getServiceName());
		}

		return isRemoved;
	}

	/**
	 * <p>Removes the RegisteredConsumerNames object associated with the incoming service name from the internal map (if it exists).</p>
	 * 
	 * @param inSvcName The name of the service whose registered consumers are to be removed
	 * @return <code>true</code> if the consumer names were removed
	 */
	public boolean removeRegisteredConsumerNames(String inSvcName) {
		boolean isRemoved = false;

		if (neitherNullNorEmpty(inSvcName)) {
			List<String> allApiKeys = this.getAllApiKeysForService(inSvcName);
			List<String> allOAuth2TokensForService = getAllOAuth2TokensForService(inSvcName);
			List<String> allOAuth2ClientIdsForService = getAllClientIDsForService(inSvcName);
			// The entry is dropped only when no API keys, access tokens or client ids remain for
			// the service. Otherwise only its consumer names are cleared, so the credentials
			// survive.
			if(checkNullNorEmpty(allApiKeys) && checkNullNorEmpty(allOAuth2TokensForService) && checkNullNorEmpty(allOAuth2ClientIdsForService)) {
				// no API keys, OAuth2Tokens or Client IDs for service remove the RCN, if there is an entry
				Object removeResult = serviceNamesMap.remove(inSvcName);
				isRemoved = (removeResult != null);
			} else {
				// there is some name element still in this one, remove the Consumer Names only
				RegisteredConsumerNames rcnInstance = serviceNamesMap.get(inSvcName);
				if (rcnInstance != null) {
					rcnInstance.getConsumerNames().clear();
				}
			}
		}

		return isRemoved;
	}

	/**
	 * <p>Simply removes all registered consumer names currently held in this manager.</p>
	 */
	public void removeAllRegisteredConsumerNames() {
		// The keys are copied first so the loop runs over a fixed set. Entries that still hold
		// credentials are kept with their names cleared, so the map need not end up empty.
		String[] svcNames = serviceNamesMap.keySet().toArray(new String[serviceNamesMap.size()]);

		for(String nextSvcName : svcNames) {
			removeRegisteredConsumerNames(nextSvcName);
		}
	}

	/**
	 * <p>Removes a single API Key from a service.</p>
	 * @param serviceName The name of the service
	 * @param c The consumer whose API key is to be removed
	 * @return <code>true</code> if the key was removed both from the registered names and from the API key map
	 */
	protected boolean removeSingleApiKey(String serviceName, Consumer c) {
		// Requires c to be non-null and the service to be present in both serviceNamesMap and
		// serviceKeysMap. The entry holds the consumer key, while serviceKeysMap holds the API key
		// string.
		RegisteredConsumerNames rcnInstance = serviceNamesMap.get(serviceName);
		Object rcnRemove = rcnInstance.getApiKeys().remove(c.getKey());
		String apiKey = c.getApiKey().toString();
		Object keyRemove = serviceKeysMap.get(serviceName).remove(apiKey);

		// remove the whole SN entry in RegisteredConsumerNames object now that the consumer name and API keys are blank
		if(rcnInstance.getConsumerNames().isEmpty() && (rcnInstance.getApiKeys().isEmpty()) && (rcnInstance.getAllOauth2Tokens().isEmpty())) {
			serviceNamesMap.remove(serviceName);
		}
		LOG_RES.logger().info("0030.0381", new Object[]{rcnRemove, keyRemove});
		// Returns true only if the key was removed from both places.
		return Boolean.TRUE.equals(rcnRemove) && Boolean.TRUE.equals(keyRemove);
	}

	private boolean checkNullNorEmpty(List<String> inList) {
		return inList==null || inList.isEmpty();
	}

	/**
	 * <p>Removes the given API key from the supplied service name.</p>
	 * @param serviceName The name of the service
	 * @param c The consumer (and its key) to be removed
	 * @return <code>true</code> if the key was removed from the service or <code>false</code> if the key did not exist for this service
	 */
	public boolean removeApiKeyForService(String serviceName, Consumer c) {
		boolean isRemoved = false;

		if(neitherNullNorEmpty(serviceName)) {
			// if the service name is not null and not empty, remove the Consumer (and its key attached) from the name
			isRemoved = removeSingleApiKey(serviceName, c);
		} else {
			isRemoved = false;
		}
		return isRemoved;
	}

	/**
	 * <p>Removes the given API key from the service.</p>
	 * @param c The consumer (and its key) to be removed
	 * @return <code>true</code> if the key was removed from the service or <code>false</code> if the key did not exist for this service
	 */
	public boolean removeApiKeyForService(Consumer c) {
		if(c != null) {
			// If no service holds this API key, serviceName is null and the call below returns
			// false.
			String serviceName = getServiceNameForApiKey(c.getApiKey().toString());
			LOG_RES.logger().info("0030.0382", new Object[]{c.getKey(), serviceName});
			return removeApiKeyForService(serviceName, c);	
		} else {
			return false;
		}
	}

	public void removeOAuth2TokenForService(Consumer c) {
		if(c != null) {
			// Only the client-id map is searched, so a consumer known only through an access token
			// is not found.
			String serviceName = getServiceNameForOAuth2Token(c.getKey());
			if(serviceName != null) {
				// an oauth2 consumer exists for this service name: get it out of map
				serviceOAuth2clientIDMap.get(serviceName).remove(c.getKey());
				
				if(serviceNamesMap.get(serviceName) != null) {
					RegisteredConsumerNames registeredConsumerNames = serviceNamesMap.get(serviceName);
					Collection<OAuth2Token> allOauth2Tokens = registeredConsumerNames.getAllOauth2Tokens();
					for (OAuth2Token token : allOauth2Tokens) {
						if(c.getKey().equals(token.getUddiKey())) {
							allOauth2Tokens.remove(token);
							// Stopping right after the removal keeps the loop from advancing over
							// the changed collection.
							break;
						}
					}
					if( isAnEmptyRCN(serviceNamesMap.get(serviceName)) ) {
						serviceNamesMap.remove(serviceName);
					}
				}
			}
		}
	}

	/**
	 * <p>Returns the Service Name for the API key.</p>
	 * @param apiKey The API key
	 * @return Service Name for the API Key. <code>null</code> if no match was found.
	 */
	public String getServiceNameForApiKey(String apiKey) {
		// Returns the first match in the map's iteration order. ConcurrentHashMap gives no fixed
		// order, so a key held by two services can map to either one.
		for(String serviceName : serviceKeysMap.keySet()) {
			List<String> keys = serviceKeysMap.get(serviceName);
			if(keys.contains(apiKey)) {
				return serviceName;
			}
		}
		return null;
	}

	public String getServiceNameForOAuth2Token(String key) {
		for(String serviceName : serviceOAuth2clientIDMap.keySet()) {
			List<String> keys = serviceOAuth2clientIDMap.get(serviceName);
			if(keys.contains(key)) {
				return serviceName;
			}
		}
		return null;
	}

	/**
	 * <p>Removes all the API Keys for the given service from memory.</p>
	 * <p>The RegisteredConsumerNames instance is removed from the map as well if it has no consumer names left.</p>
	 * @param serviceName The name of the service
	 */
	public void removeAllApiKeysForService(String serviceName) {
		// Unlike removeRegisteredConsumerNames, this drops the entry whenever its consumer names
		// are empty, even if OAuth2 tokens remain.
		RegisteredConsumerNames rcnInstance = serviceNamesMap.get(serviceName);

		if(rcnInstance != null) {
			rcnInstance.getApiKeys().clear();
			serviceKeysMap.remove(serviceName);
			/*If there are no service-consumer mappings for the service as well then
			 * remove it from the serviceNamesMap as well.
			 */
			if((rcnInstance.getConsumerNames() == null)	|| (rcnInstance.getConsumerNames().isEmpty())) {
				serviceNamesMap.remove(serviceName);
			}			
		}
	}

	/**
	 * Only the lookup maps are cleared; entries in serviceNamesMap keep their tokens.
	 */
	protected void clearOAuth2Maps() {
		serviceOAuth2clientIDMap.clear();
		serviceOAuth2TokensMap.clear();
	}

	/**
	 * Sets the store the names are loaded from and written to
	 * @param store The backing store
	 */
	public void setStore(IRegisteredNamesStore store) {
		this.store = store;
	}

	/**
	 * <p>Simple set for the internal single instance of the Registered Consumer Names Manager.<p>
	 * @param inMgr The new Registered Consumer Names Manager instance
	 */
	protected static void setInstance(RegisteredConsumerNamesManager inMgr) {
		// Passing null makes the next getInstance create a fresh manager.
		_instance = inMgr;
	}

	private static boolean neitherNullNorEmpty(String inString) {
		return CollectionUtils.neitherNullNorEmpty(inString); 
	}

	/**
	 * rcn must not be null. The result is true when its tokens, API keys and consumer names are
	 * all null or empty.
	 */
	public boolean isAnEmptyRCN(RegisteredConsumerNames rcn){
		return CollectionUtils.eitherNullOrEmpty(rcn.getAllOauth2Tokens()) && 
				CollectionUtils.eitherNullOrEmpty(rcn.getApiKeys()) &&
				CollectionUtils.eitherNullOrEmpty(rcn.getConsumerNames());
	}
}
