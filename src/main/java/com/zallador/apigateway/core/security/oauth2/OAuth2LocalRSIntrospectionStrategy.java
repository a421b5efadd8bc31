/*
 * Base for locally introspected OAuth2 strategies whose embedded JWT strategy is a
 * JWTRSAuthStrategy. The constructor builds it from the same id, name, description, auth server
 * alias, audience, supplier context and validator, and hands it to the parent, which delegates the
 * first authentication step to it. Unlike the secret-based sibling, it keeps no secret of its own
 * and overrides none of the lifecycle hooks.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.apigateway.core.security.jwt.JWTAccessToken;
import com.zallador.apigateway.core.security.jwt.JWTRSAuthStrategy;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class OAuth2LocalRSIntrospectionStrategy<T extends OAuth2LocalRSIntrospectionStrategy<T>> extends OAuth2LocalIntrospectionStrategy<T> {

	public OAuth2LocalRSIntrospectionStrategy(AuthStrategy.Type type, String id, String name, String description,
											  String authServerAlias,String clientId,
											  String audience, DynamicClientRegistrationConfig dcrConfig,
											  ClientRegistration clientRegistration,
											  SupplierContext supplierContext,
											  TokenValidator<? extends OAuth2ValidationResponse, ? super JWTAccessToken, JWT> validator,
											  OAuth2LocalIntrospectionRSBuilder<?, T> builder) {
		// The embedded strategy's id and name gain the suffix "_embed", so id "abc" becomes
		// "abc_embed", and its description gains " Embedded".
		super(type, id, name, description, authServerAlias, clientId, new JWTRSAuthStrategy(id + "_embed",
				name + "_embed", description + " Embedded", authServerAlias, audience,
				supplierContext, validator), dcrConfig, clientRegistration, supplierContext, validator, builder);
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonPOJOBuilder
	public abstract static class OAuth2LocalIntrospectionRSBuilder<T extends OAuth2LocalIntrospectionRSBuilder<T, K>, K extends OAuth2LocalRSIntrospectionStrategy<K>> extends OAuth2LocalIntrospectionStrategy.LocalIntrospectionOAuth2Builder<T, K> {

		public OAuth2LocalIntrospectionRSBuilder() {
		}

		/**
		 * Adds nothing beyond the parent builder's copy constructor, which seeds the audience from
		 * the existing strategy's embedded one.
		 */
		public OAuth2LocalIntrospectionRSBuilder(K strategy) {
			super(strategy);
		}

	}
}
