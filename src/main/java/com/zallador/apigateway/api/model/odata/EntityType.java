package com.zallador.apigateway.api.model.odata;

import java.util.Map;

/**
 * An OData entity type, function, action or batch, with the HTTP methods it supports.
 */
public class EntityType {

	private Map<String, Object> entityMethods;

	public Map<String, Object> getEntityMethods() {
		return entityMethods;
	}

	public void setEntityMethods(Map<String, Object> entityMethods) {
		this.entityMethods = entityMethods;
	}
}
