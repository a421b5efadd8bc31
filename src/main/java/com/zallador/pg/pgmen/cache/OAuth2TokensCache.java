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
 * This abstract class defines the operations that must be supported over all the caches that store the consumer
 * applications metadata.
 *
 */
public abstract class OAuth2TokensCache {

    /** For access to localized logging strings. */
    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(OAuth2TokensCache.class,
            PGLoggingResources.LoggingFacility.CORE);

    public static final String CA_CACHE_STATE_KEY = "consumer.apps.cache.state";
    
    /**
     * Shared by every subclass and bound to Consumer only, so both conversion methods below handle
     * Consumer instances alone.
     */
    protected static final JAXBContextHelper jaxbHelper = new JAXBContextHelper(Consumer.class);

    public abstract Consumer lookup(String inConsumerName);

    public abstract void add(Consumer inNewObj);

    public abstract void add(String inKey, Consumer inNewObj);

    /**
     * Not atomic: if add throws partway, the consumers already added stay in the cache.
     */
    public void addAll(Collection<Consumer> inConsumers) {
        // A null collection is rejected before anything is logged or added. An empty one logs a
        // size of 0 and adds nothing.
        if (inConsumers == null) {
            LocalizedMessage msg = LOG_RES.newMessage("0020.0318");
            throw new IllegalArgumentException(msg.getMessage());
        }
        if (LOG_RES.logger().isDebugEnabled()) {
            LOG_RES.logger().debug("0020.0319", new Object[] { Integer.valueOf(inConsumers.size()) });
        }
        for (Consumer nextConsumer : inConsumers) {
            // Every element goes through the single-argument add, so addAll never uses the keyed
            // overload.
            add(nextConsumer);
        }
    }

    public abstract Consumer remove(String inConsumerKey);

    public abstract Set<Consumer> listEntries();

    public abstract void open();

    public abstract void close();

    public abstract GenericEntryListener addCacheListener(EntryListenerCallOut inListenerHandler);

    public abstract void removeCacheListener(GenericEntryListener inCUMEntryListener);
    
    public abstract List<String> getAllOAuthTokenKeysFromCache();

    /**
     * This method marshals the input consumer application into its XML equivalent, in the form of an XML Document,
     * and returns it.
     *
     * @param inConsumer The <code>Consumer</code> instance that should be marshaled.
     * @return The marshaled <code>Document</code> object, or <code>null</code> if the marshaling fails.
     */
    public static Document consumerToDoc(Consumer inConsumer) {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Set before newDocumentBuilder is called, because the factory applies its settings only
        // to builders created afterwards.
        dbf.setNamespaceAware(true);
        Document returnDoc = null;

        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            returnDoc = db.newDocument();
        } catch (ParserConfigurationException pce) {
            LOG_RES.logger().error("0203.0044", pce.getMessage(), pce);
        }

        // A null marshaller still returns the document built above, empty. The result is null
        // when no builder could be created or when marshaling throws a JAXBException.
        Marshaller m = jaxbHelper.getMarshaller();
        if (m != null) {
            try {
                m.marshal(inConsumer, returnDoc);
            } catch (JAXBException e) {
                LOG_RES.logger().error("0203.0045", e.getMessage(), e);
                returnDoc = null;
            }
        }
        return returnDoc;
    }

    /**
     * This method unmarshals the input XML Document into an <code>Consumer</code> object, and returns
     * it.
     *
     * @param inDoc The <code>Document</code> instance that should be unmarshaled.
     * @return The unmarshaled <code>Consumer</code> instance, or <code>null</code> (if the
     * unmarshaling fails).
     */
    public static Consumer docToConsumer(Document inDoc) {
        Consumer returnConsumer = null;

        Unmarshaller u = jaxbHelper.getUnmarshaller();

        if (u != null) {
            try {
                // Catching Exception also covers a ClassCastException when the root maps to
                // something other than Consumer. Every failure yields null.
                returnConsumer = (Consumer) u.unmarshal(inDoc);
            } catch (Exception e) {
                LOG_RES.logger().error("0203.0046", e.getMessage(), e);
            }
        }
        return returnConsumer;
    }
}
