/*
 * Plain holder for one SOAP operation: its name, qualified name, SOAP action, the element flag and
 * a map of request parts to XMLNamespaces. RESTToSOAPConvertor finds one by operation local name
 * in the service's "pg:soapOperation" parameter and passes it to a content-type convertor.
 */
package com.zallador.pg.rest2soap;

import com.zallador.pg.rest2soap.contentTypes.json.XMLNamespaces;

import java.util.Map;

import javax.xml.namespace.QName;

public class PGSoapOperation {
	
	private String name;
	
	/**
	 * Stored and returned by reference with no copy, so changes made to the map through either
	 * side are shared.
	 */
	private Map<String, XMLNamespaces> requestParts;
	
	private QName qualifiedOperationName;
	
	private String soapAction;
	
	private boolean elementFrom;
	
	public void setQualifiedOperationName(QName qualifiedOperation){
		qualifiedOperationName = qualifiedOperation;
	}
	
	public QName getQualifiedOperationName(){
		return qualifiedOperationName;
	}

	public String getSoapAction() {
		return soapAction;
	}

	public void setSoapAction(String soapAction) {
		this.soapAction = soapAction;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Map<String, XMLNamespaces> getRequestParts() {
		return requestParts;
	}

	public void setRequestParts(Map<String, XMLNamespaces> requestParts) {
		this.requestParts = requestParts;
	}

	public void setElementFrom(boolean elementQualifiedFrom) {
		this.elementFrom = elementQualifiedFrom;
	}

	public boolean getElementFrom() {
		return elementFrom;
	}

	
	
}
