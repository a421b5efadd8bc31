/*
 * Extends ApiKeyManager so that each API key change also updates two caches from CacheManager: the
 * API keys cache and the registered consumer names cache, which is looked up by service name.
 * Updates and registrations run the parent logic first and then write to the caches. Removal
 * resolves the key's service name before the parent runs, then removes the key from both caches.
 */
package com.zallador.pg.integration.deployment.cluster;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.consumers.RegisteredConsumerNamesManager;
import com.zallador.pg.integration.deployment.ApiKeyManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.cache.ApiKeysCache;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;

/**
 * Performs the API keys manager operations and updates the cluster cache members accordingly.
 *
 */
public class ClusteredApiKeysManager extends ApiKeyManager {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ClusteredApiKeysManager.class, PGLoggingResources.LoggingFacility.INTEGRATION);


    /* (non-Javadoc)
     * @see com.zallador.pg.integration.deployment.ApiKeyManager#updateApiKey(com.zallador.pg.consumers.Consumer)
     */
    @Override
    protected boolean updateApiKey(Consumer inConsumer) {
        // The cache add runs whether the parent returns true or false, and the parent's result is
        // returned unchanged.
        boolean result = super.updateApiKey(inConsumer);
        updateCache(inConsumer);
        return result;
    }

    /* (non-Javadoc)
     * @see com.zallador.pg.integration.deployment.ApiKeyManager#updateRegisteredConsumers(com.zallador.pg.consumers.RegisteredConsumerNames)
     */
    @Override
    protected void updateRegisteredConsumers(RegisteredConsumerNames rcnInstance) {
        super.updateRegisteredConsumers(rcnInstance);
        // update RegisteredConsumer cache
        RegisteredConsumerNamesCache rcnCache = CacheManager.inst().getRegisteredConsumerNamesCache();
        // A null lookup means the service has no cached entry, so the names are added; otherwise
        // the existing entry is replaced.
        RegisteredConsumerNames alreadyExistingRcnInCache = rcnCache.get(rcnInstance.getServiceName());
        if (alreadyExistingRcnInCache == null) {
            rcnCache.addRegisteredConsumers(rcnInstance);
        } else {
            rcnCache.replaceRegisteredConsumers(rcnInstance);
        }
    }
    
    /**
     * Updates the Consumer object in cache.
     * 
     * @param inConsumer the consumer to add to the API keys cache
     */
    private void updateCache(Consumer inConsumer) {
        ApiKeysCache cache = CacheManager.inst().getApiKeysCache();
        cache.add(inConsumer);
        if(LOG_RES.logger().isTraceEnabled()) {
            Object[] params = new Object[] {"updateCache", inConsumer.getName()};
            LOG_RES.logger().trace("0030.0416", params);
        }
    }

    /* (non-Javadoc)
     * @see com.zallador.pg.integration.deployment.ApiKeyManager#removeFromConsumerList(com.zallador.pg.consumers.Consumer)
     */
    @Override
    protected boolean removeFromConsumerList(Consumer conFromKey) {
        // The service name is looked up before the parent removal, so the lookup sees the state
        // before the key is removed.
        String serviceName = RegisteredConsumerNamesManager.getInstance().getServiceNameForApiKey(conFromKey.getApiKey().toString());
        boolean res = super.removeFromConsumerList(conFromKey);
        RegisteredConsumerNamesCache rcnCache = CacheManager.inst().getRegisteredConsumerNamesCache();
        RegisteredConsumerNames rcnIncache = rcnCache.get(serviceName);
        // If no cached entry exists for that service, the registered names cache is left alone,
        // but the API keys cache entry is still removed below.
        if (rcnIncache != null) {
            rcnIncache.getApiKeys().remove(conFromKey.getKey());
            // The entry is dropped once it has neither keys nor consumer names. For example, an
            // entry with keys {k1} and no names becomes empty after k1 is removed and is deleted;
            // otherwise replace writes the change back.
            if (rcnIncache.getApiKeys().isEmpty() && rcnIncache.getConsumerNames().isEmpty()) {
                rcnCache.removeRegisteredConsumers(rcnIncache);
            } else {
                rcnCache.replaceRegisteredConsumers(rcnIncache);
            }
        }
        ApiKeysCache apiKeysCache = CacheManager.inst().getApiKeysCache();
        // The key is removed from the API keys cache by its string form, whatever the parent
        // returned.
        apiKeysCache.remove(conFromKey.getApiKey().toString());
        if(LOG_RES.logger().isTraceEnabled()) {
            Object[] params = new Object[] {"removeFromConsumerList", conFromKey.getApiKey().toString()};
            LOG_RES.logger().trace("0030.0416", params);
        }
        return res;
    }
}
