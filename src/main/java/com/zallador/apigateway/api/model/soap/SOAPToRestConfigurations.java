/*
 * Holds two switches for converting the messages of a SOAP operation exposed as REST; both are
 * primitive booleans, so they read false until set.
 */
package com.zallador.apigateway.api.model.soap;

/**
 * How a SOAP operation exposed as REST converts its messages.
 */
public class SOAPToRestConfigurations {

	private boolean removeRootElement;
	private boolean useDefaultElements;

	public boolean isRemoveRootElement() {
		return removeRootElement;
	}

	public void setRemoveRootElement(boolean removeRootElement) {
		this.removeRootElement = removeRootElement;
	}

	public boolean isUseDefaultElements() {
		return useDefaultElements;
	}

	public void setUseDefaultElements(boolean useDefaultElements) {
		this.useDefaultElements = useDefaultElements;
	}
}
