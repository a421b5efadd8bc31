/*
 * Groups cache criteria and reports success when the list is empty or when at least one member
 * reports satisfied. The cache key is built from the keys of the satisfied members in the order
 * they were added.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLogger;

import java.util.ArrayList;

import org.apache.synapse.MessageContext;

public class CacheCriteriaAll{
    private String key="";

    private ArrayList<CacheCriteria> criteriaList = new ArrayList<CacheCriteria>();

    /**
     * Example: for criteria with keys A, B and C where only A and C hold, the result is true and
     * the key is "AC". An empty list gives true and the key "". When none hold, the result is
     * false and the earlier key stays in place.
     */
    public boolean isCriteriaSatisified(MessageContext synCtx, PGLogger logger) {
        boolean criteriaSatisified = false;
        StringBuilder keyBuilder = new StringBuilder();
        if(criteriaList.isEmpty()){  // to cover the case when there are no criteria added
            criteriaSatisified = true;
        }
        // Each criterion is evaluated even after one has matched, so every satisfied key
        // contributes to the cache key.
        for(CacheCriteria criteria : criteriaList){
            if(criteria.isCriteriaSatisified(synCtx, logger)) {
                keyBuilder.append(criteria.getKey());
                criteriaSatisified = true;
            }
        }
        if(criteriaSatisified) {
            setKey(keyBuilder.toString());
        }
        return criteriaSatisified;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void addCriteria(CacheCriteria crit) {
        criteriaList.add(crit);
    }
}
