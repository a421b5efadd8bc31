package com.zallador.apigateway.api.model.rest.maping;

import com.zallador.apigateway.api.model.rest.QueryParameter;

/**
 * A query parameter mapped to an element of the SOAP request.
 */
public class MappedQueryParameter extends MappedParameters {

	private QueryParameter parameter;

	public QueryParameter getParameter() {
		return parameter;
	}

	public void setParameter(QueryParameter parameter) {
		this.parameter = parameter;
	}
}
