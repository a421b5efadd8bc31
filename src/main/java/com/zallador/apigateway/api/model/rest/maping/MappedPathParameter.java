package com.zallador.apigateway.api.model.rest.maping;

import com.zallador.apigateway.api.model.rest.PathParameter;

/**
 * A path parameter mapped to an element of the SOAP request.
 */
public class MappedPathParameter extends MappedParameters {

	private PathParameter pathParameter;

	public PathParameter getPathParameter() {
		return pathParameter;
	}

	public void setPathParameter(PathParameter pathParameter) {
		this.pathParameter = pathParameter;
	}
}
