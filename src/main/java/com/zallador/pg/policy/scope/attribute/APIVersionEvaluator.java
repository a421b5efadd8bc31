package com.zallador.pg.policy.scope.attribute;

import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.pg.policy.scope.filter.BaseAttributeEvaluator;

/**
 * Evaluator for API Version attribute.
 * 
 */
public class APIVersionEvaluator extends BaseAttributeEvaluator<String> {

	/**
	 * Creates an evaluator without a field value.
	 */
	public APIVersionEvaluator() {
		super();
	}
	
	/**
	 * Initializes the object. Used for filtering.
	 * 
	 * @param entry
	 *            {@link GatewayAPI} object.
	 */
	public APIVersionEvaluator(final GatewayAPI entry) {
		// entry is bound here, and the version is read whenever the supplier is called.
		super(entry::getApiVersion);
	}

	@Override
	public boolean contains(Attribute attribute) {
		// Versions support equality and ordering only. The substring-style checks below throw
		// UnsupportedOperationException.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean startsWith(Attribute attribute) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean endsWith(Attribute attribute) {
		throw new UnsupportedOperationException();
	}
}
