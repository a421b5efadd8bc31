package com.zallador.pg.consumers;

import com.zallador.pg.consumers.oauth2.OAuth2ConsumerManager;
import com.zallador.pg.consumers.utils.ConsumerUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * This class provides all the methods and functionality on consumer management.
 * Operations like the CRUD operations, bulk loading of consumers from
 * repository is provided. It delegates the repository operations to the Store
 * class.
 */
public class ConsumerManager {

    /**
     * This is the name under which this object will be stored in the context.
     */
    public static final String DEFAULT_NAME = "consumerManager";

    /**
     * The instance is created when the class loads. The constructor fetches the "passman" bean, so
     * ConfigUtil must already be able to supply it.
     */
    private static ConsumerManager _instance = new ConsumerManager();
      
    /**
     * Plain consumers are keyed by name. API keys are keyed by the API key string, and OAuth2
     * tokens live in oAuthConsumerManager.
     */
    private Map<String, Consumer> globalConsumersList = new ConcurrentHashMap<String, Consumer>();
    private Map<String, Consumer> globalApiKeysList = new ConcurrentHashMap<String, Consumer>();
    private OAuth2ConsumerManager oAuthConsumerManager;
    private IConsumerStore store;
    private IKeystoreManager keystoreMgr;
    private IPasswordManager passMan;
    
    private static final PGLoggingResources LOG_RES =
            new PGLoggingResources(ConsumerManager.class, PGLoggingResources.LoggingFacility.CORE);
    
    private static WmJournalLogger logger = LOG_RES.logger();

    /**
     * Constructor.
     */
    protected ConsumerManager() {
        this.passMan=(IPasswordManager)ConfigUtil.getInstance().getBean("passman");
        this.oAuthConsumerManager = new OAuth2ConsumerManager();
    }

    public static ConsumerManager getInstance() {
        // A new manager is built after shutdown or setInstance(null) has cleared the instance.
        if (_instance == null) {
            _instance = new ConsumerManager();
        }

        return _instance;
    }

    /*
     * private methods
     */
    private void init() {
        // Nothing to do here for the time being.

    }

    /**
     * After shutdown the maps and oAuthConsumerManager are null, so further calls on this object
     * that use them throw NullPointerException.
     */
    private void shutdown() {
        _instance = null;
        this.store = null;
        this.keystoreMgr = null;

        this.globalConsumersList.clear();
        this.globalConsumersList = null;
        this.globalApiKeysList.clear();
        this.globalApiKeysList = null;

        oAuthConsumerManager.shutdown();
        oAuthConsumerManager = null;
    }

    /**
     * Loads all consumers from the store, if one is set, and adds them
     * to this manager.
     */
    public synchronized void loadConsumers() {
        // Without a store nothing is loaded. Every record is routed through addConsumer, so
        // records marked deleted are removed.
        if (this.store != null) {
            Collection<Consumer> allConsumers = this.store.read();
            for (Consumer c : allConsumers) {
                addConsumer(c);
            }
        }
    }

    /**
     * Save the consumers to a store. The store methods are responsible for
     * moving the consumers to an appropriate location.
     */
    public synchronized void storeConsumers() {
        if (this.store != null) {
            // Consumers, API keys and OAuth2 tokens are all written together as one collection.
            Collection<Consumer> allConsumers = new ArrayList<Consumer>();
            allConsumers.addAll(this.globalConsumersList.values());
            allConsumers.addAll(this.globalApiKeysList.values());
            allConsumers.addAll(this.oAuthConsumerManager.getAllOAuthTokens());
            this.store.write(allConsumers);
        }
    }

    /**
     * This method returns the collection of all the globally configured
     * consumers.
     * 
     * @return consumers The collection of consumers
     */
    public Collection<Consumer> getAllConsumers() {
        // This is a read-only live view over the map values, so later additions and removals show
        // through it.
        return Collections.<Consumer> unmodifiableCollection(this.globalConsumersList.values());
    }

    /**
     * This method returns the collection of all the API keys.
     * @return The collection of api keys.
     */
    public Collection<Consumer> getAllApiKeys() {
        return Collections.<Consumer> unmodifiableCollection(this.globalApiKeysList.values());
    }

