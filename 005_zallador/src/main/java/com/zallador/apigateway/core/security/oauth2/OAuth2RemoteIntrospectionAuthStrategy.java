/*
 * Defines an OAuth2 strategy for opaque string tokens that defers every decision to the
 * IOAuth2Manager bean named "oAuth2Manager". authenticate first has the manager validate the token
 * against the request URI and the auth server alias. It then builds the response from the
 * manager's client id, scopes and resource owner for that token, whatever the outcome. The bean is
 * looked up through BeanConfigUtil on each call rather than held in a field. The strategy is
 * tagged OAUTH2 and accepts any token.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.application.OAuth2AccessToken;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.exceptions.PolicyViolationException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.function.BiFunction;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = OAuth2RemoteIntrospectionAuthStrategy.Builder.class)
public class OAuth2RemoteIntrospectionAuthStrategy extends ScopedBaseStrategy<String, OAuth2RemoteIntrospectionAuthStrategy> {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(OAuth2RemoteIntrospectionAuthStrategy.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();

	public OAuth2RemoteIntrospectionAuthStrategy(String strategyId, String name, String description, String authServerAlias, String clientId, DynamicClientRegistrationConfig dcrConfig,
			ClientRegistration clientRegistration, BiFunction<String[], String, Boolean> scopeMatcher, OAuth2RemoteIntrospectionAuthStrategy.Builder builder) {
		super(AuthStrategy.Type.OAUTH2, strategyId, name, description, authServerAlias, clientId, dcrConfig, clientRegistration, scopeMatcher, builder);
	}

	@JsonIgnore
	public Class<String> getTokenTypeClass() {
		return String.class;
	}

	/**
	 * Applies to every token, so this strategy never declines one; only the remote check decides.
	 */
	@Override
	public boolean isApplicable(String token) {
		return true;
	}

	@Override
	public AuthStrategyResponse authenticate(String token, IdentityContext identity) {
		// Validation runs before the response is built, and buildResponse then asks the manager
		// about the same token a second time.
		if (validateOAuthToken(token, identity)) {
			logger.traceString("Remote introspection succeeded");
			return buildResponse(token, true);
		}
		logger.traceString("Remote introspection failed");
		return buildResponse(token, false);
	}

	/**
	 * The manager is looked up anew on every call. A failed check still reports whatever client
	 * id, scopes and owner the manager returns for the token.
	 */
	private AuthStrategyResponse buildResponse(String token, boolean isAuthenticated) {
		IOAuth2Manager oAuthMgr = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
		return new AuthStrategyResponse.ResponseBuilder()
				.withClientId(oAuthMgr.getClientId(token))
				.withScopes(oAuthMgr.getScopes(token))
				.withUserName(oAuthMgr.getResourceOwner(token))
				.withIsAuthenticated(isAuthenticated)
				.build();
	}

	/**
	 * authenticate neither catches nor declares PolicyViolationException, so it must be unchecked
	 * and, when thrown, propagates out of authenticate to the caller.
	 */
	private boolean validateOAuthToken(String token, IdentityContext identity) throws PolicyViolationException {
		IOAuth2Manager oAuthMgr = (IOAuth2Manager) BeanConfigUtil.getInstance().getBean("oAuth2Manager");
		// The request URI is what gets checked as the token's scope on the manager side.
		String vsScope = getRequestUri(identity);

		return oAuthMgr.validateAccessToken(new OAuth2AccessToken(token, vsScope, authServerAlias));
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonPOJOBuilder
	public static class Builder extends ScopedBaseStrategyBuilder<String, OAuth2RemoteIntrospectionAuthStrategy, OAuth2RemoteIntrospectionAuthStrategy.Builder> {

		public Builder(OAuth2RemoteIntrospectionAuthStrategy strategy) {
			super(strategy);
		}

		public Builder() {
		}

		@Override
		public OAuth2RemoteIntrospectionAuthStrategy.Builder newInstance() {
			OAuth2RemoteIntrospectionAuthStrategy.Builder builder = new OAuth2RemoteIntrospectionAuthStrategy.Builder();
			builder.copyAttributes(this);
			return builder;
		}

		@Override
		public OAuth2RemoteIntrospectionAuthStrategy.Builder getThis() {
			return this;
		}

		@Override
		public OAuth2RemoteIntrospectionAuthStrategy build() {
			// Only a null id is replaced here; unlike the local builders, an empty-string id is
			// kept as given.
			if (this.id == null) {
				this.id = PGUuidStringGenerator.generate();
			}
			return new OAuth2RemoteIntrospectionAuthStrategy(this.id, this.name, this.description, this.authServerAlias, this.clientId, this.dcrConfig, this.clientRegistration,
					this.scopeMatcher, this);
		}
	}
}
