/*
 * Maps an API id to a mutable list of PolicyActionMetaDataIndex entries in a concurrent map, and
 * is stored per consumer type in ConsumerTypeAPIPolicyActionCache. A lookup creates and keeps an
 * empty list for an unseen id, so callers add to the returned list directly. Removal drops the id
 * together with its whole list.
 */
package com.zallador.pg.cache;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class APIThrottlingPolicyActionIndex implements Serializable {

    /**
     * Serial version id.
     */
    private static final long serialVersionUID = 1L;
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().
            getLoggingProvider().getLoggingResources(
            APIThrottlingPolicyActionIndex.class,
            ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT_CACHE);
    private static final ILogger LOGGER = LOG_RES.logger();
    private Map<String, List<PolicyActionMetaDataIndex>> apiThrottlingPolicyIndex = new ConcurrentHashMap<>();

    /**
     * Returns false for a null id instead of passing null to the concurrent map, which rejects
     * null keys.
     */
    public boolean removeAPIFromCache(String apiId) {
        return ((apiId != null) && (apiThrottlingPolicyIndex.remove(apiId) != null));
    }

    public List<PolicyActionMetaDataIndex> getPolicyActionsForAPIId(String apiId) {
        LOGGER.traceString(() -> " Getting policy action meta data for api id - " + apiId);
        if (CollectionUtils.eitherNullOrEmpty(apiId)) {
            throw new IllegalArgumentException("API id is not valid");
        }
        return apiThrottlingPolicyIndex.computeIfAbsent(apiId, k -> new ArrayList<>());
    }

}
