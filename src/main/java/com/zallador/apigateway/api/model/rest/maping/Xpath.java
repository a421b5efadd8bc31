package com.zallador.apigateway.api.model.rest.maping;

import java.util.List;

/**
 * An XPath into the SOAP request with the namespaces it uses.
 */
public class Xpath {

	private String xpath;
	private List<Namespaces> namespaces;

	public String getXpath() {
		return xpath;
	}

	public void setXpath(String xpath) {
		this.xpath = xpath;
	}

	public List<Namespaces> getNamespaces() {
		return namespaces;
	}

	public void setNamespaces(List<Namespaces> namespaces) {
		this.namespaces = namespaces;
	}
}
