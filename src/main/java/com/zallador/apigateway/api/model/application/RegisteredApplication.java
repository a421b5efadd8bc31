/*
 * Links one application to one API by their ids, under an id of its own. getEntityId returns that
 * id as the GatewayEntity id and is left out of the JSON, so the serialized form shows it only
 * once, as id.
 */
package com.zallador.apigateway.api.model.application;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zallador.apigateway.api.model.GatewayEntity;

/**
 * The record that an application is registered with an API.
 */
public class RegisteredApplication implements GatewayEntity {

	private String id;
	private String applicationId;
	private String apiId;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getApiId() {
		return apiId;
	}

	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	@JsonIgnore
	@Override
	public String getEntityId() {
		return id;
	}
}
