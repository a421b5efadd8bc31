package com.zallador.apigateway.api.model.rest.maping;

/**
 * A REST parameter mapped to an element of the SOAP request.
 */
public abstract class MappedParameters {

	private Xpath xpath;

	public Xpath getXpath() {
		return xpath;
	}

	public void setXpath(Xpath xpath) {
		this.xpath = xpath;
	}
}
