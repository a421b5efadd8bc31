/*
 * Combines CacheCriteriaAll groups with OR, testing them in the order added and stopping at the
 * first group that passes. That group's key becomes this object's key, so the cache key depends on
 * which group matches first.
 */
package com.zallador.pg.mediators;

import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;

import org.apache.synapse.MessageContext;

public class CacheCriteriaAny{
	private String key="";
	private boolean criteriaSatisified=false;
	private ArrayList<CacheCriteriaAll> criteriaAllList;
	public CacheCriteriaAny(){
		criteriaAllList = new ArrayList<CacheCriteriaAll>();
	}
	/**
	 * Later groups are not evaluated once one passes. With no groups or no match the result is
	 * false and the key keeps its earlier value.
	 */
	public boolean isCriteriaSatisified(MessageContext synCtx,WmJournalLogger logger){
		boolean criteriaSatisfied;
		for(CacheCriteriaAll criteriaAll:criteriaAllList){
			criteriaSatisfied = criteriaAll.isCriteriaSatisified(synCtx,logger);
			if(criteriaSatisfied){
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

	/**
	 * The criteriaSatisified field is only changed through its setter; the evaluating method above
	 * does not write it.
	 */
	public boolean isCriteriaSatisified() {
		return criteriaSatisified;
	}

	public void setCriteriaSatisified(boolean criteriaSatisified) {
		this.criteriaSatisified = criteriaSatisified;
	}
	public void addCriteriaAll(CacheCriteriaAll criteriaAll) {
		this.criteriaAllList.add(criteriaAll);
	}
}
