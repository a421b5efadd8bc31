/*
 * Maps a policy action id to a list of PolicyInfoMetaData, keeping at most one entry per non-null
 * service name in each list. associatePolicyInfoPolicyAction validates its input, fetches or
 * creates the list through getPolicyActions, and then replaces or appends an entry. Because
 * creation is lazy, a plain lookup also adds the id to the map.
 */
package com.zallador.pg.cache;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PolicyActionMetaDataIndex {
    /**
     * Serial version id.
     */
    private static final long serialVersionUID = 1L;
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().
            getLoggingProvider().getLoggingResources(
            PolicyActionMetaDataIndex.class,
            ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT_CACHE);
    private static final ILogger LOGGER = LOG_RES.logger();
    /**
     * A plain HashMap, which getPolicyActionInfoMetaDataMap hands out live.
     */
    private Map<String, List<PolicyInfoMetaData>> policyActionInfoMetaDataMap = new HashMap<>();

    public void associatePolicyInfoPolicyAction(String policyActionId, PolicyInfoMetaData policyInfoMetaData) {
        if (CollectionUtils.eitherNullOrEmpty(policyActionId)) {
            throw new IllegalArgumentException("Policy action id is not valid");
        }
        if (policyInfoMetaData == null) {
            throw new IllegalArgumentException("Policy info meta data is not valid");
        }

        List<PolicyInfoMetaData> policyInfoMetaDataList = getPolicyActions(policyActionId);

        // Scans for the first entry with the same non-null service name; when none matches, index
        // ends equal to the list size. With entries for svc1 and svc2, a new svc2 entry stops at
        // index 1 and replaces that entry, while a svc3 entry runs to index 2 and is appended. A
        // new entry with a null service name never matches, so it is always appended.
        int index = 0;
        for (PolicyInfoMetaData infoMetaData : policyInfoMetaDataList) {
            if (infoMetaData.getServiceName() != null
                    && infoMetaData.getServiceName().equals(policyInfoMetaData.getServiceName())) {
                break;
            }
            index++;
        }
        if (index >= policyInfoMetaDataList.size()) {
            policyInfoMetaDataList.add(policyInfoMetaData);
        } else {
            policyInfoMetaDataList.set(index, policyInfoMetaData);
        }

    }

    public boolean containsPolicyActionId(String policyActionId) {
        // Returns true after any getPolicyActions call for the id, even one that added nothing.
        return policyActionId != null && policyActionInfoMetaDataMap.containsKey(policyActionId);
    }

    public boolean removePolicyActionId(String policyActionId) {
        return policyActionId != null && policyActionInfoMetaDataMap.remove(policyActionId) != null;
    }

    public Map<String, List<PolicyInfoMetaData>> getPolicyActionInfoMetaDataMap() {
        return policyActionInfoMetaDataMap;
    }

    public List<PolicyInfoMetaData> getPolicyActions(String policyActionId) {
        return policyActionInfoMetaDataMap.computeIfAbsent(policyActionId, k -> new ArrayList<>());
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, List<PolicyInfoMetaData>> entry : policyActionInfoMetaDataMap.entrySet()) {
            sb.append("Policy Action id - ").append(entry.getKey()).append(" , values - ").append(entry.getValue());
        }
        return sb.toString();
    }

}
