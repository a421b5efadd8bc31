/*
 * Models a gateway scope as a stored gateway entity whose entity id is its id. Its two lists start
 * empty. The Builder, fresh or copying another scope, installs new ArrayList copies and turns a
 * null collection into an empty list, so a built scope does not share its lists with the source or
 * the caller. AuthServerScope pairs an auth server alias with a scope name and has its own small
 * builder.
 */
package com.zallador.apigateway.api.model.solution;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zallador.apigateway.api.model.GatewayEntity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A gateway scope: a named group of API scopes, the auth server scopes a token must carry to be
 * granted it, and the audience it is issued for.
 */
public class GatewayScope implements GatewayEntity {

	private String id;
	private String scopeName;
	private String scopeDescription;
	private String audience;
	/**
	 * The lists start empty so the getters of a new scope return non-null; setApiScopes and
	 * setRequiredAuthScopes store whatever they get, null included.
	 */
	private List<String> apiScopes = new ArrayList<>();
	private List<AuthServerScope> requiredAuthScopes = new ArrayList<>();

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getScopeName() {
		return scopeName;
	}

	public void setScopeName(String scopeName) {
		this.scopeName = scopeName;
	}

	public String getScopeDescription() {
		return scopeDescription;
	}

	public void setScopeDescription(String scopeDescription) {
		this.scopeDescription = scopeDescription;
	}

	public String getAudience() {
		return audience;
	}

	public void setAudience(String audience) {
		this.audience = audience;
	}

	public List<String> getApiScopes() {
		return apiScopes;
	}

	public void setApiScopes(List<String> apiScopes) {
		this.apiScopes = apiScopes;
	}

	public List<AuthServerScope> getRequiredAuthScopes() {
		return requiredAuthScopes;
	}

	public void setRequiredAuthScopes(List<AuthServerScope> requiredAuthScopes) {
		this.requiredAuthScopes = requiredAuthScopes;
	}

	@JsonIgnore
	@Override
	public String getEntityId() {
		return id;
	}

	@Override
	public String toString() {
		// Leaves out the description, audience and required auth scopes; e.g. id s1, name read and
		// API scopes a and b give GatewayScope[id=s1, scopeName=read, apiScopes=[a, b]].
		return "GatewayScope[id=" + id + ", scopeName=" + scopeName + ", apiScopes=" + apiScopes + "]";
	}

	/**
	 * A scope of an auth server, named by the alias id of that server.
	 */
	public static class AuthServerScope {

		private String authServerAlias;
		private String scopeName;

		public String getAuthServerAlias() {
			return authServerAlias;
		}

		public void setAuthServerAlias(String authServerAlias) {
			this.authServerAlias = authServerAlias;
		}

		public String getScopeName() {
			return scopeName;
		}

		public void setScopeName(String scopeName) {
			this.scopeName = scopeName;
		}

		public static class Builder {

			/**
			 * build returns this same instance, so with calls made after build still change it.
			 */
			private final AuthServerScope scope = new AuthServerScope();

			public Builder withAuthServerAlias(String authServerAlias) {
				scope.setAuthServerAlias(authServerAlias);
				return this;
			}

			public Builder withScopeName(String scopeName) {
				scope.setScopeName(scopeName);
				return this;
			}

			public AuthServerScope build() {
				return scope;
			}
		}
	}

	/**
	 * Builds a gateway scope, starting from a copy of another one; its lists are copied.
	 */
	public static class Builder {

		private final GatewayScope gatewayScope = new GatewayScope();

		public Builder() {
		}

		/**
		 * Copies through the with methods so that both lists are new. The AuthServerScope elements
		 * themselves stay shared with the source, so changing one element's alias shows in both
		 * scopes. A null source throws NullPointerException.
		 */
		public Builder(GatewayScope from) {
			gatewayScope.setId(from.getId());
			gatewayScope.setScopeName(from.getScopeName());
			gatewayScope.setScopeDescription(from.getScopeDescription());
			gatewayScope.setAudience(from.getAudience());
			withApiScopes(from.getApiScopes());
			withRequiredAuthScopes(from.getRequiredAuthScopes());
		}

		public Builder withScopeName(String scopeName) {
			gatewayScope.setScopeName(scopeName);
			return this;
		}

		public Builder withScopeDescription(String scopeDescription) {
			gatewayScope.setScopeDescription(scopeDescription);
			return this;
		}

		public Builder withApiScopes(Collection<String> apiScopes) {
			// Null becomes an empty list; otherwise the elements are copied in order into a new
			// list, so later changes to the caller's collection do not reach the scope.
			gatewayScope.setApiScopes(apiScopes == null ? new ArrayList<String>() : new ArrayList<>(apiScopes));
			return this;
		}

		public Builder withRequiredAuthScopes(Collection<AuthServerScope> requiredAuthScopes) {
			gatewayScope.setRequiredAuthScopes(requiredAuthScopes == null ? new ArrayList<AuthServerScope>()
					: new ArrayList<>(requiredAuthScopes));
			return this;
		}

		public GatewayScope build() {
			return gatewayScope;
		}
	}
}
