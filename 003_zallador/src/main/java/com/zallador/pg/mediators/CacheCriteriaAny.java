/*
 * Picks the first group of criteria, in the order added, that reports satisfied, and adopts that
 * group's concatenated key as its own. When no group matches, the result is false and the earlier
 * key is kept.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLogger;

import java.util.ArrayList;

import org.apache.synapse.MessageContext;

public class CacheCriteriaAny {
    private String key="";

    /**
     * Separate flag changed only through its setter; the context-based check below neither reads
     * nor sets it.
     */
    private boolean criteriaSatisified=false;

    private ArrayList<CacheCriteriaAll> criteriaAllList = new ArrayList<CacheCriteriaAll>();

    public boolean isCriteriaSatisified(MessageContext synCtx, PGLogger logger) {
        for(CacheCriteriaAll criteriaAll : criteriaAllList){
            // A group with no criteria counts as satisfied, so if it comes first it matches at
            // once with the key "".
            if(criteriaAll.isCriteriaSatisified(synCtx, logger)) {
                // the first satisfied criteria will be used as key
                setKey(criteriaAll.getKey());
                return true;
            }
        }
        return false;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public boolean isCriteriaSatisified() {
        return criteriaSatisified;
    }

    public void setCriteriaSatisified(boolean criteriaSatisified) {
        this.criteriaSatisified = criteriaSatisified;
    }

    public void addCriteriaAll(CacheCriteriaAll all) {
        criteriaAllList.add(all);
    }
}
