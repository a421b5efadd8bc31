package com.zallador.apigateway.api.model.policy.template;

/**
 * How often a policy action template may be enforced for one API.
 */
public enum PolicyActionOccurrence {
	single, multiple
}
