package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.pgmen.cache.ApiKeysCache;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.webmethods.sc.WmSecureString;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.w3c.dom.Document;

/**
 * Manages entity changes (create /delete) to the API Key Cache. Callout from PGMEN.
 *
 */
public class ApiKeysCacheListener implements EntryListenerCallOut {
    @Override
    public void elementDeleted(Object inKey, Object inOldValue) {
        // A non-Document or null old value yields null, and the delete is then ignored apart from
        // logging.
        Consumer subject = extractConsumer(inOldValue);
        if (subject != null) {
            if (logger().isDebugEnabled()) {
                Object[] params = {subject.getApiKey()};
                logger().debug("0010.0742", params);
            }

            // The store entry is removed only while the consumer store still holds a consumer for
            // this key. inKey must be a String or the cast throws.
            if (okToDelete(inKey)) {
                String apiKey = (String) inKey;
                // The key of the removed cache entry replaces the api key in the extracted
                // consumer before removal.
                subject.setApiKey(new WmSecureString(apiKey));
                ConsumerManager.getInstance().removeApiKey(subject);
                // The store is persisted after every single removal.
                ConsumerManager.getInstance().storeConsumers();
            }
            else {
                if (logger().isDebugEnabled()) {
                    Object[] params = {"Deleted", subject.getName()};
                    logger().debug("0010.0743", params);
                }
            }
        }
    }
    @Override
    public void elementInserted(Object inKey, Object inNewValue) {
        // Insert and update share addConsumer, so an update is applied by adding the consumer
        // again.
        addConsumer(inKey,inNewValue);
        
    }
    @Override
    public void elementUpdated(Object inKey, Object inNewValue) {
        addConsumer(inKey,inNewValue);
    }

    /**
     * Extracts a Consumer instance from a document.
     *
     * @param inObject - Document when calling this method
     * @return - The Consumer instance for inObject. Null if inObject is null or cannot be converted to Consumer.
     */
    private Consumer extractConsumer(Object inObject) {
        Consumer returnConsumer = null;

        // Only DOM Documents are converted. Null and other types log a warning and return null.
        if (inObject instanceof Document) {
            Document consumerDoc = (Document) inObject;
            returnConsumer = ApiKeysCache.docToConsumer(consumerDoc);
        }
        else if (inObject == null) {
            logger().warn("0010.0744");
        }
        else {
            Object[] params = {inObject.getClass().getName(), inObject.toString()};
            logger().warn("0010.0745", params);
        }

        return returnConsumer;
    }

    /**
     * Determines if a call to {@link #elementDeleted(Object, Object)} is OK to proceed.
     *
     * @param inKey - ApiKey that was removed.
     * @return true if the apikey should be removed from the consumer store; false otherwise
     */
    boolean okToDelete(Object inKey) {
        // Package-private, so a subclass in this package can override the check.
        return retrieveConsumer((String) inKey) != null;
    }

    /**
     * Retrieves the I/S Consumer matching the apikey (very likely already removed from the
     * cache).
     *
     * @param key - ApiKey for which a consumer instance is retrieved
     * @return The I/S Consumer instance for the apikey or null if it has been removed
     */
    Consumer retrieveConsumer(String key) {
        return ConsumerManager.getInstance().getApiKeyConsumer(new WmSecureString(key));
    }
    /**
     * Adds the specified document consumer to the consumer manager.  Not a callback from PGMEN but shared
     * by the create and modified callbacks.
     *
     * @param inKey - ApiKey
     * @param inNewValue - Consumer (as a xml document) to add
     */
    protected void addConsumer(Object inKey, Object inNewValue) {
        Consumer consumer = extractConsumer(inNewValue);
        if (consumer != null) {
            if (logger().isDebugEnabled()) {
                Object[] params = {consumer.getName()};
                logger().debug("0010.0155", params);
            }
            // The api key comes from the cache key, not the document. A null key is logged as an
            // error and nothing is added.
            String apiKey = (String) inKey;
            if (apiKey != null) {
                consumer.setApiKey(new WmSecureString(apiKey));
                ConsumerManager.getInstance().addConsumer(consumer);
                ConsumerManager.getInstance().storeConsumers();
            }
            else {
                Object[] params = {consumer.getName()};
                logger().error("0010.0827", params);
            }
        }
        else {
             if(logger().isDebugEnabled()) {
                Object[] params = {"entryInserted", inKey};
                logger().debug("0010.0323", params);
             }
        }
    }

    WmJournalLogger logger() {
        // Shares the resource logger of BaseClusterDeploymentHelper.
        return BaseClusterDeploymentHelper.LOG_RES.logger();
    }
}
