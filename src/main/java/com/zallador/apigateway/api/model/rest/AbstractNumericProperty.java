/*
 * Adds the numeric constraints shared by integer and number properties: lower and upper bounds,
 * whether each bound is exclusive, and a required divisor. Every field is a nullable wrapper, so
 * an unset constraint stays null rather than defaulting to zero or false.
 */
package com.zallador.apigateway.api.model.rest;

import java.math.BigDecimal;

/**
 * The bounds of numeric properties.
 */
public abstract class AbstractNumericProperty extends AbstractProperty {

	private BigDecimal minimum;
	private BigDecimal maximum;
	/**
	 * These are flags, not values: they say whether minimum and maximum themselves are excluded
	 * from the allowed range.
	 */
	private Boolean exclusiveMinimum;
	private Boolean exclusiveMaximum;
	private BigDecimal multipleOf;

	public BigDecimal getMinimum() {
		return minimum;
	}

	public void setMinimum(BigDecimal minimum) {
		this.minimum = minimum;
	}

	public BigDecimal getMaximum() {
		return maximum;
	}

	public void setMaximum(BigDecimal maximum) {
		this.maximum = maximum;
	}

	public Boolean getExclusiveMinimum() {
		return exclusiveMinimum;
	}

	public void setExclusiveMinimum(Boolean exclusiveMinimum) {
		this.exclusiveMinimum = exclusiveMinimum;
	}

	public Boolean getExclusiveMaximum() {
		return exclusiveMaximum;
	}

	public void setExclusiveMaximum(Boolean exclusiveMaximum) {
		this.exclusiveMaximum = exclusiveMaximum;
	}

	public BigDecimal getMultipleOf() {
		return multipleOf;
	}

	public void setMultipleOf(BigDecimal multipleOf) {
		this.multipleOf = multipleOf;
	}
}
