package com.zallador.apigateway.api.model.alias;

/**
 * The kinds of aliases.
 */
public enum AliasType {

	simple, authServerAlias;
}
