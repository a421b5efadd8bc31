/*
 * Holds what PGSchemaUnWrapper.walkSchema finds for one message: the operation name, the wrapper
 * element's QName, the element-form default, and the list of part QNames in the order they were
 * found.
 */
package com.zallador.pg.rest2soap.schema;

import java.util.ArrayList;
import java.util.List;

import javax.xml.namespace.QName;

public class PGSchemaUnwrapperResult {

	private QName operationName;
	/**
	 * Starts as an empty list, so a result that is never filled in still returns a non-null list.
	 */
	private List partsList = new ArrayList();
	private QName operationQName;
	/**
	 * Holds the schema's elementFormDefault value as text, for example "qualified" or
	 * "unqualified".
	 */
	private String elementForm;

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

}
