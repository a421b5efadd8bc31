package com.zallador.apigateway.api.model.alias;

import com.zallador.apigateway.api.model.GatewaySecret;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * An OAuth2 authorization server alias: its scopes and how tokens of it are introspected locally or
 * remotely, or generated.
 */
public class AuthServerAlias extends Alias {

	private Set<Scope> scopes = new LinkedHashSet<>();
	private LocalIntrospectionConfig localIntrospectionConfig;
	private RemoteIntrospectionConfig remoteIntrospectionConfig;
	private TokenGeneratorConfig tokenGeneratorConfig;
	private AuthServerType authServerType;

	public Set<Scope> getScopes() {
		return scopes;
	}

	public void setScopes(Set<Scope> scopes) {
		this.scopes = scopes;
	}

	public LocalIntrospectionConfig getLocalIntrospectionConfig() {
		return localIntrospectionConfig;
	}

	public void setLocalIntrospectionConfig(LocalIntrospectionConfig localIntrospectionConfig) {
		this.localIntrospectionConfig = localIntrospectionConfig;
	}

	public RemoteIntrospectionConfig getRemoteIntrospectionConfig() {
		return remoteIntrospectionConfig;
	}

	public void setRemoteIntrospectionConfig(RemoteIntrospectionConfig remoteIntrospectionConfig) {
		this.remoteIntrospectionConfig = remoteIntrospectionConfig;
	}

	public TokenGeneratorConfig getTokenGeneratorConfig() {
		return tokenGeneratorConfig;
	}

	public void setTokenGeneratorConfig(TokenGeneratorConfig tokenGeneratorConfig) {
		this.tokenGeneratorConfig = tokenGeneratorConfig;
	}

	public AuthServerType getAuthServerType() {
		return authServerType;
	}

	public void setAuthServerType(AuthServerType authServerType) {
		this.authServerType = authServerType;
	}

	public AuthServerAlias() {
		setType(AliasType.authServerAlias);
	}

	/**
	 * Whether the server is this gateway's own or an external one.
	 */
	public enum AuthServerType {
		LOCAL, EXTERNAL
	}

	/**
	 * How tokens are checked locally: the issuer they must carry.
	 */
	public static class LocalIntrospectionConfig {

		private String issuer;

		public String getIssuer() {
			return issuer;
		}

		public void setIssuer(String issuer) {
			this.issuer = issuer;
		}
	}

	/**
	 * How tokens are checked by the server: its introspection endpoint and the client that calls it.
	 */
	public static class RemoteIntrospectionConfig {

		private String introspectionEndpoint;
		private String clientId;
		private GatewaySecret clientSecret;

		public String getIntrospectionEndpoint() {
			return introspectionEndpoint;
		}

		public void setIntrospectionEndpoint(String introspectionEndpoint) {
			this.introspectionEndpoint = introspectionEndpoint;
		}

		public String getClientId() {
			return clientId;
		}

		public void setClientId(String clientId) {
			this.clientId = clientId;
		}

		public GatewaySecret getClientSecret() {
			return clientSecret;
		}

		public void setClientSecret(GatewaySecret clientSecret) {
			this.clientSecret = clientSecret;
		}
	}

	/**
	 * How the server generates tokens: the audience it puts in them.
	 */
	public static class TokenGeneratorConfig {

		private String audience;

		public String getAudience() {
			return audience;
		}

		public void setAudience(String audience) {
			this.audience = audience;
		}
	}

	/**
	 * A scope the server grants.
	 */
	public static class Scope {

		private String name;
		private String description;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getDescription() {
			return description;
		}

		public void setDescription(String description) {
			this.description = description;
		}

		/**
		 * Builds a scope.
		 */
		public static class Builder {

			private final Scope scope = new Scope();

			public Builder withName(String name) {
				scope.setName(name);
				return this;
			}

			public Builder withDescription(String description) {
				scope.setDescription(description);
				return this;
			}

			public Scope build() {
				return scope;
			}
		}
	}

	/**
	 * Builds an alias, starting from a copy of another one; its scope set is copied, the configurations
	 * are shared.
	 */
	public static class Builder {

		private final AuthServerAlias alias = new AuthServerAlias();

		public Builder() {
		}

		public Builder(AuthServerAlias from) {
			alias.setId(from.getId());
			alias.setName(from.getName());
			alias.setDescription(from.getDescription());
			alias.setStage(from.getStage());
			alias.setScopes(from.getScopes() == null ? new LinkedHashSet<>() : new LinkedHashSet<>(from.getScopes()));
			alias.setLocalIntrospectionConfig(from.getLocalIntrospectionConfig());
			alias.setRemoteIntrospectionConfig(from.getRemoteIntrospectionConfig());
			alias.setTokenGeneratorConfig(from.getTokenGeneratorConfig());
			alias.setAuthServerType(from.getAuthServerType());
		}

		public AuthServerAlias build() {
			return alias;
		}
	}
}
