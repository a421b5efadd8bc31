package com.zallador.apigateway.api.model.rest;

import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A parameter of a REST resource or operation. Read from JSON by where it is given ("in"); a
 * parameter without a known location (e.g. a $ref) reads as an OpenAPI 3
 * {@link com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter}.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.EXISTING_PROPERTY, property = "in", visible = true,
		defaultImpl = com.zallador.apigateway.api.model.rest.openapi.parameter.Parameter.class)
@JsonSubTypes({ @JsonSubTypes.Type(value = QueryParameter.class, name = "query"),
		@JsonSubTypes.Type(value = PathParameter.class, name = "path"),
		@JsonSubTypes.Type(value = HeaderParameter.class, name = "header"),
		@JsonSubTypes.Type(value = CookieParameter.class, name = "cookie"),
		@JsonSubTypes.Type(value = FormParameter.class, name = "formData"),
		@JsonSubTypes.Type(value = BodyParameter.class, name = "body") })
public interface Parameter {

	String getIn();

	String getName();

	String getDescription();

	boolean getRequired();

	String getAccess();

	boolean isAllowEmptyValue();
}
