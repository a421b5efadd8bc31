/*
 * Factory contract with a BEAN_NAME constant that wraps a given PolicyAction.
 */
package com.zallador.pg.alias.policyAction;

import com.zallador.apigateway.api.model.policy.PolicyAction;

public interface IPolicyActionWrapperFactory {

    String BEAN_NAME = "policyActionWrapperFactory";

    IPolicyActionWrapper getInstance(PolicyAction action);
}
