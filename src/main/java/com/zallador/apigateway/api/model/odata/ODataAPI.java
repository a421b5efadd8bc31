/*
 * Extends the base API definition with four maps from a name to an EntityType: entity types,
 * functions, actions and batch entries. An EntityType holds only a map of entity methods, so the
 * four maps share one shape and differ only in which field holds them. Each map is stored as
 * passed, without a copy or a null check.
 */
package com.zallador.apigateway.api.model.odata;

import com.zallador.apigateway.api.model.API;
import java.util.Map;

/**
 * The definition of an OData API.
 */
public class ODataAPI extends API {

	private Map<String, EntityType> entityTypes;
	private Map<String, EntityType> functions;
	private Map<String, EntityType> actions;
	private Map<String, EntityType> batchMap;

	public Map<String, EntityType> getEntityTypes() {
		return entityTypes;
	}

	public void setEntityTypes(Map<String, EntityType> entityTypes) {
		this.entityTypes = entityTypes;
	}

	public Map<String, EntityType> getFunctions() {
		return functions;
	}

	public void setFunctions(Map<String, EntityType> functions) {
		this.functions = functions;
	}

	public Map<String, EntityType> getActions() {
		return actions;
	}

	public void setActions(Map<String, EntityType> actions) {
		this.actions = actions;
	}

	public Map<String, EntityType> getBatchMap() {
		return batchMap;
	}

	public void setBatchMap(Map<String, EntityType> batchMap) {
		this.batchMap = batchMap;
	}
}
