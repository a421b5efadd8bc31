package com.zallador.pg.policy.scope.attribute;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.pg.policy.scope.filter.BaseAttributeEvaluator;

/**
 * Evaluator for API Name attribute.
 * 
 */
public class APINameEvaluator extends BaseAttributeEvaluator<String> {

	/**
	 * Creates an evaluator without a field value.
	 */
	public APINameEvaluator() {
		super();
	}
	
	/**
	 * Initializes the object. Used for filtering.
	 * 
	 * @param entry
	 *            {@link GatewayAPI} object.
	 */
	public APINameEvaluator(final GatewayAPI entry) {
		// entry is bound here, and the name is read whenever the supplier is called.
		super(entry::getApiName);
	}

	@Override
	public boolean isGreaterThan(Attribute attribute) {
		// Names support no ordering, so GREATER_THAN or LESS_THAN on this field throws
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isLessThan(Attribute attribute) {
		throw new UnsupportedOperationException();
	}
}
