package com.zallador.pg.integration.deployment.cleanup;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.pgmen.cache.ApiKeysCache;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;
import com.zallador.pg.util.CollectionUtils;

import java.util.List;

public class ClusterAccessTokensCleanupManager extends AccessTokensCleanupManager {
	@Override
	protected void deleteApiKeys(String serviceNameFromRCN, List<String> apiKeysForService) {
		// Local stores are cleaned first. The cluster caches are cleaned afterwards.
		super.deleteApiKeys(serviceNameFromRCN, apiKeysForService);
		
		//delete the api keys from the RegisteredConsumerNames object in the cluster cache
		RegisteredConsumerNamesCache cache = CacheManager.inst().getRegisteredConsumerNamesCache();
		RegisteredConsumerNames registeredConsumerNames = cache.get(serviceNameFromRCN);
		// The cached object's key list is cleared in place. The null and empty checks avoid
		// touching a missing entry.
		if(registeredConsumerNames != null && CollectionUtils.neitherNullNorEmpty(registeredConsumerNames.getApiKeys())) {
			registeredConsumerNames.getApiKeys().clear();
		}
		
		//delete the API key from the consumers cache in the cluster
		ApiKeysCache apiKeysCache = CacheManager.inst().getApiKeysCache();
		
		// These keys come from the caller's list, not from the keys that the base method read from
		// rcnMgr.
		for(String apiKey : apiKeysForService) {
			apiKeysCache.remove(apiKey);
		}
	}
	
	
	@Override
	protected void cleanExpiredTokens(Consumer c) {
		//Delete the Consumer object and the registered consumer names from the collection in the cluster cache
		ApiKeysCache apiKeysCache = CacheManager.inst().getApiKeysCache();
		RegisteredConsumerNamesCache cache = CacheManager.inst().getRegisteredConsumerNamesCache();
		// Without an API key the cluster caches are left as they are, and only the local cleanup
		// runs.
		String apiKey = c.getApiKey() != null ? c.getApiKey().toString() : null;
		String serviceNameForApiKey;
		
		if (apiKey != null){
			apiKeysCache.remove(apiKey);//remove the consumer key from the API Keys cache
			// This lookup must run before the base method removes the key from rcnMgr at the end.
			// Otherwise the service name could no longer be found.
			serviceNameForApiKey = rcnMgr.getServiceNameForApiKey(apiKey);
			RegisteredConsumerNames registeredConsumerNames = cache.get(serviceNameForApiKey);
			
			if(registeredConsumerNames != null && CollectionUtils.neitherNullNorEmpty(registeredConsumerNames.getApiKeys())) {
				// The registered names list is keyed by getKey, not by the API key string.
				registeredConsumerNames.getApiKeys().remove(c.getKey());
			}
		}
		super.cleanExpiredTokens(c);
	}
}
