/*
 * A path parameter, whose location is set to "path" when constructed.
 */
package com.zallador.apigateway.api.model.rest;

/**
 * A path parameter.
 */
public class PathParameter extends AbstractSerializableParameter {

	public PathParameter() {
		// Matches the "path" subtype name that Parameter's JSON mapping reads from "in".
		setIn("path");
	}
}