    /**
     * This method adds a consumer to the list of currently available consumers
     * within this instance of the ConsumerManager. Consumers without a type are
     * added as consumers, those of type "apiKey" as API keys and all others as
     * OAuth2 tokens.
     * 
     * @param c
     *            The consumer object that has to be added. If null, will be ignored.
     * @return stat If false, it indicates that the addition failed.
     */
    public synchronized boolean addConsumer(Consumer c) {

        boolean isAdded = false;

        if (c != null) {
        	    // The type decides the target: null means a consumer, "apiKey" means an API key,
        	    // and anything else is an OAuth2 token.
        	    if (c.getType() == null) {
                logger.trace("0010.0761", new Object[] { c.getName(), c.getType() });
                if (c.isDeleted()) {
                    // The consumer is marked as deleted
                    removeConsumer(c);
                    return isAdded;
                }
                // The result is true only if no consumer with this name existed. A replacement
                // still takes place but reports false.
                isAdded = this.globalConsumersList.put(c.getName(), c) == null;
            } else if (c.getType().equals("apiKey")) {
                logger.trace("0010.0761", new Object[] { c.getClientName(), c.getType() });
                if(c.getKey() != null) {
                    // The API key takes its key as its name, so the certificate alias below uses
                    // that key.
                    c.setName(c.getKey());
                }
                if (c.getApiKey() == null) {
                    // API key has not been sent with the app. Need to lookup
                    // passman with the UDDI Key and stuff the API key into the
                    // consumer object.
                    isAdded = lookupPassMan(c);
                } else {
                    // API key has been sent in-band. We will write it into the
                    // passman if possible.
                    isAdded = insertIntoPassman(c);
                }
                // The && short-circuits when the password manager step failed. getApiKey() may be
                // null then and is not dereferenced. An existing entry under the same key string
                // is replaced but reports false.
                isAdded = (isAdded && (this.globalApiKeysList.put(c.getApiKey().toString(), c) == null));
            } else {
                logger.trace("0010.0761", new Object[]{c.getClientName(), c.getType()});
                isAdded = oAuthConsumerManager.addOAuthTokenToStore(c);
            }
            // The certificate is stored for all three kinds, even when the add reported false.
            // Only deleted consumers return earlier.
            if ((c.getConsumerCert() != null)) {
                // TODO - Consider doing this only if the certificate has changed as this might
                // take up a bit of time.
                if (this.keystoreMgr != null) {
                    // The alias is the consumer name. A missing file path or password falls back
                    // to an empty string, and a missing type falls back to "JKS".
                    ConsumerUtil.addCertToKeyStore(c.getName(), c.getConsumerCert(),
                            this.keystoreMgr.getKeyStoreFile() != null ? 
                            	this.keystoreMgr.getKeyStoreFile().getAbsolutePath() : "", 
                            	this.keystoreMgr.getKeyStorePwd() != null ? 
                            	this.keystoreMgr.getKeyStorePwd() : "", 
                            	this.keystoreMgr.getKeyStoreType() != null ? 
                        		this.keystoreMgr.getKeyStoreType() : "JKS");
                    
                    // Also add the certificate to the truststore if it is a different store.
                    if (!this.keystoreMgr.getKeyStoreHandle().equals(this.keystoreMgr.getTrustStoreHandle())) {
                        ConsumerUtil.addCertToKeyStore(c.getName(), c.getConsumerCert(),
                                this.keystoreMgr.getTrustStoreFile() != null ? 
                                		this.keystoreMgr.getTrustStoreFile().getAbsolutePath() : "", 
                                		this.keystoreMgr.getTrustStorePwd() != null ? 
                                		this.keystoreMgr.getTrustStorePwd() : "", 
                                		this.keystoreMgr.getTrustStoreType() != null ? 
                                		this.keystoreMgr.getTrustStoreType() : "JKS");
                    }
                } else {
                    // Without a keystore manager, the certificate is not stored; only a warning is
                    // logged.
                    logger.warn("0010.0023", c.getName());
                }
            }

        }

        return isAdded;
    }

    /**
     * Method to look up the API key of the passed consumer in the password manager
     * by the consumer's key.
     * @param c - The consumer whose API Key needs to be looked up.
     * @return true if the API key was found and set on the consumer, false otherwise.
     */
    private boolean lookupPassMan(Consumer c) {
        // The consumer's key is used as the password manager lookup name, the same name
        // insertIntoPassman stores under.
        String uddiKey = c.getKey();
        if(uddiKey == null) {
            // We have no key to use as a reference to the password. This is not good.
            logger.error("0010.0736");
            return false;
        }
        try {
            String apiKey = this.passMan.retrievePassword(uddiKey);
            if(apiKey == null) {
                // This is not good. We got a null from not being able to find the key!
                logger.error("0010.0737", new Object[] { uddiKey });
                return false;
            }
            // All is well. Set the API key on the consumer object.
            c.setApiKey(new WmSecureString(apiKey));
        } catch (Exception e) {
            logger.error("0010.0738", new Object[] { e });
            return false;
        }
        // If we are here, then we were successful.
        return true;
    }

