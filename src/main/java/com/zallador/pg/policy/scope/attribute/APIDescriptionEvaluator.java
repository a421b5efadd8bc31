package com.zallador.pg.policy.scope.attribute;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.pg.policy.scope.filter.BaseAttributeEvaluator;

/**
 * Evaluator for API Description attribute.
 * 
 */
public class APIDescriptionEvaluator extends BaseAttributeEvaluator<String> {

	/**
	 * Creates an evaluator without a field value.
	 */
	public APIDescriptionEvaluator() {
		super();
	}
	
	/**
	 * Initializes the object. Used for filtering.
	 * 
	 * @param entry
	 *            {@link GatewayAPI} object.
	 */
	public APIDescriptionEvaluator(final GatewayAPI entry) {
		// entry is bound here, and the description is read whenever the supplier is called.
		super(entry::getApiDescription);
	}

	@Override
	public boolean isGreaterThan(Attribute attribute) {
		// Descriptions support no ordering. GREATER_THAN or LESS_THAN on this field throws, and
		// scope evaluation does not catch the exception.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isLessThan(Attribute attribute) {
		throw new UnsupportedOperationException();
	}
}
