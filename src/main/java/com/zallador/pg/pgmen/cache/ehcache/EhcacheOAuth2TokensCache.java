package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.OAuth2TokensCache;
import com.webmethods.sc.LocalizedMessage;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.w3c.dom.Document;

/**
 * This is a cache that stores the OAuth2Token tokens for each consumer.
 */
public class EhcacheOAuth2TokensCache extends OAuth2TokensCache{
    /** The name of this cache. */
    public static final String CACHE_NAME = "OAuth2TokensCache";
    
    private EhcacheCacheImplementationBase implHelper;
    /** 
    * Constructs a new instance.
     * @param     inFacade the Manager in charge of managing this instance
    */
    public EhcacheOAuth2TokensCache(CacheManager inFacade) {
        implHelper = new EhcacheCacheImplementationBase(inFacade,CACHE_NAME);
    }

    /** There are two ways you can access this cache: by a token OR by a client-id.
    * If the consumer found has a token, set its access token from the key.
     * @param inKey Either an oAuth2AccessToken or a client-id
     * @return The consumer stored under the key, or null if there is none.
     */
    @Override
    public Consumer lookup(String inKey) {
       if (inKey == null) {
           LocalizedMessage msg = LOG_RES.newMessage("0020.0316");
           throw new IllegalArgumentException(msg.getMessage());        
       } 
       
       // Entries hold DOM Documents. A missing entry, or a value that is not a Document, yields
       // null.
       Document consumerDoc = extractDoc(getCache().get(inKey));
       Consumer c = null;

       if (consumerDoc != null) {
           c = docToConsumer(consumerDoc);
           // The key used for the lookup is written into the consumer as its access token.
           if (c != null && c.isOAuth2tokenPresent()) {
               c.setOAuth2AccessToken(inKey);
           }
       }
       return c;
    }

    
    /**
     *
     * @param inConsumer     A consumer to add to the cache.
     * 
     */
    @Override
    public void add(Consumer inConsumer)  {
        if (inConsumer == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0020.0316");
            throw new IllegalArgumentException(msg.getMessage());        
        } 
        
        // A consumer is stored under its access token when it has one, otherwise under its client
        // id, so the same cache is searched by either.
        if (inConsumer.isOAuth2tokenPresent()) {
            add(inConsumer.getOAuth2AccessToken(), inConsumer);
        }
        else {
            add(inConsumer.getOAuth2ClientID(), inConsumer);
        }
    }
    
    /**
    * Add a consumer to the cache with the key map
     * @param inElement The cache key (token or client-id)
     * @param inConsumer The consumer to add
    */
    @Override
    public void add(final String inElement, Consumer inConsumer) {
        // The Document is built before the lock is taken, so only the put runs under the lock.
        final Document consumerDoc = consumerToDoc(inConsumer);
        
        implHelper.executeWithWriteLock(
            new KeyedOperation<String>(inElement) {       
            @Override
            public void run() {                
                doAdd(inElement, consumerDoc);
            }
        });
    }
    
    /** This does the work.  It assumes the lock is already obtained.
     * @param inElement The cache key to add
     * @param inDoc  The Document to add
     */
    protected void doAdd(String inElement, Document inDoc) {
        getCache().put(new Element(inElement,inDoc));
        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = new Object[] {inElement, inDoc};
            LOG_RES.logger().debug("0203.0316", params);
        }
    }
    
   
    /**
     * @return The  set of all consumers in this cache, one for each entry.
     */
    @Override
    public Set<Consumer> listEntries() {
        Ehcache myCache = getCache();        
        // Entries that convert to equal consumers collapse into one element of the set.
        Set<Consumer> returnConsumers = new HashSet<Consumer>();
        List<String> keys = myCache.getKeys();
        
        for (Object nextKey : keys) {
            Document nextDoc = extractDoc(myCache.get(nextKey));
            returnConsumers.add(docToConsumer(nextDoc));
        }
        
        return returnConsumers;
    }
    
    @Override
    public void open() {
    }

    @Override
    public void close() {
    }


    @Override
    public GenericEntryListener addCacheListener(EntryListenerCallOut inCode) {
        return implHelper.addCacheListener(inCode);
    }
    
    void addListener(CacheEventListener inListener) {
        implHelper.addListener(inListener);
    }
    
    @Override
    public void removeCacheListener(GenericEntryListener inListener) {
        implHelper.removeCacheListener(inListener);
    }   

    
    private Ehcache getCache() {
        return implHelper.getCache();
    }
    
    private Document extractDoc(Element inElem) {
        Document returnDoc = null;
        
        if (inElem != null) {
            Object elemObj = inElem.getValue();
            if (elemObj instanceof Document) {
                returnDoc = (Document) elemObj;
            }
        }
        
        return returnDoc;
    }
    
    @Override
    public List<String> getAllOAuthTokenKeysFromCache() {
        Ehcache cache = getCache();
        List<String> allKeys  = cache.getKeys();
        return allKeys;
    }
       
    @Override
    public Consumer remove(String inKey) {
            
        final Document[]  consumerDocs = {null};
        
        implHelper.executeWithWriteLock(
                new KeyedOperation<String>(inKey) {
                    @Override
                    public void run() {
                        consumerDocs[0] = doRemove(inKey);
                    }
                });

        return docToConsumer(consumerDocs[0]);
    }
    
    /** Performs the remove.
     * 
     * @param inKey The key to remove
     * @return the removed consumer document for that key, or null
     */
    protected Document doRemove(String inKey) {
        Document returnDoc = null;
        Ehcache myCache = getCache();
        // When the key is absent nothing is removed, and remove passes a null document to
        // docToConsumer.
        if (myCache.isKeyInCache(inKey)) {
            returnDoc = extractDoc(myCache.get(inKey));
            myCache.remove(inKey);
            if (LOG_RES.logger().isDebugEnabled()) {
                Object[] params = new Object[] {inKey,returnDoc};
                LOG_RES.logger().debug("0203.031", params);
            }
        }
        return returnDoc;
    }
}
