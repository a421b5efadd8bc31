/*
 * Keeps one API's policy IDs grouped by PolicyScope. The constructor gives every PolicyScope value
 * its own empty Index, so lookups by scope never find a missing entry. Policies are added per
 * scope, looked up by scope or by ID, and merged across all scopes.
 */
package com.zallador.pg.scope;

import com.zallador.apigateway.api.model.policy.PolicyScope;
import com.zallador.apigateway.api.model.rest.ScopableObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

/**
 * Holds the policy references of an API, indexed per policy scope
 * 
 */
public class APIPolicyIndex {
	
	private Map<PolicyScope,Index<String>> indexMap = new HashMap<PolicyScope,Index<String>>();
	private String apiID;
	
	
		
	public APIPolicyIndex(String id) {
		apiID = id;
		for(PolicyScope scope:PolicyScope.values()){
			indexMap.put(scope, new Index<String>());
		}
	}
	
	public void addToScope(PolicyScope scope, String key,String globalPolicyId){
		Index<String> scopedMap = indexMap.get(scope);
		scopedMap.addToIndex(globalPolicyId);
	}
	/**
	 * Adds every policy ID of the object in order; an ID already indexed is stored again, because
	 * Index keeps duplicates.
	 */
	public void addToScope(PolicyScope scope, ScopableObject scopableObject){
		Index<String> scopedMap = indexMap.get(scope);
		for(String policyID: scopableObject.getPolicies()){
			scopedMap.addToIndex(policyID);
		}
	}
	/**
	 * Returns the first scope whose index holds the ID, or null if none does; HashMap order is
	 * unspecified, so an ID in two scopes may map to either.
	 */
	public PolicyScope getScopeForPolicy(String policyID){
		Set<Entry<PolicyScope, Index<String>>> referenceSet = indexMap.entrySet();
		for(Entry<PolicyScope, Index<String>> entry:referenceSet){
			if(entry.getValue() != null){
				Index<String> index = entry.getValue();
				if(index.isIndexed(policyID)){
					return entry.getKey();
				}				
			}
		}
		return null;		
	}
	
	/**
	 * Returns the index's live list, so a caller who changes it changes this index.
	 */
	public List<String> getPolicesForScope(PolicyScope scope){
		Index<String> indexForScope = indexMap.get(scope);
		return indexForScope.getReferences();		
	}
	/**
	 * 
	 * @return with all policies
	 */
	public List<String> getAllPolicies(){
		// Merges in scope iteration order, keeping each ID once: scopes [p1,p2] then [p2,p3] give
		// [p1,p2,p3].
		List<String> returnList = new ArrayList<String>();
		Set<PolicyScope> allScopes = indexMap.keySet();
		for(PolicyScope scope : allScopes){
			List<String> policesForScope = getPolicesForScope(scope);
			for(String policy:policesForScope){
				if(!returnList.contains(policy))
					returnList.add(policy);
			}
		}
		return returnList;
	}

	public String getApiID() {
		return apiID;
	}

	public void setApiID(String apiID) {
		this.apiID = apiID;
	}


}
