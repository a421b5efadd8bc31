/*
 * Holds the settings a strategy uses to register an OAuth2 client: the authorization server, the
 * client's id, secret, name, version and type, its scopes, grant types, redirect URIs and PKCE
 * requirement. Plain setters fill it. Builder instead starts from an empty or copied instance and
 * sets a subset of the fields. PKCEType converts between the enum and the "true" or "false" text
 * stored for it.
 */
package com.zallador.apigateway.api.model.security;

import java.util.ArrayList;
import java.util.List;

/**
 * How a strategy registers its OAuth2 client with the authorization server: the client's name,
 * version, type, credentials, scopes and grant types.
 */
public class DynamicClientRegistrationConfig {

	private String authServer;
	private String clientId;
	private String clientSecret;
	private String clientName;
	private String clientVersion;
	private ClientType clientType;
	/**
	 * scopes, allowedGrantTypes and redirectUris may be null; the copying Builder keeps a null as
	 * null rather than turning it into an empty list.
	 */
	private List<String> scopes;
	private List<GrantType> allowedGrantTypes;
	private List<String> redirectUris;
	private PKCEType pkceType;

	public String getAuthServer() {
		return authServer;
	}

	public void setAuthServer(String authServer) {
		this.authServer = authServer;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getClientName() {
		return clientName;
	}

	public void setClientName(String clientName) {
		this.clientName = clientName;
	}

	public String getClientVersion() {
		return clientVersion;
	}

	public void setClientVersion(String clientVersion) {
		this.clientVersion = clientVersion;
	}

	public ClientType getClientType() {
		return clientType;
	}

	public void setClientType(ClientType clientType) {
		this.clientType = clientType;
	}

	public List<String> getScopes() {
		return scopes;
	}

	public void setScopes(List<String> scopes) {
		this.scopes = scopes;
	}

	public List<GrantType> getAllowedGrantTypes() {
		return allowedGrantTypes;
	}

	public void setAllowedGrantTypes(List<GrantType> allowedGrantTypes) {
		this.allowedGrantTypes = allowedGrantTypes;
	}

	public List<String> getRedirectUris() {
		return redirectUris;
	}

	public void setRedirectUris(List<String> redirectUris) {
		this.redirectUris = redirectUris;
	}

	public PKCEType getPkceType() {
		return pkceType;
	}

	public void setPkceType(PKCEType pkceType) {
		this.pkceType = pkceType;
	}

	/**
	 * The OAuth2 grant types.
	 */
	public enum GrantType {
		/**
		 * The constants are lower case so that name() yields the OAuth2 grant_type text itself,
		 * e.g. client_credentials.
		 */
		authorization_code, implicit, password, client_credentials
	}

	/**
	 * OAuth2 client types.
	 */
	public enum ClientType {
		PUBLIC, CONFIDENTIAL
	}

	/**
	 * Whether the client must use PKCE, with the value the OAuth2 store keeps for it.
	 */
	public enum PKCEType {
		/**
		 * Each constant carries the text stored for it; getValue gives that text and getPKCEType
		 * reads it back.
		 */
		NOT_REQUIRED("false"), REQUIRED("true");

		private final String value;

		PKCEType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}

		/**
		 * The type for a stored value; anything but "true" is NOT_REQUIRED.
		 */
		public static PKCEType getPKCEType(String value) {
			// String.valueOf turns null into "null", so a null value gives NOT_REQUIRED without a
			// null check; the match ignores case, so "TRUE" gives REQUIRED while "yes" or "1" give
			// NOT_REQUIRED.
			return REQUIRED.value.equalsIgnoreCase(String.valueOf(value)) ? REQUIRED : NOT_REQUIRED;
		}
	}

	/**
	 * Builds a configuration, starting from a copy of another one.
	 */
	public static class Builder {

		/**
		 * The one instance being filled; build returns it itself, so with calls made after build
		 * still change the returned config.
		 */
		private final DynamicClientRegistrationConfig config = new DynamicClientRegistrationConfig();

		public Builder() {
		}

		/**
		 * Strings and enums are copied by reference, which is enough because they cannot change;
		 * the three lists go into new ArrayLists so that adding to the copy's lists leaves the
		 * source untouched. A null source throws NullPointerException.
		 */
		public Builder(DynamicClientRegistrationConfig from) {
			config.authServer = from.authServer;
			config.clientId = from.clientId;
			config.clientSecret = from.clientSecret;
			config.clientName = from.clientName;
			config.clientVersion = from.clientVersion;
			config.clientType = from.clientType;
			config.scopes = from.scopes == null ? null : new ArrayList<>(from.scopes);
			config.allowedGrantTypes = from.allowedGrantTypes == null ? null : new ArrayList<>(from.allowedGrantTypes);
			config.redirectUris = from.redirectUris == null ? null : new ArrayList<>(from.redirectUris);
			config.pkceType = from.pkceType;
		}

		public Builder withAuthServer(String authServer) {
			config.authServer = authServer;
			return this;
		}

		public Builder withClientId(String clientId) {
			config.clientId = clientId;
			return this;
		}

		public Builder withClientSecret(String clientSecret) {
			config.clientSecret = clientSecret;
			return this;
		}

		public Builder withClientName(String clientName) {
			config.clientName = clientName;
			return this;
		}

		public Builder withClientVersion(String clientVersion) {
			config.clientVersion = clientVersion;
			return this;
		}

		/**
		 * Stores the list as given, without copying, so later changes the caller makes to it show
		 * in the config.
		 */
		public Builder withScopes(List<String> scopes) {
			config.scopes = scopes;
			return this;
		}

		public DynamicClientRegistrationConfig build() {
			return config;
		}
	}
}