    /**
     * Method to store the passed API Key into the password manager.
     * @param c - The consumer whose API Key needs to be stored.
     * @return true if the API key was stored, false otherwise.
     */
    private boolean insertIntoPassman(Consumer c) {
        try {
            // The API key's string form is stored under the consumer's key.
            this.passMan.storePassword(c.getKey(), c.getApiKey().toString());
        } catch (Exception e) {
            logger.error("0010.0738", new Object[] { e });
            return false;
        }
        return true;
    }

    // Consumer removal

    /**
     * This method removes the consumer, and its certificate from the keystore.
     * 
     * @param c
     *            The consumer object that has to be removed
     * @return stat If false, it indicates that the removal failed.
     */
    public boolean removeConsumer(Consumer c) {

        // First, remove the associated certificate from the keystore.
        if ((c != null) && (c.getConsumerCert() != null)) {
            if (this.keystoreMgr != null) {
                // This uses the consumer name as the alias, the same alias addConsumer used.
                ConsumerUtil.removeCertFromKeyStore(c.getName(), this.keystoreMgr.getKeyStoreFile() != null ? 
                		this.keystoreMgr.getKeyStoreFile().getAbsolutePath() : "", 
                		this.keystoreMgr.getKeyStorePwd() != null ? 
                		this.keystoreMgr.getKeyStorePwd() : "", this.keystoreMgr.getKeyStoreType() != null ? 
                				this.keystoreMgr.getKeyStoreType() : "JKS");
                // Also remove the certificate from the truststore if it is a different store.
                if (!this.keystoreMgr.getKeyStoreHandle().equals(this.keystoreMgr.getTrustStoreHandle())) {
                    ConsumerUtil.removeCertFromKeyStore(c.getName(), this.keystoreMgr.getTrustStoreFile() != null ?
                            this.keystoreMgr.getTrustStoreFile().getAbsolutePath() : "",
                            this.keystoreMgr.getTrustStorePwd() != null ?
                            this.keystoreMgr.getTrustStorePwd() : "", this.keystoreMgr.getTrustStoreType() != null ?
                            this.keystoreMgr.getTrustStoreType() : "JKS");
                }
            } else {
                logger.warn("0010.0024", c.getName());
            }
        }

        // The certificate is removed even when no consumer by that name is in the map. The result
        // only reflects the map removal.
        return ((c != null) && (this.globalConsumersList.remove(c.getName()) != null));
    }

    /**
     * Method to remove a consumer with the specified name.
     * 
     * @param consumerName
     * @return true if the consumer was removed.
     */
    public boolean removeConsumer(String consumerName) {
        // A null or empty name returns false. An unknown name leads to removeConsumer(null), which
        // also returns false.
        return (neitherNullNorEmpty(consumerName)) &&
        		(removeConsumer(this.globalConsumersList.get(consumerName)));
    }

    /**
     * This method removes all the consumers.
     * 
     */
    public void removeAllConsumers() {
        Collection<Consumer> cons = this.globalConsumersList.values();

        // Removing while iterating is allowed because ConcurrentHashMap iterators never throw
        // ConcurrentModificationException.
        for (Consumer con : cons) {
            removeConsumer(con);
        }

    }

    /**
     * Removes the API key of the passed consumer and, if it was present,
     * its entry in the password manager.
     */
    public boolean removeApiKey(Consumer c) {
        boolean resRemoveFromStore = false;
        if ((c != null)) {
            try {
                if ((c.getApiKey() == null)) {
                    // Nothing to remove
                    return resRemoveFromStore;
                }
                else {
                    // The password manager entry is removed only if the map held this API key.
                    resRemoveFromStore = (this.globalApiKeysList.remove(c.getApiKey().toString()) != null);
                    if(resRemoveFromStore) {
                        this.passMan.removePassword(c.getKey());
                    }
                }
            } catch (Exception e) {
                // If the password manager throws, the map entry is already gone but false is
                // returned.
                logger.error("0010.0832", new Object[] { "removeApiKey", e });
                resRemoveFromStore = false;
            }
        }
        return (c != null) && (resRemoveFromStore);
    }

