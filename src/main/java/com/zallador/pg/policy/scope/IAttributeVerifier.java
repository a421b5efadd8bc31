package com.zallador.pg.policy.scope;

import com.zallador.apigateway.api.model.policy.scope.Attribute;
import com.zallador.apigateway.api.model.policy.scope.ScopeCondition;

/**
 * AttributeUtils obtains the implementation of this interface as the bean named
 * "attributeVerifier".
 */
public interface IAttributeVerifier {
	/**
	 * Validate the scope conditions attributes.
	 * 
	 * @param scopeCondition {@link ScopeCondition}
	 */
	void verifyAttribute(ScopeCondition scopeCondition);
	
	/**
	 * Validate the operation support by the attribute.
	 * 
	 * @param attribute {@link Attribute}
	 * @return boolean value
	 */
	boolean verifyAttributeOperator(Attribute attribute);
}
