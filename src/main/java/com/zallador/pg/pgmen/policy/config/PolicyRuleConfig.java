/*
 * One monitoring rule made of a reading, an operator and a value, all null until set.
 * PolicyRulesConfig checks the reading to decide whether evaluation must wait for the end of the
 * interval.
 */
package com.zallador.pg.pgmen.policy.config;

import java.io.Serializable;

public class PolicyRuleConfig implements Serializable {
	private static final long serialVersionUID = 1L;

	protected ReadingType _reading = null;
	protected OperatorType _operator = null;
	protected String _value = null;

	public ReadingType getReading() {
		return this._reading;
	}
	
	public void setReading(ReadingType reading) {
		this._reading = reading;
	}

	public OperatorType getOperator() {
		return this._operator;
	}
	
	public void setOperator(OperatorType operator) {
		this._operator = operator;
	}

	public String getValue() {
		return this._value;
	}
	
	public void setValue(String value) {
		this._value = value;
	}

	public String getExpression() {
		// Joins the three parts with single spaces; an unset part shows as the word null, because
		// string concatenation renders null references that way.
		return this._reading + " " + this._operator + " " + this._value;
	}
}
