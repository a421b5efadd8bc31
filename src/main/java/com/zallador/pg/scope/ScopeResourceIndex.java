package com.zallador.pg.scope;

import com.zallador.apigateway.api.model.Scope;

import java.util.List;

/**
 * Index is a class holds references to a given scope
 * 
 * It is also keeps track if  the references are configured to the resource paths
 * 
 */
public class ScopeResourceIndex extends Index<ScopeInformation>{
	
	private Scope scope;
	
	public ScopeResourceIndex(Scope scope) {
		this.scope = scope;
	}
		

	public Scope getScope() {
		return scope;
	}




	/**
	 * Only the first supported operation of info is checked. If info has no operations, any stored
	 * entry with the same resource path counts as indexed.
	 */
	@Override
	public boolean isIndexed(ScopeInformation info) {
		if(!info.getSupportedOperations().isEmpty()){
			return isIndexed(info.getResourcePath(),info.getSupportedOperations().get(0));
		}
		return isIndexed(info.getResourcePath(),null);
	}
	
	/**
	 * With a null httpMethod, any stored entry for the path matches. Otherwise the stored entry
	 * must list the method. Example: stored "/pets" with [GET] gives false for ("/pets", "POST").
	 */
	public boolean isIndexed(String resourcePath,String httpMethod){
		ScopeInformation scopeInformation = getScopeInformation(resourcePath);
		if(scopeInformation != null && httpMethod != null ){
			if(scopeInformation.getSupportedOperations().contains(httpMethod)){
				return true;
			}
		}else{ //does not contains any methods hence all are accepted.
			if(scopeInformation != null){
				return true;
			}
		}
		return false;
	}
	/**
	 * Matches the resource path exactly and returns the first hit. Later entries with the same
	 * path are never consulted.
	 */
	public ScopeInformation getScopeInformation(String resourcePath){
		List<ScopeInformation> allScopes =getReferences();
		for(ScopeInformation info:allScopes){
			if(info.getResourcePath().equals(resourcePath)){
				return info;
			}
		}
		return null;
	}


	/**
	 * Compares by scope name only. The scope given to the constructor must be non-null, or this
	 * throws.
	 */
	public boolean isEquals(Scope inScope) {
		if(inScope != null){
			return scope.getName().equals(inScope.getName());
		}
		return false;
	}


	public boolean containsPolicy(String policyID) {
		if(scope.getPolicies() != null && scope.getPolicies().contains(policyID)){
			return true;
		}
		return false;
	}



}
