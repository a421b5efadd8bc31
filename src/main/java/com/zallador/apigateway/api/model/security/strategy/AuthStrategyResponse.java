/*
 * Carries the result of a strategy's authentication: the pass flag, the caller's client id,
 * audience, issuer, user, password, header, incoming token, scopes and claims. The fields are
 * private and have getters only, so within this code only ResponseBuilder sets them, on a fresh
 * response or on a copy of an earlier one.
 */
package com.zallador.apigateway.api.model.security.strategy;

import com.zallador.apigateway.api.model.security.ClaimsSet;
import java.util.List;

/**
 * The outcome of authenticating a request: whether it passed, and what the token told about the
 * caller.
 */
public class AuthStrategyResponse {

	/**
	 * Defaults to false, so a response built without withIsAuthenticated(true) reports a failed
	 * authentication.
	 */
	private boolean authenticated;
	private String clientId;
	private String audience;
	private String issuer;
	private String userName;
	private String userId;
	private String password;
	private String authHeader;
	private String incomingToken;
	private List<String> scopes;
	private ClaimsSet claimsSet;

	public boolean isAuthenticated() {
		return authenticated;
	}

	public String getClientId() {
		return clientId;
	}

	public String getAudience() {
		return audience;
	}

	public String getIssuer() {
		return issuer;
	}

	public String getUserName() {
		return userName;
	}

	public String getUserId() {
		return userId;
	}

	public String getPassword() {
		return password;
	}

	public String getAuthHeader() {
		return authHeader;
	}

	public String getIncomingToken() {
		return incomingToken;
	}

	public List<String> getScopes() {
		return scopes;
	}

	public ClaimsSet getClaimsSet() {
		return claimsSet;
	}

	/**
	 * Builds a response, starting from a copy of another one.
	 */
	public static class ResponseBuilder {

		/**
		 * Filled in place; build hands out this very instance, so with calls made after build
		 * still change it.
		 */
		private final AuthStrategyResponse response = new AuthStrategyResponse();

		public ResponseBuilder() {
		}

		/**
		 * A null source is allowed and gives the same empty response as the no-argument
		 * constructor. Every field is copied by reference, so the scopes list and the ClaimsSet
		 * are the same objects as in the source, and changing their contents changes both
		 * responses.
		 */
		public ResponseBuilder(AuthStrategyResponse from) {
			if (from != null) {
				response.authenticated = from.authenticated;
				response.clientId = from.clientId;
				response.audience = from.audience;
				response.issuer = from.issuer;
				response.userName = from.userName;
				response.userId = from.userId;
				response.password = from.password;
				response.authHeader = from.authHeader;
				response.incomingToken = from.incomingToken;
				response.scopes = from.scopes;
				response.claimsSet = from.claimsSet;
			}
		}

		public ResponseBuilder withIsAuthenticated(boolean authenticated) {
			response.authenticated = authenticated;
			return this;
		}

		public ResponseBuilder withClientId(String clientId) {
			response.clientId = clientId;
			return this;
		}

		public ResponseBuilder withAudience(String audience) {
			response.audience = audience;
			return this;
		}

		public ResponseBuilder withIssuer(String issuer) {
			response.issuer = issuer;
			return this;
		}

		public ResponseBuilder withUserName(String userName) {
			response.userName = userName;
			return this;
		}

		public ResponseBuilder withUserId(String userId) {
			response.userId = userId;
			return this;
		}

		public ResponseBuilder withPassword(String password) {
			response.password = password;
			return this;
		}

		public ResponseBuilder withAuthHeader(String authHeader) {
			response.authHeader = authHeader;
			return this;
		}

		public ResponseBuilder withIncomingToken(String incomingToken) {
			response.incomingToken = incomingToken;
			return this;
		}

		/**
		 * Stores the list as given; no copy is made.
		 */
		public ResponseBuilder withScopes(List<String> scopes) {
			response.scopes = scopes;
			return this;
		}

		public ResponseBuilder withClaimsSet(ClaimsSet claimsSet) {
			response.claimsSet = claimsSet;
			return this;
		}

		public AuthStrategyResponse build() {
			return response;
		}
	}
}
