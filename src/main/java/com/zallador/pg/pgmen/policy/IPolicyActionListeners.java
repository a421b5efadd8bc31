/*
 * Listens for gateway policy action events. Implementers engage or disengage an action for a list
 * of gateway APIs. Updating active packages when an action changes has a default that does
 * nothing.
 */
package com.zallador.pg.pgmen.policy;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.GatewayAPI;

import java.util.List;

public interface IPolicyActionListeners extends GatewayEventListener<com.zallador.apigateway.api.model.policy.PolicyAction> {

	void disEngagePolicyActions(com.zallador.apigateway.api.model.policy.PolicyAction policyAction, List<GatewayAPI> gatewayApis) throws Exception;

	void engagePolicyActions(com.zallador.apigateway.api.model.policy.PolicyAction policyAction, List<GatewayAPI> gatewayApis) throws Exception;
	
	/**
	 * Gets both the new and the old action. Implementers that do not override it ignore the call.
	 */
	default void updateActivePackages(com.zallador.apigateway.api.model.policy.PolicyAction policyAction, com.zallador.apigateway.api.model.policy.PolicyAction oldPolicyAction) throws Exception {};

}
