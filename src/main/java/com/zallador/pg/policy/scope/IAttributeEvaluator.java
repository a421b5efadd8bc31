package com.zallador.pg.policy.scope;

import com.zallador.apigateway.api.model.policy.scope.Attribute;

/**
 * Evaluates the value of a field against the value of an attribute.
 *
 */
public interface IAttributeEvaluator {

	/**
	 * Pojo Object to hold the Value of the field in its native format.
	 *
	 * @param <T> type of the field value.
	 */
	interface FieldValue<T> {
		/**
		 * Field value in its native type, which the comparisons below test against the attribute's
		 * value. Implementations throw UnsupportedOperationException for comparisons their field
		 * does not support, as the name, description and version evaluators do.
		 */
		T getValue();
	}

	/**
	 * Check that the fields attribute value is equals to the attribute parameter value.
	 * 
	 * @param attribute {@link Attribute}
	 * @return boolean value
	 */
	boolean equals(Attribute attribute);

	/**
	 * Check that the fields attribute value is not equals to the attribute parameter value.
	 * 
	 * @param attribute {@link Attribute}
	 * @return boolean value
	 */
	boolean notEquals(Attribute attribute);

	/**
	 * Check that the field attribute value contains the attribute parameter value.
	 * 
	 * @param attribute {@link Attribute}
	 * @return boolean value
	 */
	boolean contains(Attribute attribute);

	/**
	 * Check that the field attribute value is started with the attribute parameter value.
	 * 
	 * @param attribute {@link Attribute}
	 * @return boolean value
	 */
	boolean startsWith(Attribute attribute);

	/**
	 * Check that the field attribute value is ended with the attribute parameter value.
	 * 
	 * @param attribute {@link Attribute}
	 * @return boolean value
	 */
	boolean endsWith(Attribute attribute);

	/**
	 * Check that the field attribute value is greater than the attribute parameter value.
	 * 
	 * @param attribute {@link Attribute}
	 * @return boolean value
	 */
	boolean isGreaterThan(Attribute attribute);

	/**
	 * Check that the field attribute is less than the attribute parameter value.
	 * 
	 * @param attribute {@link Attribute}
	 * @return boolean value
	 */
	boolean isLessThan(Attribute attribute);
}
