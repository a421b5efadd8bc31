/*
 * Base for OAuth2 strategies that check JWTs locally: the first check of each token is delegated
 * to an embedded JWTAuthStrategy. Only when that check authenticates the token is it wrapped as a
 * JWTOAuth2AccessToken and passed to a TokenValidator. The validator's scopes, client id, resource
 * owner and verdict then overwrite those fields of the embedded strategy's response. Applicability
 * and audience indexing also come from the embedded strategy. setSupplierContext replaces the
 * validator with the context's default OAuth2 JWT validator and passes the context on, so it needs
 * a non-null context.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.NonGatewayEntitySupplierType;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.apigateway.core.security.jwt.JWTAccessToken;
import com.zallador.apigateway.core.security.jwt.JWTAuthStrategy;

import java.util.Collection;
import java.util.Collections;

public abstract class OAuth2LocalIntrospectionStrategy<T extends OAuth2LocalIntrospectionStrategy<T>> extends ScopedBaseStrategy<JWT, T> {
	/**
	 * Strategy that performs the first pass on each token, created by subclass constructors;
	 * getAudience and isApplicable dereference it without a null check, while indexAudience and
	 * the builder's copy constructor allow it to be null.
	 */
	protected JWTAuthStrategy jwtAuthStrategy;
	/**
	 * Validator applied only after the embedded strategy accepts a token; it is replaced on every
	 * setSupplierContext call.
	 */
	protected TokenValidator<? extends OAuth2ValidationResponse, ? super JWTOAuth2AccessToken, JWT> validator;

	public OAuth2LocalIntrospectionStrategy(AuthStrategy.Type type, String id, String name, String description,
											String authServerAlias,
											String clientId, JWTAuthStrategy jwtAuthStrategy,
											DynamicClientRegistrationConfig dcrConfig, ClientRegistration clientRegistration,
											SupplierContext context,
											TokenValidator<? extends OAuth2ValidationResponse, ? super JWTOAuth2AccessToken, JWT> tokenValidator,
											LocalIntrospectionOAuth2Builder<?, T> builder) {
		super(type, id, name, description, authServerAlias, clientId, dcrConfig, clientRegistration, context, builder);
		this.jwtAuthStrategy = jwtAuthStrategy;
		this.validator = tokenValidator;
	}

	public JWTAuthStrategy getJwtAuthStrategy() {
		return jwtAuthStrategy;
	}

	public String getAudience() {
		return jwtAuthStrategy.getAudience();
	}

	@Override
	@JsonIgnore
	public Class<JWT> getTokenTypeClass() {
		return JWT.class;
	}

	@Override
	public boolean isApplicable(JWT data) {
		return jwtAuthStrategy.isApplicable(data);
	}

	@Override
	public Collection<String> indexAudience() {
		// Yields one entry, the embedded audience (which may itself be null), or an empty list
		// when no embedded strategy exists.
		return jwtAuthStrategy != null ? Collections.singletonList(jwtAuthStrategy.getAudience()) : Collections.emptyList();
	}

	@Override
	public void setSupplierContext(SupplierContext supplierContext) {
		this.supplierContext = supplierContext;

		// look up the default OAuth2 JWT validator and pass the context on to the embedded strategy
		this.validator = supplierContext.getSupplier(NonGatewayEntitySupplierType.OAUTH2_JWT_VALIDATOR, TokenValidator.class).apply(null);
		jwtAuthStrategy.setSupplierContext(supplierContext);
	}

	@Override
	public AuthStrategyResponse authenticate(JWT data, IdentityContext identity) {
		// The embedded strategy decides first, and its response is the template for the result in
		// both branches.
		AuthStrategyResponse res = jwtAuthStrategy.authenticate(data, identity);
		if (res.isAuthenticated()) {
			// The audience the embedded strategy recognised is passed into the access token,
			// together with the identity, context, raw JWT and auth server alias.
			OAuth2ValidationResponse introspectionResponse = validator.validate(new JWTOAuth2AccessToken(identity, supplierContext, data, authServerAlias, res.getAudience()));
			// The validator's verdict overrides the embedded one, so a token the embedded strategy
			// accepted can still end up unauthenticated; fields not set here keep the embedded
			// response's values.
			return new AuthStrategyResponse.ResponseBuilder(res)
					.withScopes(introspectionResponse.getScopes())
					.withClientId(introspectionResponse.getClientId())
					.withUserId(introspectionResponse.getResourceOwner())
					.withIsAuthenticated(introspectionResponse.isAuthenticated()).build();
		} else {
			// On embedded rejection the validator is never called; the result is forced
			// unauthenticated and carries this strategy's configured client id.
			return new AuthStrategyResponse.ResponseBuilder(res).withIsAuthenticated(false).withClientId(clientId).build();
		}
	}

	public abstract static class LocalIntrospectionOAuth2Builder<T extends LocalIntrospectionOAuth2Builder<T, K>, K extends OAuth2LocalIntrospectionStrategy<K>> extends ScopedBaseStrategy.ScopedBaseStrategyBuilder<JWT, K, T> {

		/**
		 * Audience held by the builder; the copy constructor reads it from the embedded strategy,
		 * or leaves it null when there is none.
		 */
		protected String audience;
		/**
		 * Neither the copy constructor nor copyAttributes sets this field, so a builder made from
		 * an existing strategy starts with no validator.
		 */
		protected TokenValidator<? extends OAuth2ValidationResponse, ? super JWTAccessToken, JWT> validator;

		public LocalIntrospectionOAuth2Builder() {
		}

		public LocalIntrospectionOAuth2Builder(K obj) {
			super(obj);
			this.audience = obj.jwtAuthStrategy != null ? obj.getAudience() : null;
		}

		@Override
		public void copyAttributes(T from) {
			super.copyAttributes(from);
			this.audience = from.audience;
		}

		public T withAudience(String audience) {
			this.audience = audience;
			return getThis();
		}

		public T withValidator(TokenValidator<? extends OAuth2ValidationResponse, ? super JWTAccessToken, JWT> validator) {
			this.validator = validator;
			return getThis();
		}
	}
}
