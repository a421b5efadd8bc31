package com.zallador.apigateway.api.model.policy;

/**
 * Where a policy applies: to the APIs it is attached to, or globally to the APIs its scope
 * selects.
 */
public enum PolicyScope {
	API, GLOBAL
}
