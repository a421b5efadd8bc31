package com.zallador.pg.policy;

import com.zallador.pg.exceptions.EffectivePolicyException;

import java.util.List;

/**
 * The Interface IPolicyRuntimeEnforcer.
 */
public interface IPolicyRuntimeEnforcer {

	/**
	 * Name under which this enforcer is registered as a bean. Lookups by name must use exactly
	 * this string.
	 */
	public static final String BEAN_NAME = "runtimePolicyEnforcer";

	/**
	 * Handle run time policy association.
	 *
	 * @param holder
	 *            the holder
	 * @throws EffectivePolicyException
	 *             the effective policy exception
	 */
	void handleRunTimePolicyAssociation(IPolicyHolder holder) throws EffectivePolicyException;

	/**
	 * Handle run time policy disassociation.
	 *
	 * @param holder
	 *            the holder
	 * @param policyNames
	 *            the policy names
	 * @throws EffectivePolicyException
	 *             the effective policy exception
	 */
	void handleRunTimePolicyDisassociation(IPolicyHolder holder, List<String> policyNames)
			throws EffectivePolicyException;
}
