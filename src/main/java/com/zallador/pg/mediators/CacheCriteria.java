/*
 * Base type for one cache condition: subclasses decide isCriteriaSatisified, and the key is the
 * fragment that a CacheCriteriaAll joins into a cache key when the condition holds. The whitelist
 * starts unset, so it must be set before isValueInWhitelist is called.
 */
package com.zallador.pg.mediators;

import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public abstract class CacheCriteria {
	private String key="";
	private ArrayList<String> whiteListOfAllowedValues;
	public abstract boolean isCriteriaSatisified(MessageContext synCtx,WmJournalLogger logger);

	/**
	 * An empty list accepts any value, even null; otherwise only a non-empty exact, case-sensitive
	 * match passes, so with ["GET"], "get" gives false.
	 */
	public boolean isValueInWhitelist(String val){
		if(whiteListOfAllowedValues.isEmpty()){
			return true;
		}
		else{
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
