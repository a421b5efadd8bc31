package com.zallador.pg.pgmen.cache;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.JAXBContextHelper;
import com.webmethods.sc.LocalizedMessage;

import java.util.Collection;
import java.util.Set;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * Consumer application storage interface.
 */
public abstract class ConsumerApplicationsCache
{
    /** The module's standard log init */
    protected static final PGLoggingResources LOG_RES =
            new PGLoggingResources(ConsumerApplicationsCache.class, PGLoggingResources.LoggingFacility.CORE);

    /**
     * The name for the internal cache object state.
     */
    public static final String CA_CACHE_STATE_KEY = "consumer.apps.cache.state";

    /** XML Bindings Helper **/
    protected static final JAXBContextHelper jaxbHelper = new JAXBContextHelper(Consumer.class);


    /**
     * Finds the consumer application data matching the name. Returns null if no match is found.
     * 
     * @param inConsumerName
     *            the consumer app name
     * @return the corresponding consumer application data, or null
     */
    public abstract Consumer lookup(String inConsumerName);

    /**
     * Add a consumer application to storage.
     * 
     * @param inConsumer the consumer to store
     */
    public abstract void add(Consumer inConsumer);

    /**
     * Add a consumer application to storage.
     * 
     * @param inConsumerName the consumer name
     * @param inConsumer the consumer to store
     */
    public abstract void add(String inConsumerName, Consumer inConsumer);

    /**
     * Adds each consumer application in the collection to the cache.
     * 
     * @param inConsumers
     *            the consumer list
     * @throws IllegalArgumentException
     *             if the consumer list is null
     */
    public void addAll(Collection<Consumer> inConsumers)
    {
        // A null collection is rejected before anything is logged or stored. An empty collection
        // only logs a size of 0 and adds nothing.
        if (inConsumers == null)
        {
            LocalizedMessage msg = LOG_RES.newMessage("0203.0037");
            throw new IllegalArgumentException(msg.getMessage());
        }
        
        // The guard avoids building the parameter array when debug logging is off.
        if (LOG_RES.logger().isDebugEnabled())
        {
            LOG_RES.logger().debug("0203.0038", new Object[] { Integer.valueOf(inConsumers.size()) });
        }
        // Consumers are added one at a time through the abstract add(Consumer). If one add throws,
        // the consumers added before it stay stored and nothing is undone.
        for (Consumer nextConsumer : inConsumers)
        {
            add(nextConsumer);
        }
    }

    /**
     * Remove a consumer application from storage.
     * 
     * @param inConsumer the consumer to remove
     * @return the previously stored consumer with this name
     */
    public abstract Consumer remove(String inConsumer);

    /**
     * Lists the consumers stored in this cache.
     * 
     * @return a collection of {@link Consumer} objects, empty if none available
     */
    public abstract Set<Consumer> listEntries();

    /**
     * Open the consumer data storage for use.
     */
    public abstract void open();

    /**
     * Close the consumer data storage.
     */
    public abstract void close();

    /**
     * Add a listener for local consumer data storage changes.
     * 
     * @param inCacheListener
     *            The asynchronous entry listener instance.
     * @return The entry listener ID, or null if the add did not succeed.
     */
    public abstract GenericEntryListener addCacheListener(EntryListenerCallOut inCacheListener);

    /**
     * Remove a listener for local consumer storage changes.
     * 
     * @param inEntryListener
     *            The listener to remove
     */
    public abstract void removeCacheListener(GenericEntryListener inEntryListener);

    /**
     * Returns a DOM (org.w3c.dom.Document) representation of the consumer app.
     * 
     * @param inConsumer
     *            a consumer app
     * @return a DOM representation of the input consumers app data
     */
    public static Document consumerToDoc(Consumer inConsumer)
    {
        // Create a document so that we can use a Marshaller and a Parser
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness must be set on the factory before newDocumentBuilder is called,
        // because a builder keeps the settings it was created with.
        dbf.setNamespaceAware(true);
        Document returnDoc = null;

        try
        {
            DocumentBuilder db = dbf.newDocumentBuilder();
            returnDoc = db.newDocument();
        }
        catch (ParserConfigurationException pce)
        {
            // A configuration failure is only logged, and returnDoc stays null.
            LOG_RES.logger().error("0203.0044", pce.getMessage(), pce);
        }

        // If no marshaller is available, marshalling is skipped and the empty document is
        // returned.
        Marshaller m = jaxbHelper.getMarshaller();
        if (m != null)
        {
            try
            {
                m.marshal(inConsumer, returnDoc);
            }
            catch (JAXBException e)
            {
                // Marshalling errors are logged, not thrown, and a null result is returned.
                LOG_RES.logger().error("0203.0045", e.getMessage(), e);
                returnDoc = null;
            }
        }
        return returnDoc;
    }

    /**
     * Returns the {@link Consumer} object from a DOM (org.w3c.dom.Document) representation of a
     * consumer app.
     * 
     * @param inDoc
     *            DOM holder for a consumer app data
     * @return the corresponding {@link Consumer} instance
     */
    public static Consumer docToConsumer(Document inDoc)
    {
        Consumer returnConsumer = null;

        // With no unmarshaller, or on any exception, this returns null, so callers must handle a
        // null Consumer.
        Unmarshaller u = jaxbHelper.getUnmarshaller();
        if (u != null)
        {
            try
            {
                // A root of another type fails the cast with ClassCastException. The catch of
                // Exception turns that into a logged error and a null result as well.
                returnConsumer = (Consumer) u.unmarshal(inDoc);
            }
            catch (Exception e)
            {
                LOG_RES.logger().error("0203.0046", e.getMessage(), e);
            }
        }
        return returnConsumer;
    }
    
}
