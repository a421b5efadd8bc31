package com.zallador.pg.mediators;

import java.util.Map;

/**
 * Holds a type and an expression to resolve against a payload. The resolved value is stored later
 * through setValue.
 */
public class PayloadIdentifier {
	private String expression;
	private String type;
	private Map<String, String> nsMap;
	private String value;
	/**
	 * Constructor
	 * @param type
	 * @param expression
	 */
	public PayloadIdentifier(String type, String expression) {
		this.type = type;
		this.expression = expression;
	}
	
	/**
	 * Receives the map of namespaces and set them in the object attribute
	 * @param ns
	 */
	public void setNamespaces(Map<String, String> ns) {
		// The map is stored by reference and stays null until it is set.
		this.nsMap = ns;
	}
	
	/**
	 * Gets the expression to be resolved by the payload
	 * @return
	 */
	public String getExpression() {
		return this.expression;
	}
	
	/**
	 * Gets the type of the payload identifier
	 * @return
	 */
	public String getType() {
		return this.type;
	}
	
	/**
	 * Gets the map of the namespace needed to resolve the expression
	 * @return
	 */
	public Map<String, String> getNsMap() {
		return this.nsMap;
	}
	
	@Override
	public String toString() {
		// Expression "a/b" with type "t" gives "a/b:t".
		return this.expression + ":" + this.type;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
