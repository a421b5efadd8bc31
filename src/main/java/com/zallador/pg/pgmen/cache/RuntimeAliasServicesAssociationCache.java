package com.zallador.pg.pgmen.cache;

import com.zallador.pg.aliases.association.AssociatedServiceNames;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.JAXBContextHelper;

import java.util.Collection;

import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * This class models a cache that contains the set of services that are associated to each runtime alias entity.
 *
 */
public abstract class RuntimeAliasServicesAssociationCache {
    /** For accessing localized message resources. */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(RuntimeAliasServicesAssociationCache.class,
        PGLoggingResources.LoggingFacility.MEN_CACHE);
    
    /** JAXB context helper object for marshaling, unmarshaling purpose. */
    private static final JAXBContextHelper JAXB_HELPER = new JAXBContextHelper(AssociatedServiceNames.class);
    
    /**
     * This method gets the associated service names object for the input runtime alias name.
     *
     * @param inAliasName A String that represents the runtime alias name.
     * @return An AssociatedServiceNames instance that represents the associated service names object for the input
     *         runtime alias name. It returns null if there are no associated service registered for this alias.
     */
    public abstract AssociatedServiceNames get(String inAliasName);

    /**
     * This method adds the contents of the input AssociatedServiceNames object to the cache.
     *
     * @param inNewObj The AssociatedServiceNames instance that needs to be added.
     */
    public abstract void add(AssociatedServiceNames inNewObj);

    /**
     * This method lists all the runtime alias entities for which there is at least one associated service. It returns
     * this list as a Collection, since no particular order is needed, and it is easiest for constructing it. The
     * iterator() operation can always be used to obtain a sequential iterated component to iterate over its elements.
     *
     * If a List object is needed, e.g. for serialization or marshaling, the CollectionUtils class can be used to
     * convert the Collection object to a List object.
     *
     * This operation returns null, if no entries can be retrieved for some reason.
     *
     * @return A Collection that contains all the AssociatedServiceNames instance that are known by this CUM instance,
     *         without an particular order.
     */
    public abstract Collection<AssociatedServiceNames> list();

    /**
     * This method lists all the alias names with entries in the cache. It returns this information as a Collection,
     * since no particular order is needed, and it is easiest for constructing it. The iterator() operation can always be
     * used to obtain a sequential iterated component to browse the list.
     *
     * If a List object is needed, e.g. for serialization or marshaling, the CollectionUtils class can be used to
     * convert the Collection object to a List object.
     *
     * This operation returns null, if no entries can be retrieved for some reason.
     *
     * @return A Collection that contains all the alias names, without an particular order.
     */
    public abstract Collection<String> listAliasNames();

    /**
     * This method replaces the contents of the input AssociatedServiceNames object in the cache.
     *
     * @param inNewObj The AssociatedServiceNames instance, whose contents need to be added to the cache.
     */
    public abstract void replace(AssociatedServiceNames inNewObj);

    /**
     * This method deletes the entries from the cache that are contained in the input AssociatedServiceNames object.
     *
     * @param inExistingObj The AssociatedServiceNames instance, whose contents need to be removed from the cache.
     */
    public abstract void remove(AssociatedServiceNames inExistingObj);

    /**
     * This method removes the entry that is associated with the input runtime alias name. It requires only the name of
     * the runtime alias as a parameter.
     *
     * @param inAliasName A String that represents the runtime alias name.
     */
    public abstract void remove(String inAliasName);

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
     *            upon capturing the desired events by the new listener.
     * @return The Listener instance that was created to handle the events of the underlying cache.
     */
    public abstract GenericEntryListener addCacheListener(EntryListenerCallOut inListenerHandler);

    /**
     * This listener removes a cache listener from the list of registered cache listeners.
     *
     * @param inCUMEntryListener The listener instance that should be removed from the list of registered listeners. It
     *            can be one of the listeners that were created through one of the registration operations.
     */
    public abstract void removeCacheListener(GenericEntryListener inCUMEntryListener);

    /**
     * This method marshals the input AssociatedServiceNames instance into its XML equivalent, in the form of an XML
     * Document, and returns it.
     *
     * @param inNames The AssociatedServiceNames instance that should be marshaled.
     * @return The marshaled Document object, or null if the marshaling fails.
     */
    public static Document namesToDoc(AssociatedServiceNames inNames) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Set before newDocumentBuilder is called, because the factory applies its settings only
        // to builders created afterwards.
        dbf.setNamespaceAware(true);
        Document returnDoc = null;

        // A ParserConfigurationException is logged, not thrown, and returnDoc then stays null.
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            returnDoc = db.newDocument();
        } catch (ParserConfigurationException pce) {
            LOG_RES.logger().error("0203.0323", pce.getMessage(), pce);
        }

        // JAXB_HELPER is private and bound to AssociatedServiceNames, so subclasses convert
        // entries only through namesToDoc and docToNames. A null marshaller skips marshaling, and
        // the document is returned empty.
        Marshaller marshaller = JAXB_HELPER.getMarshaller();
        if (marshaller != null) {
            try {
                // A JAXBException is logged and the document built so far is still returned, so a
                // non-null result does not prove the marshal succeeded.
                marshaller.marshal(inNames, returnDoc);
            } catch (JAXBException e) {
                LOG_RES.logger().error("0203.0324", e.getMessage(), e);
            }
        }
        return returnDoc;
    }

    /**
     * This method unmarshals the input XML Document into a AssociatedServiceNames object, and returns it.
     *
     * @param inDoc The Document instance that should be unmarshaled.
     * @return The unmarshaled AssociatedServiceNames instance, or null (if the unmarshaling fails).
     */
    public static AssociatedServiceNames docToNames(Document inDoc) {
        AssociatedServiceNames returnNames = null;

        // With no unmarshaller the result is null, the same as for a failed unmarshal.
        Unmarshaller unmarshaller = JAXB_HELPER.getUnmarshaller();
        if (unmarshaller != null) {
            try {
                // The broad catch also turns a ClassCastException, from a root that maps to
                // another type, into a logged null.
                returnNames = (AssociatedServiceNames)unmarshaller.unmarshal(inDoc);
            } catch (Exception e) {
                LOG_RES.logger().error("0203.0325", e.getMessage(), e);
            }
        }
        return returnNames;
    }
}
