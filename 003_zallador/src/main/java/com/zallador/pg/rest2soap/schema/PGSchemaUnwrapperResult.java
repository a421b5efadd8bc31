/*
 * Carries one schema walk's outcome: part and attribute QNames, the input root element QName, the
 * operation name, per-element schema data and defaults keyed by enclosing element. Setters assign
 * the given collections directly, so the result shares them with whoever filled them.
 */
package com.zallador.pg.rest2soap.schema;

import com.zallador.pg.rest2soap.ElementSchemaData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

public class PGSchemaUnwrapperResult {
	
	private QName operationName;
	
	/**
	 * Starts empty but is replaced wholesale by setPartsList.
	 */
	private List partsList = new ArrayList();
	
	private List  attList = new ArrayList();
	
	private QName operationQName;
	
	/**
	 * PGSchemaUnWrapper.walkSchema does not set this field, so it stays null unless a caller sets
	 * it.
	 */
	private String elementForm;
	
	private Map<String, BinaryElements> allBinaryElements; 
	
	private Map<String, ElementSchemaData> allSchemaData;
	
	private Map<String, Map<String, Object>> defaulValuesMap;

	public QName getOperationName() {
		return operationName;
	}

	public void setOperationName(QName operationName) {
		this.operationName = operationName;
	}

	public List getPartsList() {
		return partsList;
	}

	public void setPartsList(List partsList) {
		this.partsList = partsList;
	}

	public void setOperationQName(QName operationQName) {
		this.operationQName = operationQName;
	}

	public QName getOperationQName() {
		return operationQName;
	}

	public void setElementForm(String elementForm) {
		this.elementForm = elementForm;
	}

	public String getElementForm() {
		return elementForm;
	}

	public Map<String, BinaryElements> getAllBinaryElements() {
		// Lazily creates an empty map, so this getter never returns null. After walkSchema it
		// returns that empty map unless setAllBinaryElements was called.
		if(allBinaryElements == null){
			allBinaryElements = new HashMap<String, BinaryElements>();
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
	
	public Map<String, Map<String, Object>> getDefaulValuesMap() {
		return defaulValuesMap;
	}

	public void setDefaulValuesMap(Map<String, Map<String, Object>> defaulValuesMap) {
		this.defaulValuesMap = defaulValuesMap;
	}
	
	public List getAttList() {
		return attList;
	}

	public void setAttList(List attList) {
		this.attList = attList;
	}

}
