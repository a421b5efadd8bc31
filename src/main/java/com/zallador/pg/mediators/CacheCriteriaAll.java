/*
 * Combines CacheCriteria with AND, testing them in the order added and building its key by joining
 * the keys of the conditions that passed. It is the unit that CacheCriteriaAny picks from.
 */
package com.zallador.pg.mediators;

import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;

import org.apache.synapse.MessageContext;

public class CacheCriteriaAll{
	private String key="";
	private ArrayList< CacheCriteria> criteriaList;
	public CacheCriteriaAll(){
		criteriaList = new ArrayList<CacheCriteria>();
	}
	/**
	 * With two conditions keyed "a" and "b" that both pass, the key becomes "ab". An empty list
	 * gives false, and on any failure the key keeps its earlier value.
	 */
	public boolean isCriteriaSatisified(MessageContext synCtx,WmJournalLogger logger){
		Boolean criteriaSatisfied =false;
		StringBuilder keyBuilder = new StringBuilder();
		for(CacheCriteria criteria:criteriaList){
			if(criteria.isCriteriaSatisified(synCtx,logger)){
				keyBuilder.append(criteria.getKey());
				criteriaSatisfied=true;
			}
			else{
				// every criterion has to be satisfied
				criteriaSatisfied=false;
				break;
			}
		}
		if(criteriaSatisfied){
			setKey(keyBuilder.toString());
		}
		return criteriaSatisfied;
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public void addCriteria(CacheCriteria criteria){
		this.criteriaList.add(criteria);
	}
}
