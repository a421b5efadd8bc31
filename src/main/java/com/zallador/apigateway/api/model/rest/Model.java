package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

/**
 * A schema definition of a REST API (OpenAPI 2 form). Read from JSON by its "type": "ref",
 * "array", "composed" and "StringSchemaModel" have their own classes, anything else is a
 * {@link ModelImpl}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true,
		defaultImpl = ModelImpl.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = RefModel.class, name = "ref"), @JsonSubTypes.Type(value = ArrayModel.class, name = "array"),
		@JsonSubTypes.Type(value = ComposedModel.class, name = "composed"),
		@JsonSubTypes.Type(value = StringSchemaModel.class, name = "StringSchemaModel") })
public interface Model {

	String getType();

	String getTitle();

	String getDescription();

	void setDescription(String description);

	Object getExample();

	void setExample(Object example);

	Object getExternalDocs();

	Map<String, Property> getProperties();

	void setProperties(Map<String, Property> properties);

	Map<String, Object> getVendorExtensions();
}
