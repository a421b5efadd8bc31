package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.policy.PolicyAction;

/**
 * The Interface IPolicyRuntimeManager.
 */
public interface IPolicyRuntimeManager {

	/**
	 * Bean name for lookups of this runtime manager.
	 */
	public static final String BEAN_NAME = "policyRuntimeManager";

	/**
	 * Creates the policy action.
	 *
	 * @param pvo
	 *            the pvo
	 * @return the i policy
	 */
	IPolicy createPolicyAction(PolicyAction pvo);

}