    public boolean removeApiKey(String uddiKey) {
        return (neitherNullNorEmpty(uddiKey)) &&
        		(removeApiKey(getApiKeyWithKey(uddiKey)));
    }

    /**
     * This method returns the consumer object corresponding to the UDDI
     * key passed in.
     * @param uddiKey - The unique key associated with the consumer.
     * @return The consumer object corresponding to the UDDI key.
     */
    public Consumer getApiKeyWithKey(String uddiKey) {
        // This is a linear scan over all API keys. uddiKey must be non-null, and the first match
        // wins.
        for(Consumer c : this.globalApiKeysList.values()) {
            if(uddiKey.equals(c.getKey())) {
                return c;
            }
        }
        return null;
    }

    public boolean removeAllApiKeys() {
        boolean res = true; // We are only interested in failures here
        for (Consumer anApiKey : this.globalApiKeysList.values()) {
            res = removeApiKey(anApiKey) && res;
        }
        return res;
    }

    // consumer fetching

    /**
     * This method returns the consumer object against which privileges and
     * roles need to be validated.
     * 
     * @param consumerName
     *            The unique name assigned to the consumer.
     * @return The actual consumer object
     */
    public Consumer getConsumer(String consumerName) {
        // The null check is needed because ConcurrentHashMap.get(null) throws
        // NullPointerException.
        return (consumerName != null) ? this.globalConsumersList.get(consumerName) : null;
    }

    /**
     * This method is used to get the names of the consumers corresponding to the
     * service that is passed as the input.
     * 
     * @param svcName
     *            Name of the service that the consumer is trying to access.
     * 
     * @return The consumer names.
     */
    public Collection<String> getAllServiceConsumers(String svcName) {
        RegisteredConsumerNames regNames = RegisteredConsumerNamesManager.getInstance()
                .lookupRegisteredNames(svcName);

        // This never returns null; a service with no registered names gives an empty set.
        return (regNames == null) ? new HashSet<String>() : regNames.getConsumerNames();
    }

    // Some other parameters and methods

    /**
     * This method allows to set the store instance to be used for
     * consumer repository operations
     * 
     * @param store
     *            The store instance.
     */
    public void setStore(IConsumerStore store) {
        this.store = store;
    }

    public IKeystoreManager getKeystoreMgr() {
        return this.keystoreMgr;
    }

    public void setKeystoreMgr(IKeystoreManager keystoreMgr) {
        this.keystoreMgr = keystoreMgr;
    }
    
    public OAuth2ConsumerManager getOAuthConsumerManager() {
        return this.oAuthConsumerManager;
    }

    
    private static boolean neitherNullNorEmpty(String inString) {
        return CollectionUtils.neitherNullNorEmpty(inString);
    }

    /**
     * This is a linear scan of plain consumers only, and the first key match wins. A null or empty
     * key returns null.
     */
    public Consumer getConsumerForKey(String key) {
    	Consumer cons = null;
    	if(neitherNullNorEmpty(key)) {
    		Collection<Consumer> allCons = getAllConsumers();
    		for (Consumer c : allCons) {
				if(key.equals(c.getKey())) {
					cons = c;
					break;
				}
			}
    	}
    	return cons;
	}

	public Consumer getApiKeyConsumer(WmSecureString sc) {
		// The lookup uses the same string form that addConsumer used as the map key. sc must be
		// non-null.
		return this.globalApiKeysList.get(sc.toString());
	}

    public Collection<String> getAllSecureKeys() {
        // The keys are copied so the caller gets a snapshot that is detached from the map.
        Collection<String> apiKeys = new HashSet<String>();
        // TODO - Can we improve this by returning a secure collection
        // and enabling the keySet to populate it?
        // I need to manually add it to a local set.
        for(String str : this.globalApiKeysList.keySet()) {
            apiKeys.add(str);
        }
        return apiKeys;
    }
    
    // Simple utility to collect the keys of all consumers.
    public Collection<String> getAllConsumerKeys() {
        Collection<String> keys = new HashSet<String>();
        for (Consumer c : getAllConsumers()) {
			// Consumers without a key add null, which the HashSet holds only once.
			keys.add(c.getKey());
		}
        return keys;
    }
    
    /**
     * Function that is used to reset the value of the instance associated with this class.
     * @param inMgr - The consumer manager object that will be associated with the class
     */
    protected static void setInstance(ConsumerManager inMgr) {
        // Later getInstance calls return inMgr. Passing null makes the next getInstance build a
        // new manager.
        _instance = inMgr;
    }

}
