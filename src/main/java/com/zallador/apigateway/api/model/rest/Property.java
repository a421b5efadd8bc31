/*
 * Common view of a schema property, implemented by the property classes. Jackson reads the
 * existing "type" field to pick the subclass and, because the field is visible, still sets type on
 * the resulting object. setRequired is the only setter on the interface. required is a primitive
 * boolean, while readOnly is a nullable Boolean.
 */
package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

import java.util.Map;

/**
 * A property of a schema (OpenAPI 2 form). Read from JSON by its "type"; an unknown or missing type
 * reads as a {@link StringProperty}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "type", visible = true,
		defaultImpl = StringProperty.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = StringProperty.class, name = "string"),
		@JsonSubTypes.Type(value = ArrayProperty.class, name = "array"),
		@JsonSubTypes.Type(value = BooleanProperty.class, name = "boolean"),
		@JsonSubTypes.Type(value = ObjectProperty.class, name = "object"),
		@JsonSubTypes.Type(value = BaseIntegerProperty.class, name = "integer"),
		@JsonSubTypes.Type(value = DecimalProperty.class, name = "number"),
		@JsonSubTypes.Type(value = RefProperty.class, name = "ref"),
		@JsonSubTypes.Type(value = ComposedProperty.class, name = "composed"),
		@JsonSubTypes.Type(value = StringSchemaProperty.class, name = "StringSchemaProperty") })
public interface Property {

	String getName();

	String getType();

	String getFormat();

	String getTitle();

	String getDescription();

	Object getExample();

	Object getXml();

	// Returns a primitive, so an implementation cannot report an unknown state; in
	// AbstractProperty it defaults to false.
	boolean getRequired();

	void setRequired(boolean required);

	Boolean isReadOnly();

	Map<String, Object> getVendorExtensions();
}
