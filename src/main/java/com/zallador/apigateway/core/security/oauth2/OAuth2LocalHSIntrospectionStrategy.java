/*
 * Base for locally introspected OAuth2 strategies whose JWTs are checked with a shared secret. The
 * constructor builds an embedded JWTHSAuthStrategy from the same id, name, description, alias,
 * audience, secret, supplier context and validator. It hands that strategy to the parent, which
 * delegates the first authentication step to it. The secret is also kept here so a builder can be
 * seeded from an existing strategy. Each lifecycle hook (create, delete, update, load) forwards
 * the secrets store to the embedded strategy when one is present, and create, update and load
 * return this instance typed as the concrete subclass.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.GatewaySecret;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.apigateway.core.security.jwt.JWTAccessToken;
import com.zallador.apigateway.core.security.jwt.JWTHSAuthStrategy;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public abstract class OAuth2LocalHSIntrospectionStrategy<T extends OAuth2LocalHSIntrospectionStrategy<T>> extends OAuth2LocalIntrospectionStrategy<T> {

	/**
	 * Same secret that is handed to the embedded strategy, held here so getSecret and the
	 * builder's copy constructor can read it back.
	 */
	private final GatewaySecret secret;

	public OAuth2LocalHSIntrospectionStrategy(AuthStrategy.Type type, String id, String name, String description,
											  String authServerAlias,
											  String clientId, GatewaySecret secret, String audience,
											  DynamicClientRegistrationConfig dcrConfig, ClientRegistration clientRegistration,
											  SupplierContext supplierContext,
											  TokenValidator<? extends OAuth2ValidationResponse, ? super JWTAccessToken, JWT> validator,
											  OAuth2LocalIntrospectionHSBuilder<?, T> builder) {
		// The embedded strategy's id gets the suffix "_embed", so id "abc" becomes "abc_embed",
		// and its description gains " - Embedded"; the name is joined to "embed" with no
		// separator.
		super(type, id, name, description, authServerAlias, clientId, new JWTHSAuthStrategy(id + "_embed",
				name + "embed", description + " - Embedded", authServerAlias, audience, secret, supplierContext,
				validator), dcrConfig, clientRegistration, supplierContext, validator, builder);
		this.secret = secret;
	}

	public GatewaySecret getSecret() {
		return secret;
	}

	@Override
	public T onCreate(SecretsStore secretsStore) {
		// When the parent holds no embedded strategy, this hook and the ones below do nothing
		// beyond returning this instance.
		if (getJwtAuthStrategy() != null) {
			getJwtAuthStrategy().onCreate(secretsStore);
		}
		return (T) this;
	}

	@Override
	public void onDelete(SecretsStore secretsStore) {
		if (getJwtAuthStrategy() != null) {
			getJwtAuthStrategy().onDelete(secretsStore);
		}
	}

	@Override
	public T onUpdate(AuthStrategy oldObject, SecretsStore secretsStore) {
		if (getJwtAuthStrategy() != null) {
			// The old object is cast to the local introspection base so its embedded strategy can
			// be passed as the previous state; an old object of another strategy type makes the
			// cast throw ClassCastException.
			getJwtAuthStrategy().onUpdate(((OAuth2LocalIntrospectionStrategy) oldObject).getJwtAuthStrategy(), secretsStore);
		}
		return (T) this;
	}

	@Override
	public T onLoad(SecretsStore secretsStore) {
		if (getJwtAuthStrategy() != null) {
			getJwtAuthStrategy().onLoad(secretsStore);
		}
		return (T) this;
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonPOJOBuilder
	public abstract static class OAuth2LocalIntrospectionHSBuilder<T extends OAuth2LocalIntrospectionHSBuilder<T, K>, K extends OAuth2LocalHSIntrospectionStrategy<K>> extends OAuth2LocalIntrospectionStrategy.LocalIntrospectionOAuth2Builder<T, K> {

		/**
		 * Secret held by the builder: seeded from an existing strategy by the copy constructor,
		 * copied by copyAttributes and set by withSecret.
		 */
		protected GatewaySecret secret;

		public OAuth2LocalIntrospectionHSBuilder() {
		}

		public OAuth2LocalIntrospectionHSBuilder(K hsa) {
			super(hsa);
			this.secret = hsa.getSecret();
		}

		@Override
		public void copyAttributes(T from) {
			super.copyAttributes(from);
			// Reading from.secret directly works because the field is protected and declared in
			// this same nested class.
			this.secret = from.secret;
		}

		public T withSecret(GatewaySecret secret) {
			this.secret = secret;
			return getThis();
		}

	}
}
