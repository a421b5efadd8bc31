/*
 * Holds per-operation data taken from the WSDL, which RESTToSOAPConvertor reads from the
 * operation's "pg:wsdlData" parameter. requestParts maps element names to the namespace URI and
 * prefix used when creating or qualifying those elements. A null soapAction makes the request go
 * out with an empty, disabled action. When the configurations ask for default elements,
 * defaulValuesMap supplies child values keyed by parent local name.
 */
package com.zallador.pg.rest2soap;

import com.zallador.apigateway.api.model.soap.SOAPToRestConfigurations;
import com.zallador.pg.rest2soap.contentTypes.json.XMLNamespaces;
import com.zallador.pg.rest2soap.schema.BinaryElements;

import java.util.HashMap;
import java.util.Map;

import javax.xml.namespace.QName;

public class OperationWSDLData {

	private String name;
	private Map<String, XMLNamespaces> requestParts;
	private Map<String, XMLNamespaces> attributeParts;
	private QName qualifiedOperationName;
	private String soapAction;
	/**
	 * Keyed by element name; never seen as null through the getter.
	 */
	private Map<String, BinaryElements> allBinaryElements;
	private Map<String, ElementSchemaData> allSchemaData;
	private SOAPToRestConfigurations configurations;
	private Map<String, Map<String, Object>> defaulValuesMap;

	public void setQualifiedOperationName(QName qualifiedOperation) {
		this.qualifiedOperationName = qualifiedOperation;
	}

	public QName getQualifiedOperationName() {
		return this.qualifiedOperationName;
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

	public Map<String, XMLNamespaces> getAttributeParts() {
		return attributeParts;
	}

	public void setAttributeParts(Map<String, XMLNamespaces> attributeParts) {
		this.attributeParts = attributeParts;
	}

	/**
	 * Creates and stores an empty HashMap on first access, so callers always get the same mutable
	 * map and can add entries to it directly.
	 */
	public Map<String, BinaryElements> getAllBinaryElements() {
		if (this.allBinaryElements == null) {
			this.allBinaryElements = new HashMap<>();
		}
		return allBinaryElements;
	}

	public void setAllBinaryElements(Map<String, BinaryElements> allBinaryElements) {
		this.allBinaryElements = allBinaryElements;
	}

	public Map<String, ElementSchemaData> getAllSchemaData() {
		return allSchemaData;
	}

	public void setAllSchemaData(Map<String, ElementSchemaData> allSchemaData) {
		this.allSchemaData = allSchemaData;
	}

	public SOAPToRestConfigurations getConfigurations() {
		return configurations;
	}

	public void setConfigurations(SOAPToRestConfigurations configurations) {
		this.configurations = configurations;
	}

	/**
	 * Keyed first by parent local name, then by child name, with String values;
	 * DefaultValuesMapper reads it through the context property.
	 */
	public Map<String, Map<String, Object>> getDefaulValuesMap() {
		return defaulValuesMap;
	}

	public void setDefaulValuesMap(Map<String, Map<String, Object>> defaulValuesMap) {
		this.defaulValuesMap = defaulValuesMap;
	}
	
}
