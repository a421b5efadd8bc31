/*
 * Holds a scope's name, description and list of values, and returns the name as its entity id.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zallador.apigateway.api.model.GatewayEntity;
import java.util.List;

/**
 * An OAuth2 scope of the local authorization server and the resources it covers.
 */
public class ScopeData implements GatewayEntity {

	private String name;
	private String description;
	private List<String> values;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	@JsonIgnore
	@Override
	public String getEntityId() {
		return name;
	}
}
