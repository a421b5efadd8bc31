/*
 * Holds one OAuth2 scope as the gateway keeps it: a name, a description, a list of value strings,
 * and a nested ApiScope. The nested ApiScope carries its own name and description plus the name of
 * the OAuth2 scope it refers back to. The scope's name also serves as its entity id.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zallador.apigateway.api.model.GatewayEntity;
import java.util.List;

/**
 * An OAuth2 scope of the gateway: the URIs it grants access to, and the API scope it stands for.
 */
public class OAuth2Scope implements GatewayEntity {

	private String name;
	private String description;
	private List<String> values;
	private ApiScope apiScope;

	public OAuth2Scope() {
	}

	public OAuth2Scope(String name, String description, List<String> values, ApiScope apiScope) {
		this.name = name;
		this.description = description;
		// The list reference is stored as passed, not copied, so later changes the caller makes to
		// that list show through this scope.
		this.values = values;
		this.apiScope = apiScope;
	}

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

	public List<String> getValues() {
		return values;
	}

	public void setValues(List<String> values) {
		this.values = values;
	}

	public ApiScope getApiScope() {
		return apiScope;
	}

	public void setApiScope(ApiScope apiScope) {
		this.apiScope = apiScope;
	}

	@JsonIgnore
	@Override
	public String getEntityId() {
		return name;
	}

	/**
	 * The API scope an OAuth2 scope stands for.
	 */
	public static class ApiScope {

		private String name;
		private String description;
		private String oAuth2ScopeName;

		/**
		 * ApiScope has no setters, so code here can only fill its three fields through the
		 * three-argument constructor.
		 */
		public ApiScope() {
		}

		public ApiScope(String name, String description, String oAuth2ScopeName) {
			this.name = name;
			this.description = description;
			this.oAuth2ScopeName = oAuth2ScopeName;
		}

		public String getName() {
			return name;
		}

		public String getDescription() {
			return description;
		}

		public String getoAuth2ScopeName() {
			return oAuth2ScopeName;
		}
	}
}
