package com.zallador.apigateway.api.model.rest.maping;

import com.zallador.apigateway.api.model.rest.HeaderParameter;

/**
 * A header mapped to an element of the SOAP request.
 */
public class MappedHeaderParameter extends MappedParameters {

	private HeaderParameter parameter;

	public HeaderParameter getParameter() {
		return parameter;
	}

	public void setParameter(HeaderParameter parameter) {
		this.parameter = parameter;
	}
}
