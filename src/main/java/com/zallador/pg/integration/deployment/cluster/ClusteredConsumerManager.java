/*
 * Keeps the cluster's consumer applications cache in step with local consumer changes. Each update
 * or removal first runs the inherited local operation and only then touches the cache obtained
 * from CacheManager. A null consumer is rejected with a localized IllegalArgumentException before
 * anything changes. A removal reports success only when both the local removal and the cache
 * removal succeed.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.integration.deployment.ConsumerApplicationManager;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ConsumerApplicationsCache;
import com.webmethods.sc.LocalizedMessage;

/**
 * Cluster-aware version of ConsumerApplicationManager that keeps the cache up-to-date.
 */
public class ClusteredConsumerManager extends ConsumerApplicationManager {
/*------------------------------ METHODS - BEGIN -------------------------------*/

    @Override
    protected void updateConsumer(Consumer inConsumer) {
        if (inConsumer == null) {
            LOG_RES.logger().error("0030.0315", new Object[0]);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0315", new Object[0]);
            throw new IllegalArgumentException(msg.getMessage());
        }
        // The local update runs first, so if it throws, the cache is never written.
        super.updateConsumer(inConsumer);
        this.updateCache(inConsumer);
    }

    private void updateCache(Consumer inConsumer) {
        ConsumerApplicationsCache cache = CacheManager.inst().getConsumerApplicationsCache();
        cache.add(inConsumer);
        if (LOG_RES.logger().isTraceEnabled()) {
            LOG_RES.logger().trace("0030.0418", new Object[] { inConsumer.getName() });
        }
    }

    @Override
    protected boolean removeConsumer(String inName) {
        if (LOG_RES.logger().isTraceEnabled()) {
            LOG_RES.logger().trace("0030.0335", new Object[] { inName });
        }
        // When the local removal returns false, the cache is left untouched and false is returned;
        // otherwise the result becomes whether the cache actually held an entry under this name.
        boolean rc = super.removeConsumer(inName);
        if (rc) {
            rc = this.removeFromCache(inName);
        }
        return rc;
    }

    private boolean removeFromCache(String inName) {
        boolean rc = false;
        ConsumerApplicationsCache cache = CacheManager.inst().getConsumerApplicationsCache();
        if (inName != null) {
            Consumer removedConsumer = cache.remove(inName);
            rc = removedConsumer != null;
        }
        return rc;
    }

/*------------------------------- METHODS - END --------------------------------*/
}
