/*
 * Applies consumer application changes seen in the cluster cache to this node's ConsumerManager.
 * Cached values arrive as DOM Documents and are turned into Consumer objects by
 * ConsumerApplicationsCache.docToConsumer; any other value, including null, is logged as a warning
 * and ignored. Inserts and updates both add the consumer locally. Deletions remove it only if the
 * local manager still knows its name. Each applied change is followed by storeConsumers.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.ConsumerManager;
import com.zallador.pg.pgmen.cache.ConsumerApplicationsCache;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.w3c.dom.Document;

/**
 * ConsumerApplicationsCacheListener is the callback mechanism to notify the listening node
 * of cache transactions for ConsumerApplicationsCache.
 */
public class ConsumerApplicationsCacheListener implements EntryListenerCallOut {
/*------------------------------ METHODS - BEGIN -------------------------------*/

    @Override
    public void elementDeleted(Object inKey, Object inOldValue) {
        Consumer subject = this.extractConsumer(inOldValue);
        if (null != subject) {
            if (this.logger().isDebugEnabled()) {
                Object[] params = { subject.getName() };
                this.logger().debug("0010.0154", params);
            }
            // A consumer the local manager no longer holds is skipped with a debug message, so a
            // delete for an already removed consumer does nothing further.
            if (this.okToDelete(subject)) {
                ConsumerManager.getInstance().removeConsumer(subject);
                ConsumerManager.getInstance().storeConsumers();
            } else  if (this.logger().isDebugEnabled()) {
                Object[] params = { "Deleted", subject.getName() };
                this.logger().debug("0010.0323", params);
            }
        }
    }

    /**
     * Shared by insert and update events: both pass the new value to ConsumerManager.addConsumer
     * followed by storeConsumers. A value that cannot be read as a Consumer only produces a debug
     * message with the key.
     */
    protected void addConsumer(Object inKey, Object inNewValue) {
        Consumer consumer = this.extractConsumer(inNewValue);
        if (null != consumer) {
            if (this.logger().isDebugEnabled()) {
                Object[] params = { consumer.getName() };
                this.logger().debug("0010.0155", params);
            }
            ConsumerManager.getInstance().addConsumer(consumer);
            ConsumerManager.getInstance().storeConsumers();
        } else {
            if (this.logger().isDebugEnabled()) {
                Object[] params = { "entryInserted", inKey };
                this.logger().debug("0010.0323", params);
            }
        }
    }

    @Override
    public void elementInserted(Object inKey, Object inNewValue) {
        this.addConsumer(inKey, inNewValue);
    }

    @Override
    public void elementUpdated(Object inKey, Object inNewValue) {
        this.addConsumer(inKey, inNewValue);
    }

    /**
     * Returns null whenever the value is not a Document, after a warning that names the value's
     * class and text, or a separate warning for null.
     */
    private Consumer extractConsumer(Object inObject) {
        Consumer returnConsumer = null;
        if (inObject instanceof Document) {
            Document consumerDoc = (Document) inObject;
            returnConsumer = ConsumerApplicationsCache.docToConsumer(consumerDoc);
        } else {
            if (null == inObject)  {
                this.logger().warn("0010.0150");
            } else {
                Object[] params = { inObject.getClass().getName(), inObject.toString() };
                this.logger().warn("0010.0151", params);
            }
        }
        return returnConsumer;
    }

    /**
     * Looks for an active Consumer.
     */
    boolean okToDelete(Consumer inSubject) {
        return (null != retrieveConsumer(inSubject.getName()));
    }

    Consumer retrieveConsumer(String inName) {
        return  ConsumerManager.getInstance().getConsumer(inName);
    }

    WmJournalLogger logger() {
        return BaseClusterDeploymentHelper.LOG_RES.logger();
    }

/*------------------------------- METHODS - END --------------------------------*/
}
