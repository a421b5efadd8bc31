/*
 * Holds the fields shared by every alias; subclasses such as AuthServerAlias add their own
 * settings.
 */
package com.zallador.apigateway.api.model.alias;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zallador.apigateway.api.model.GatewayEntity;

/**
 * A named value or configuration that policies refer to by name.
 */
public class Alias implements GatewayEntity {

	private String id;
	private String name;
	private String description;
	/**
	 * Null for a plain Alias until set; AuthServerAlias sets it in its constructor.
	 */
	private AliasType type;
	private String stage;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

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

	public AliasType getType() {
		return type;
	}

	public void setType(AliasType type) {
		this.type = type;
	}

	public String getStage() {
		return stage;
	}

	public void setStage(String stage) {
		this.stage = stage;
	}

	/**
	 * JsonIgnore keeps the entity id out of serialized JSON, since it only repeats id, which getId
	 * already exposes.
	 */
	@JsonIgnore
	@Override
	public String getEntityId() {
		return id;
	}
}
