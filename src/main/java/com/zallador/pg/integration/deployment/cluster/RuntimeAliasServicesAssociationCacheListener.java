/*
 * Applies cluster cache events for alias-to-services associations to the local
 * AliasServiceAssociationManager. Inserts and updates both call addAssociatedServiceNames, which
 * converts the cached Document into AssociatedServiceNames, adds it and stores the registered
 * names. If the add reports failure, it then runs a PGDelayedServiceAliasAssociationLoader for
 * that alias and its services. A delete removes the association by alias name, only when the
 * manager already has one, and stores again. Null or non-Document values only produce a warning.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.aliases.association.AliasServiceAssociationManager;
import com.zallador.pg.aliases.association.AssociatedServiceNames;
import com.zallador.pg.aliases.association.PGDelayedServiceAliasAssociationLoader;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.RuntimeAliasServicesAssociationCache;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.w3c.dom.Document;

public class RuntimeAliasServicesAssociationCacheListener implements EntryListenerCallOut {

    @Override
    public void elementDeleted(Object inKey, Object inOldValue) {
        //if no names instance currently present, silently ignore, else update local cache and file.
        AssociatedServiceNames subject = extractNames(inOldValue);
        if (subject != null) {
            if (logger().isDebugEnabled()) {
                Object[] params = {subject.getAliasName()};
                logger().debug("0010.0348", params);
            }
            //if element should be deleted delete
            if (okToDelete(subject)) {
                // Removal is keyed by alias name only, so the services listed in the old value
                // play no part in what is removed.
                final AliasServiceAssociationManager asaMgr = AliasServiceAssociationManager.getInstance();
                asaMgr.removeAssociatedNames(subject.getAliasName());
                asaMgr.storeRegisteredNames();
            } else {
                if (logger().isDebugEnabled()) {
                    Object[] params = {"elementDeleted", inKey};
                    logger().debug("0010.0349", params);
                }
            }
        }
    }

    @Override
    public void elementInserted(Object inKey, Object inNewValue) {
        addAssociatedServiceNames(inKey, inNewValue);
    }

    @Override
    public void elementUpdated(Object inKey, Object inNewValue) {
        // Update implementation same as elementInserted, thus call common processing here.
        addAssociatedServiceNames(inKey, inNewValue);
    }

    private void addAssociatedServiceNames(Object inKey, Object inNewValue) {
        AssociatedServiceNames subject = extractNames(inNewValue);
        if (subject != null) {
            if (logger().isDebugEnabled()) {
                Object[] params = {subject.getAliasName()};
                logger().debug("0010.0350", params);
            }
            AliasServiceAssociationManager asaMgr = AliasServiceAssociationManager.getInstance();
            boolean addAssociationNames = asaMgr.addAssociationNames(subject);
            // The names are stored whether or not the add succeeded, so the store is written
            // before the delayed loader is tried.
            asaMgr.storeRegisteredNames();
            if (!addAssociationNames) {
                //if the association could not be added, run the delayed
                //alias association loader for this alias and its services
                PGDelayedServiceAliasAssociationLoader refresher = new PGDelayedServiceAliasAssociationLoader(subject.getAliasName(), subject.getAllServices());
                // Calling run() directly executes the loader on the listener's own thread, so this
                // callback does not return until the loader finishes.
                refresher.run();
            }
        } else {
            // Uses the same debug code as a skipped delete; the event label passed as a parameter
            // tells the two cases apart.
            if (logger().isDebugEnabled()) {
                Object[] params = {"elementInserted/elementUpdated", inKey};
                logger().debug("0010.0349", params);
            }
        }
    }

    /**
     * True only when a lookup by the subject's alias name finds an existing association. Otherwise
     * the delete event is ignored apart from a debug message.
     */
    private boolean okToDelete(AssociatedServiceNames inSubject) {
        return ((retrieveNames(inSubject.getAliasName())) != null);
    }

    private AssociatedServiceNames retrieveNames(String inName) {
        return AliasServiceAssociationManager.getInstance().lookupRegisteredNames(inName);
    }

    /**
     * Returns null for a null or non-Document value and logs a separate warning for each case, so
     * both callers skip further work on null.
     */
    private AssociatedServiceNames extractNames(Object inObject) {
        AssociatedServiceNames returnNames = null;
        if (inObject instanceof Document) {
            Document namesDoc = (Document) inObject;
            returnNames = RuntimeAliasServicesAssociationCache.docToNames(namesDoc);
        } else if (inObject == null) {
            logger().warn("0010.0351");
        } else {
            Object[] params = {inObject.getClass().getName(), inObject.toString()};
            logger().warn("0010.0352", params);
        }
        return returnNames;
    }

    private WmJournalLogger logger() {
        return BaseClusterDeploymentHelper.LOG_RES.logger();
    }

}
