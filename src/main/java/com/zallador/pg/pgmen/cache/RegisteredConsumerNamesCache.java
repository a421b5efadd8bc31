package com.zallador.pg.pgmen.cache;

import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.JAXBContextHelper;
import com.zallador.pg.util.CollectionUtils;

import java.util.Collection;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * This class models a cache that contains all registered consumer application names relative to each service.
 *
 */
public abstract class RegisteredConsumerNamesCache {
    /** For accessing localized message resources. */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
            RegisteredConsumerNamesCache.class, PGLoggingResources.LoggingFacility.MEN_CACHE);
    
    /** JAXB context helper object for marshaling, unmarshaling purpose. */
    static final JAXBContextHelper JAXB_HELPER = new JAXBContextHelper(RegisteredConsumerNames.class);
    
    /**
     * Protected, so only subclasses create instances and supply the store through getObjectFor,
     * putInCache and removeFromCache.
     */
    protected RegisteredConsumerNamesCache() {
    }

    /**
     * This method gets the <code>RegisteredConsumerNames</code> object for the given service name.
     *
     * @param inSvcName The name of the service.
     * @return A <code>RegisteredConsumerNames</code> object for the given service name.
     */
    public abstract RegisteredConsumerNames get(String inSvcName);

    /**
     * This method adds the <code>RegisteredConsumerNames</code> object contents to this individual cache entity.
     * If a <code>RegisteredConsumerNames</code> object for the same service name already exists then it appends the new
     * consumer list to the existing one.
     *
     * @param inRegisteredConsumers The <code>RegisteredConsumerNames</code> object that should be added.
     */
    public abstract void addRegisteredConsumers(RegisteredConsumerNames inRegisteredConsumers);

    /**
     * This method lists all the service names for which there are registered consumer applications. It returns this
     * information as a <code>Collection</code>, since no particular order is needed, and it is easiest for constructing
     * it. The iterator() operation can always be used to obtain a sequential iterated component to browse the list.
     * <p/>
     * If a <code>List</code> object is needed, e.g. for serialization or marshaling, the
     * <code>CollectionUtils</code> class can be used to convert the <code>Collection</code> object to a
     * <code>List</code> object.
     * <p/>
     * This operation returns <code>null</code>, if no properties can be retrieved for some reason.
     *
     * @return A <code>Collection</code> that contains all the service names, to which registered consumers exist.
     */
    public abstract Collection<String> listServiceNames();

    /**
     * This method replaces the <code>RegisteredConsumerNames</code> object in this cache instance, with the one in the
     * input parameter.
     *
     * @param inRegisteredConsumers The object that should replace the existing one in the cache.
     */
    public abstract void replaceRegisteredConsumers(RegisteredConsumerNames inRegisteredConsumers);

    /**
     * This method removes the input <code>RegisteredConsumerNames</code> object from this individual cache entity.
     * It subtracts the input consumer name Collection from the Collection in the entry for the same service name.
     *
     * @param inRegisteredConsumers The <code>RegisteredConsumerNames</code> object representing the group of consumer
     * application names that need to be removed.
     */
    public abstract void removeRegisteredConsumers(RegisteredConsumerNames inRegisteredConsumers);

    /**
     * This method removes the <code>RegisteredConsumerNames</code> object, if any, corresponding to the specified
     * service name.
     *
     * @param inSvcName the name of the service, the <code>RegisteredConsumerNames</code> object for which is to be
     * removed
     */
    public abstract void removeRegisteredConsumers(String inSvcName);

    /**
     * Adds the given consumer names to the consumer name <code>Collection</code> of the
     * <code>RegisteredConsumerNames</code> object in the input parameter.
     *
     * @param inConsumerNames the <code>Collection</code> of new consumer app names.
     * @param inNewObj the <code>RegisteredConsumerNames</code> object that should receive the new values.
     */
    protected void addConsumerNames(Collection<String> inConsumerNames, RegisteredConsumerNames inNewObj) {
        // Adds straight into the collection the getter returns and sets nothing back, so the
        // change reaches inNewObj only through that collection. Whether duplicate names are kept
        // depends on that collection's type.
        Collection<String> newConsumerNames = inNewObj.getConsumerNames();
        newConsumerNames.addAll(inConsumerNames);
    }

    /**
     * Removes the consumer names held by the <code>RegisteredConsumerNames</code> object from the given
     * <code>Collection</code>, and sets the remaining names on that object.
     *
     * @param inConsumerNames the <code>Collection</code> of consumer app names to subtract from; it is modified.
     * @param inNewObj the <code>RegisteredConsumerNames</code> object that is to be updated.
     */
    protected void removeConsumerNames(Collection<String> inConsumerNames, RegisteredConsumerNames inNewObj) {
        Collection<String> newConsumerNames = inNewObj.getConsumerNames();
        // Note the direction: the object's names are taken out of the input collection, not the
        // reverse. For example, inConsumerNames {a, b, c} and inNewObj holding {b} leave inNewObj
        // with {a, c}. That same input collection, now modified, becomes the object's list.
        inConsumerNames.removeAll(newConsumerNames);
        inNewObj.setConsumerNames(inConsumerNames);
    }

    /**
     * This method gets the {@link RegisteredConsumerNames} object from the underlying cache store, for the given
     * service name.
     *
     * @param inRegisteredSvcName Service name for which the registered consumer names have to be fetched. Cannot be
     * <code>null</code> or <code>empty</code>
     * @return <code>RegisteredConsumerNames</code> containing the fetched registered consumer names, or <code>null</code>
     * (if not found).
     */
    protected abstract RegisteredConsumerNames getObjectFor(String inRegisteredSvcName);
    
    /**
     * This method stores the passed-in registered consumer names object to the underlying cache store.
     *
     * @param inRegisteredConsumers Registered consumer names object that has to be stored
     */
    protected abstract void putInCache(RegisteredConsumerNames inRegisteredConsumers);
    
    /**
     * This method removes the registered consumer name entry for the given key, from the underlying cache store.
     *
     * @param inRegisteredSvcName Service name for which the entry has to be removed
     */
    protected abstract void removeFromCache(String inRegisteredSvcName);

    /**
     * This method gets the registered consumer names list for the given service name.
     *
     * @param inSvcName Service name for which the registered consumer names have to be fetched. Cannot be
     * <code>null</code> or <code>empty</code>
     * @return <code>Collection</code> containing the fetched registered consumer names, or <code>null</code> (if not
     * found).
     *
     * @see RegisteredConsumerNames
     */
    protected Collection<String> getNamesFor(String inSvcName) {
        // A missing entry gives null here, not an empty collection, so callers must tell "no
        // entry" apart from "no names".
        RegisteredConsumerNames namesObj = getObjectFor(inSvcName);
        Collection<String> returnSet = null;
        if (namesObj != null) {
            returnSet = namesObj.getConsumerNames();
        }
        // The guard avoids building the parameter array when debug logging is off.
        if (LOG_RES.logger().isDebugEnabled()) {
            Object[] params = { inSvcName, returnSet };
            LOG_RES.logger().debug("0203.0302", params);
        }
        return returnSet;
    }
    
    /**
     * This method updates the cache content with the new names, by adding/replacing the old object, or removing it if
     * the consumers' list is empty.
     *
     * @param inNames <code>RegisteredConsumerNames</code> object that has to be cached.
     */
    protected void updateCache(RegisteredConsumerNames inNames) {
        // An empty list removes the entry rather than storing it, so this path never leaves a
        // service mapped to zero consumers. getConsumerNames must not return null here.
        if (inNames.getConsumerNames().size() > 0) {
            putInCache(inNames);
        } else {
            removeFromCache(inNames.getServiceName());
        }
    }
    
    /**
     * This method opens or initializes the cache, and makes sure it can be used for the intended operations. This
     * method can be called only once, as long as the cache is not closed.
     */
    public abstract void open();

    /**
     * This method closes the cache, and ensures that it is released. This method can be executed only if the cache is
     * open.
     */
    public abstract void close();
    
    /**
     * This method registers a new cache listener with the underlying cache, and returns the new listener instance that
     * was created to handle the events.
     *
     * @param inListenerHandler The handler for the new listener. This object contains the codes that should be executed
     * upon capturing the desired events by the new listener.
     * @return The Listener instance that was created to handle the events of the underlying cache.
     */
    public abstract GenericEntryListener addCacheListener(EntryListenerCallOut inListenerHandler);

    /**
     * This listener removes a cache listener from the list of registered cache listeners.
     *
     * @param inCUMEntryListener The listener instance that should be removed from the list of registered listeners. It
     * can be one of the listeners that were created through one of the registration operations.
     */
    public abstract void removeCacheListener(GenericEntryListener inCUMEntryListener);
    
    protected static boolean neitherNullNorEmpty(Collection<?> inCollection) {
        return CollectionUtils.neitherNullNorEmpty(inCollection);
    }

    protected static boolean neitherNullNorEmpty(String inString) {
        return CollectionUtils.neitherNullNorEmpty(inString);
    }
    
    /**
     * This method marshals the input <code>RegisteredConsumerNames</code> instance into its XML equivalent, in the form
     * of an XML Document, and returns it.
     *
     * @param inNames The <code>RegisteredConsumerNames</code> instance that should be marshaled.
     * @return The marshaled Document object, or <code>null</code> if the marshaling fails.
     */
    public static Document namesToDoc(RegisteredConsumerNames inNames) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Set before the builder is created, because the factory applies its settings only to
        // builders made afterwards.
        dbf.setNamespaceAware(true);
        Document returnDoc = null;

        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            returnDoc = db.newDocument();
        } catch (ParserConfigurationException pce) {
            LOG_RES.logger().error("0203.0311", pce.getMessage(), pce);
        }

        // JAXB_HELPER is package-private and bound to RegisteredConsumerNames only. On a null
        // marshaller or a JAXBException the method still returns the empty or partly filled
        // document. It is null only if no builder could be created.
        Marshaller marshaller = JAXB_HELPER.getMarshaller();
        if (marshaller != null) {
            try {
                marshaller.marshal(inNames, returnDoc);
            } catch (JAXBException e) {
                LOG_RES.logger().error("0203.0312", e.getMessage(), e);
            }
        }
        return returnDoc;
    }

    /**
     * This method unmarshals the input XML Document into a <code>RegisteredConsumerNames</code> object, and returns it.
     *
     * @param inDoc The Document instance that should be unmarshaled.
     * @return The unmarshaled <code>RegisteredConsumerNames</code> instance, or <code>null</code> (if the unmarshaling
     * fails).
     */
    public static RegisteredConsumerNames docToNames(Document inDoc) {
        RegisteredConsumerNames returnNames = null;

        // With no unmarshaller the result is null, the same as for a failed unmarshal.
        Unmarshaller unmarshaller = JAXB_HELPER.getUnmarshaller();
        if (unmarshaller != null) {
            try {
                // Any failure is logged and turns into null. This includes a root element that is
                // not a RegisteredConsumerNames and so fails the cast.
                returnNames = (RegisteredConsumerNames)unmarshaller.unmarshal(inDoc);
            } catch (Exception e) {
                LOG_RES.logger().error("0203.0313", e.getMessage(), e);
            }
        }
        return returnNames;
    }
}
