/*
 * Holds one caching condition: subclasses decide from the Synapse message context whether the
 * condition holds, and they can use the whitelist check to test a value against allowed values.
 * When the condition is met, CacheCriteriaAll appends this key to the cache key it builds.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.logging.PGLogger;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public abstract class CacheCriteria {

    private String key="";
    private ArrayList<String> whiteListOfAllowedValues;

    public abstract boolean isCriteriaSatisified(MessageContext synCtx, PGLogger logger);

    /**
     * An empty whitelist accepts every value, including null. Otherwise a null or empty value is
     * rejected, and any other value must equal an entry exactly, with case counted.
     */
    public boolean isValueInWhitelist(String val) {
        if (whiteListOfAllowedValues.isEmpty()) {
            // by default any value is allowed
            return true;
        } else {
            if (StringUtils.isNotEmpty(val)) {
                for (String value : whiteListOfAllowedValues) {
                        if (val.equals(value)) {
                            return true;
                        }
                    }
                }
            return false;
        }
    }

    public ArrayList<String> getWhiteListOfAllowedValues() {
        return whiteListOfAllowedValues;
    }

    public void setWhiteListOfAllowedValues(ArrayList<String> whiteListOfAllowedValues) {
        this.whiteListOfAllowedValues = whiteListOfAllowedValues;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
