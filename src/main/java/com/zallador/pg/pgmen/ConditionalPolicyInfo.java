/*
 * Policy info with rule configuration and a rejection code for conditional policies.
 */
package com.zallador.pg.pgmen;

import com.zallador.pg.pgmen.policy.config.PolicyRulesConfig;

public interface ConditionalPolicyInfo extends IPolicyInfo {

    PolicyRulesConfig getRules();

    void setRules(PolicyRulesConfig rules);

    String getRejectionCode();

    void setRejectionCode(String rejectionCode);


}
