/*
 * Extends the alias contract with access to a list of policy action parameters.
 */
package com.zallador.pg.alias.policyAction;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.alias.IAliasReplaceable;

import java.util.List;

public interface IPolicyActionWrapper extends IAliasReplaceable {

    List<PolicyActionParameter> getParameters();
}
