package com.zallador.pg.policy;

import com.zallador.apigateway.api.model.policy.Policy;
import com.zallador.apigateway.api.model.policy.PolicyAction;

import java.util.Collection;

/**
 * The Interface IEGPolicyManager.
 */
public interface IEGPolicyManager {

	/**
	 * Name under which this manager is registered as a bean. Any code that looks the manager up by
	 * name must use exactly this string.
	 */
	public static final String BEAN_NAME = "EGPolicyManager";

	/**
	 * Creates the EG policy action.
	 *
	 * @param pvo
	 *            the pvo
	 * @throws Exception
	 *             the exception
	 */
	void createEGPolicyAction(PolicyAction pvo) throws Exception;

	/**
	 * Update EG policy action.
	 *
	 * @param pvo
	 *            the pvo
	 * @throws Exception
	 *             the exception
	 */
	void updateEGPolicyAction(PolicyAction pvo) throws Exception;

	/**
	 * Creates the EG rule.
	 *
	 * @param policy
	 *            the policy
	 * @throws Exception
	 *             the exception
	 */
	void createEGRule(Policy policy) throws Exception;

	/**
	 * Update EG rule.
	 *
	 * @param policy
	 *            the policy
	 * @throws Exception
	 *             the exception
	 */
	void updateEGRule(Policy policy) throws Exception;

	/**
	 * Delete EG rule.
	 *
	 * @param policy
	 *            the policy
	 * @throws Exception
	 *             the exception
	 */
	void deleteEGRule(Policy policy) throws Exception;

	/**
	 * Delete EG filter.
	 *
	 * @param policyAction
	 *            the policy action
	 * @throws Exception
	 *             the exception
	 */
	void deleteEGFilter(PolicyAction policyAction) throws Exception;

	/**
	 * Update mobile applications.
	 *
	 * @param mappIDs
	 *            the mapp i ds
	 * @throws Exception
	 *             the exception
	 */
	void updateMobileApplications(Collection<String> mappIDs) throws Exception;

	/**
	 * Update device types.
	 *
	 * @param deviceListIds
	 *            the device list ids
	 * @throws Exception
	 *             the exception
	 */
	void updateDeviceTypes(Collection<String> deviceListIds) throws Exception;

	/**
	 * Reset all.
	 *
	 * @throws Exception
	 *             the exception
	 */
	void resetAll() throws Exception;

	/**
	 * Gets the EG rule index.
	 *
	 * @param policy
	 *            the policy
	 * @return the EG rule index
	 * @throws Exception
	 *             the exception
	 */
	String getEGRuleIndex(Policy policy) throws Exception;

	/**
	 * Move up EG rule.
	 *
	 * @param policy
	 *            the policy
	 * @throws Exception
	 *             the exception
	 */
	void moveUpEGRule(Policy policy) throws Exception;

	/**
	 * Move down EG rule.
	 *
	 * @param policy
	 *            the policy
	 * @throws Exception
	 *             the exception
	 */
	void moveDownEGRule(Policy policy) throws Exception;

}
