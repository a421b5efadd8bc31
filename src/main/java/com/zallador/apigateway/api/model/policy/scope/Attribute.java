package com.zallador.apigateway.api.model.policy.scope;

/**
 * One condition of a scope: an attribute compared with a value by an operator.
 */
public class Attribute {

	private AttributeNames attributeName;
	private Operator operation;
	private String value;

	public AttributeNames getAttributeName() {
		return attributeName;
	}

	public void setAttributeName(AttributeNames attributeName) {
		this.attributeName = attributeName;
	}

	public Operator getOperation() {
		return operation;
	}

	public void setOperation(Operator operation) {
		this.operation = operation;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
