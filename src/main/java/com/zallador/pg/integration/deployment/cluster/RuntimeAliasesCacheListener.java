package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.aliases.AbstractAlias;
import com.zallador.pg.aliases.store.AliasesBeanHelpher;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.w3c.dom.Document;

/**
 *
 *         Class: RuntimeAliasesCacheListener
 *         <p>
 *         Target: to listen to changes in the cache and if there are such, to react to them.
 */
public class RuntimeAliasesCacheListener implements EntryListenerCallOut {

    @Override
    public void elementDeleted(Object inKey, Object inOldValue) {
        //if no alias instance currently present, silently ignore, else update local cache and file.
        AbstractAlias subject = extractAlias(inOldValue);
        if (subject != null) {
            if (logger().isDebugEnabled()) {
                final Object[] params = {subject.getName()};
                logger().debug("0010.0818", params);
            }
            // Unlike the names listeners, there is no check for a local alias first. Any readable
            // value leads to a removal by name.
            AliasesBeanHelpher.getAliasesController().removeAlias(subject.getName());
            // The whole alias set is written back after every removal or addition.
            AliasesBeanHelpher.getAliasesController().storeAllAliasesToStore();
        }
    }

    @Override
    public void elementInserted(Object inKey, Object inNewValue) {
        addAlias(inKey, inNewValue);
    }

    @Override
    public void elementUpdated(Object inKey, Object inNewValue) {
        // Update implementation same as elementInserted, thus call common processing here.
        addAlias(inKey, inNewValue);
    }

    /**
     * Method: extractAlias
     * <p>
     * Target: extract the alias from a cache value
     *
     * @param inObject The value from the cache, if it's a document, the value will unmarshal, else return null.
     * @return The alias read from the document, or null.
     */
    private AbstractAlias extractAlias(Object inObject) {
        AbstractAlias returnAlias = null;
        if (inObject instanceof Document) {
            Document alDoc = (Document) inObject;
            // Unmarshalling is left to the aliases controller. A null or other-typed value never
            // reaches it.
            returnAlias = AliasesBeanHelpher.getAliasesController().docToAlias(alDoc);
        } else if (inObject == null) {
            logger().warn("0010.0819");
        } else {
            Object[] params = {inObject.getClass().getName(), inObject.toString()};
            logger().warn("0010.0820", params);
        }
        return returnAlias;
    }

    WmJournalLogger logger() {
        return BaseClusterDeploymentHelper.LOG_RES.logger();
    }

    /**
     * Insert and update share this path. The key is used only for the debug line when the value
     * cannot be read.
     */
    protected void addAlias(Object inKey, Object inNewValue) {
        AbstractAlias subject = extractAlias(inNewValue);
        if (subject != null) {
            if (logger().isDebugEnabled()) {
                Object[] params = {subject.getName()};
                logger().debug("0010.0821", params);
            }
            AliasesBeanHelpher.getAliasesController().addAlias(subject);
            // Storing follows the add, so the written aliases include the one just received.
            AliasesBeanHelpher.getAliasesController().storeAllAliasesToStore();
        } else {
            if (logger().isDebugEnabled()) {
                Object[] params = {"entryInserted", inKey};
                logger().debug("0010.0822", params);
            }
        }
    }

}
