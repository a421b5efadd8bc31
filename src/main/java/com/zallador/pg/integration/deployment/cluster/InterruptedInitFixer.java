/*
 * Runs on this member to finish a cluster cache initialization that the member identified by
 * origMemberUid did not complete. It proceeds only when
 * ClusterStatusCache.memberToCurrentIfAllowed grants the takeover. If the cache state is then
 * still INITIALIZING, it removes the startup helper's entry listener and syncs the
 * VirtualServicesCache with the services held by the local ServiceManager. Once the takeover is
 * granted, a finally block sets the cluster status to running whether or not the sync ran.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.integration.deployment.data.DeployedVsInfo;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.CacheState;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.VirtualServicesCache;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.manager.ServiceManager;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Enumeration;
import java.util.Set;

/**
 * Finishes an interrupted cluster cache initialization: if this member may take
 * over and the cluster status is still initializing, the local services are
 * pushed to the cache. The cluster status is set back to running afterwards.
 */
public class InterruptedInitFixer implements Runnable {
    /**
     * Optional; when null, the listener clean-up step is skipped.
     */
    private ClusterStartupDeploymentHelper startupHelper;
    private String origMemberUid;

    /**
     * Constructor.
     */
    InterruptedInitFixer(String inOrigMemberUid) {
        this(inOrigMemberUid, null);
    }

    /**
     * Constructor.
     */
    InterruptedInitFixer(String inOrigMemberUid, ClusterStartupDeploymentHelper inHelper) {
        origMemberUid = inOrigMemberUid;
        startupHelper = inHelper;
    }

    @Override
    public void run() {
        if (this.logger().isDebugEnabled()) {
            Object[] params = { origMemberUid };
            this.logger().debug("0010.0160", params);
        }

        ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache();
        // When the takeover is refused, nothing is touched, not even the cluster state.
        if (cache.memberToCurrentIfAllowed(origMemberUid)) {
            logger().debug("0010.0161");
            try {
                /*
                 * Only act if the cache is still initializing.
                 */
                if (this.stateIsInit(this.findCacheState())) {
                    this.logger().debug("0010.0162");
                    /*
                     * Clean up, put local content in cache and reset from
                     * initializing state.
                     */
                    this.cleanUpHelper();
                    this.continueInit();
                } else {
                    this.logger().debug("0010.0163");
                }
            } finally {
                this.logger().debug("0010.0164");
                // Runs even when the state was no longer initializing or when cleanUpHelper threw,
                // so a granted takeover ends with stateToRunning being called as long as the
                // status cache is present.
                this.resetState();
            }
        } else {
            logger().debug("0010.0146", "run");
        }
    }

    private CacheState findCacheState() {
        CacheState returnState = null;

        ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache();
        if (null != cache) {
            returnState = cache.getCacheState();
        }
        return returnState;
    }

    private boolean stateIsInit(CacheState inState) {
        return ((null != inState) && (CacheState.INITIALIZING == inState));
    }

    private void continueInit() {
        try {
            this.synchCachedServices();
        } catch (Throwable t) {
            Object[] params = { "run", t.getClass().getName(), t.getLocalizedMessage() };
            this.logger().fatal("0010.0165", params, t);
        }
    }

    /*
     * Pushes the locally deployed services to the cache and removes cached
     * services that are not deployed locally.
     */
    private void synchCachedServices() {
        VirtualServicesCache cache = CacheManager.inst().getVirtualServicesCache();

        // The cached names are captured before local services are added, so only entries that were
        // already cached are candidates for removal below.
        Set<DeployedVsInfo> cachedSvcs = cache.listEntries();
        String[] cachedNames = this.extractNames(cachedSvcs);

        Enumeration<String> localNames = this.getServiceManager().names();
        int loadedCount = 0; int unloadedCount = 0;
        while (localNames.hasMoreElements()) {
            String nextName = localNames.nextElement();
            Service svc = this.getServiceManager().get(nextName);
            DeployedVsInfo nextInfo = new DeployedVsInfo(svc);
            // Each local service creates or overwrites its cache entry under its name with a fresh
            // DeployedVsInfo built from the Service.
            cache.add(nextName, nextInfo);
            loadedCount++;
        }

        // Example: the cache holds A and B and the local services are B and C; B and C are written
        // (loaded 2), then A is removed because the ServiceManager does not contain it (unloaded
        // 1).
        for (String nextName : cachedNames) {
            if (!this.getServiceManager().contains(nextName)) {
                cache.remove(nextName);
                unloadedCount++;
            }
        }

        if (this.logger().isDebugEnabled()) {
            Object[] params = { loadedCount, unloadedCount };
            this.logger().warn("0010.0100", params);
        }
    }

    private String[] extractNames(Set<DeployedVsInfo> inSvcsSet) {
        // The array is sized from the set, and the loop fills one slot per entry in the set's
        // iteration order.
        String[] returnNames = new String[inSvcsSet.size()];

        int ndx = 0;
        for (DeployedVsInfo nextInfo : inSvcsSet) {
            returnNames[ndx++] = nextInfo.getServiceName();
        }

        return returnNames;
    }

    /**
     * Sets the cluster status back to running.
     */
    private void resetState() {
        ClusterStatusCache cache = CacheManager.inst().getClusterStatusCache();
        if (null != cache) {
            cache.stateToRunning();
        }
    }

    /**
     * Removes the startup helper's entry listener, if there is a helper.
     */
    private void cleanUpHelper() {
        if (null != this.startupHelper) {
            this.startupHelper.removeCsEntryListener();
        }
    }

    WmJournalLogger logger() {
        return BaseClusterDeploymentHelper.LOG_RES.logger();
    }

    /**
     * Looks up the service manager bean.
     */
    public ServiceManager getServiceManager() {
        // Looked up by bean name on every call rather than kept in a field.
        return (ServiceManager) ConfigUtil.getInstance().getBean("serviceManager");
    }

}
