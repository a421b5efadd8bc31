package com.zallador.apigateway.api.model.policy.template;

/**
 * The mediation sequences policy actions run in.
 */
public enum PolicyActionSequenceType {
	insequence, outsequence, faultsequence
}
