/*
 * Mirrors local registered-consumer-name changes into the cluster's RegisteredConsumerNamesCache,
 * keyed by service name. Updates run the inherited local step and then merge into the cache, so
 * API keys already cached for a service survive a change of consumer names. Removals touch the
 * cache only after the inherited removal reports success. clearRegisteredConsumerCache works on
 * the cache alone: it drops entries that carry no API keys and empties the consumer names of those
 * that do.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.integration.deployment.RegisteredConsumerNamesDeployer;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;
import com.zallador.pg.util.CollectionUtils;
import com.webmethods.sc.LocalizedMessage;

import java.util.Collection;

/**
 * This version of RegisteredConsumerNamesDeployer keeps the RegisteredConsumerNamesCache up-to-date, in a cluster-aware
 * manner.
 */
public class ClusteredRegisteredConsumerNamesDeployer extends RegisteredConsumerNamesDeployer {
/*------------------------------ METHODS - BEGIN -------------------------------*/

    @Override
    protected void updateConsumerNames(RegisteredConsumerNames inNames) {
        if (inNames == null) {
            LOG_RES.logger().error("0030.0357", new Object[0]);
            LocalizedMessage msg = LOG_RES.newMessage("0030.0357", new Object[0]);
            throw new IllegalArgumentException(msg.getMessage());
        }
        super.updateConsumerNames(inNames);
        this.updateCache(inNames);
    }

    /**
     * Example: the cache holds keys {k1} for service S and the update brings names {a} with no
     * keys; the keys are added to the incoming object, which then replaces the cached entry,
     * giving names {a} and keys {k1}.
     */
    private void updateCache(RegisteredConsumerNames inNames) {
        RegisteredConsumerNamesCache cache = CacheManager.inst().getRegisteredConsumerNamesCache();
        RegisteredConsumerNames registeredConsumerNames = cache.get(inNames.getServiceName());
        if (registeredConsumerNames != null) {
            Collection<String> apiKeys = registeredConsumerNames.getApiKeys();
            if (CollectionUtils.neitherNullNorEmpty(apiKeys)) {
                inNames.addApiKeys(apiKeys);
            }
            cache.replaceRegisteredConsumers(inNames);
            if (LOG_RES.logger().isTraceEnabled()) {
                LOG_RES.logger().trace("0030.0417",
                        new Object[] { "replacing", inNames.getConsumerNames(), inNames.getServiceName() });
            }
        } else {
            // With no cached entry for the service, the incoming object is added as it is.
            cache.addRegisteredConsumers(inNames);
            if (LOG_RES.logger().isTraceEnabled()) {
                LOG_RES.logger().trace("0030.0417",
                        new Object[] { "adding", inNames.getConsumerNames(), inNames.getServiceName() });
            }
        }
    }

    @Override
    protected boolean removeConsumerNames(RegisteredConsumerNames inNames) {
        if (LOG_RES.logger().isTraceEnabled()) {
            LOG_RES.logger().trace("0030.0335", new Object[] { inNames.getServiceName() });
        }
        // The caller gets the value from the inherited removal; the cache handling below never
        // changes it.
        boolean rc = super.removeConsumerNames(inNames);
        if (rc) {
            // A cached entry holding API keys keeps them: only the given names (all names when
            // none are given) leave it. An entry without API keys is dropped from the cache.
            // Otherwise only its consumer names are cleared and the entry is replaced.
            RegisteredConsumerNames cached = CacheManager.inst().getRegisteredConsumerNamesCache()
                    .get(inNames.getServiceName());
            if (cached != null && CollectionUtils.neitherNullNorEmpty(cached.getApiKeys())) {
                if (inNames.getConsumerNames().isEmpty()) {
                    cached.getConsumerNames().clear();
                } else {
                    cached.removeConsumerNames(inNames.getConsumerNames());
                }
                this.replaceCache(cached);
            } else if (inNames.getApiKeys().isEmpty()) {
                this.removeFromCache(inNames);
            } else {
                inNames.getConsumerNames().clear();
                this.replaceCache(inNames);
            }
        }

        return rc;
    }

    public void clearRegisteredConsumerCache(String serviceName) {
	RegisteredConsumerNamesCache cache = CacheManager.inst().getRegisteredConsumerNamesCache();
	RegisteredConsumerNames registeredConsumerNames = cache.get(serviceName);
	
	// A missing entry, or one whose key collection is null or empty, is removed by service name.
	if(registeredConsumerNames == null || !CollectionUtils.neitherNullNorEmpty(registeredConsumerNames.getApiKeys())){
		cache.removeRegisteredConsumers(serviceName);
	}
	else{
		// The names are cleared on the fetched object only; replaceRegisteredConsumers is not
		// called here, unlike in removeConsumerNames.
		registeredConsumerNames.getConsumerNames().clear();
	}
    }

    private void removeFromCache(RegisteredConsumerNames inNames) {
        RegisteredConsumerNamesCache cache = CacheManager.inst().getRegisteredConsumerNamesCache();
        cache.removeRegisteredConsumers(inNames);
    }

    private void replaceCache(RegisteredConsumerNames inNames) {
        RegisteredConsumerNamesCache cache = CacheManager.inst().getRegisteredConsumerNamesCache();
        cache.replaceRegisteredConsumers(inNames);
    }

/*------------------------------- METHODS - END --------------------------------*/
}
