package com.zallador.pg.pgmen.cache;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.JAXBContextHelper;
import com.webmethods.sc.LocalizedMessage;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Base for consumer caches keyed by consumer id; subclasses supply storage, this class supplies
 * bulk add and JAXB conversion.
 */
public abstract class ApiKeysCache 
{
	/**
	 * Logs to the core facility, not the cache facility used by CacheManager.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			ApiKeysCache.class,PGLoggingResources.LoggingFacility.CORE);
	
    /**
     * Key that is stored in the uber-cache that determines if the consumer applications cache
     * has been invalidated. Its value is a serialization of CacheState.
     * @see CacheState
     */
    public static final String CA_CACHE_STATE_KEY = "consumer.apps.cache.state";

    /**
     * Helper used to marshal consumers to and from documents.
     */
    protected static final JAXBContextHelper jaxbHelper = new JAXBContextHelper(Consumer.class);
    
    /**
     * Looks up the consumer object for the given consumer id.
     * 
     * @param inKey The key value to look up the consumer in the cache. May not be <code>null</code>
     * @return The consumer information for the given key or <code>null</code>
     * if nothing is cached for the given consumer key.
     */
    public abstract Consumer lookup(String inKey);


    /**
     * Adds the supplied consumer to the cache under the key value of 
     * {@link Consumer#getId()}. No error is thrown if the key 
     * already exists. The supplied value will re-write the existing
     * version of the key-value object.
     * 
     * @param inConsumer The consumer object to be added to the cache. May not be <code>null</code>
     * and the id field must not be <code>null</code>
     */
    public abstract void add(Consumer inConsumer);

    /**
     * Adds the given consumer object to the cache using the supplied inKey as the key.
     * 
     * @param inKey The key value will to use as the key to cache. May not be <code>null</code>.
     * @param inConsumer The consumer object to be added to the cache. May not be <code>null</code>
     * and the id field must not be <code>null</code>
     */
    public abstract void add(String inKey, Consumer inConsumer);


    /**
     * Adds all of the supplied consumers to this cache.
     * 
     * @param inConsumers The set of consumers to add to the cache. Must not be <code>null</code>.
     * @throws IllegalArgumentException If the collection is <code>null</code>.
     * @see #add(Consumer) The method that drives this method.
     */
    public void addAll(Collection<Consumer> inConsumers)
    {
        // Checked before the debug log so size() is never called on null.
        if ( inConsumers == null )
        {
            LocalizedMessage msg = LOG_RES.newMessage("0020.0316");
            throw new IllegalArgumentException(msg.getMessage());
        }
        
        // Guard avoids boxing the size when debug logging is off.
        if ( LOG_RES.logger().isDebugEnabled() )
            LOG_RES.logger().debug("0020.0317",new Object[]{Integer.valueOf(inConsumers.size())});
        
        // Each consumer goes through add(Consumer), so a later consumer with the same id
        // overwrites an earlier one. An exception stops the loop with earlier entries already
        // added.
        for ( Consumer nextConsumer : inConsumers )
            add(nextConsumer);
    }

    
    /**
     * Removes the value object from the cache using the supplied inKey as the
     * key to the value.
     * 
     * @param inKey The key of the value to remove. May not be <code>null</code>.
     * @return The value object that was replaced, or <code>null</code> if the inKey 
     * did not exist.
     */
    public abstract Consumer remove(String inKey);
    
    
    /**
     * Enumerates all of the entries in the cache and returns the value set.
     * 
     * @return A reference to a collection of each consumer. The collection
     * may be empty but must not be NULL.
     */
    public abstract Set<Consumer> listEntries();
    
    
    /**
     * Notification that we are using this cache so it should allocate any necessary
     * resources and prepare itself for use.
     */
    public abstract void open();
    
    
    
    /**
     * Notification that we are no longer in use and that the memory set aside for this
     * cache can be disassociated.
     */
    public abstract void close();
    
   
    /**
     * Adds the supplied listener to the cache so it will receive callbacks for 
     * cache events.
     * 
     * @param inListener The client object that will receive callbacks for cache activity.
     * @return The cache object that was actually added to the cache.  May be <code>null</code>.
     */
    public abstract GenericEntryListener addCacheListener(EntryListenerCallOut inListener);
    
    
    /**
     * Removes the supplied cache from this cache's listener list.
     * 
     * @param inListener The listener to remove. May not be <code>null</code>.
     */
    public abstract void removeCacheListener(GenericEntryListener inListener);

    /**
     * Converts the supplied consumer into a document object by using the {@link JAXBContextHelper}.
     * 
     * @param inConsumer
     * @return The converted document or <code>null</code> if there was a problem.
     */
    public static Document consumerToDoc(Consumer inConsumer)
    {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness keeps JAXB element namespaces intact in the DOM.
        dbf.setNamespaceAware(true);
        Document returnDoc = null;
        try 
        {
            DocumentBuilder db = dbf.newDocumentBuilder();
            returnDoc = db.newDocument();
        } 
        catch (ParserConfigurationException pce) 
        {
            // On this failure returnDoc stays null and marshalling is still attempted with it.
            LOG_RES.logger().error("0203.0044",pce.getMessage(),pce);
        }
        
        // With no marshaller available an empty document is returned, not null.
        Marshaller m = jaxbHelper.getMarshaller();
        if ( m != null )
        {
            try 
            {
                m.marshal(inConsumer,returnDoc);
            } 
            catch (JAXBException e)
            {
                // Marshalling errors are logged and a null result is returned.
                LOG_RES.logger().error("0203.0045",e.getMessage(),e);
                returnDoc = null;
            }
        }
        return returnDoc;
    }
    
    /**
     * Converts the supplied document into a Consumer object by using the {@link JAXBContextHelper}.
     * 
     * @param inDoc
     * @return The consumer info object or <code>null</code> if there was a problem processing
     * the doc.
     */
    public static Consumer docToConsumer(Document inDoc)
    {
        Consumer returnConsumer = null;
        // With no unmarshaller available the result is null.
        Unmarshaller u = jaxbHelper.getUnmarshaller();
        if ( u != null )
        {
            try 
            {
                returnConsumer = (Consumer)u.unmarshal(inDoc);
            }
            catch(Exception e )
            {
                // Any exception, including a ClassCastException when the root is not a Consumer,
                // is logged and turned into a null result.
                LOG_RES.logger().error("0203.0046",e.getMessage(),e);
            }
        }
        return returnConsumer;
    }
    
    /**
     * Returns the keys currently held, as strings.
     */
    public abstract List<String> getAllApiKeysFromCache();
}
