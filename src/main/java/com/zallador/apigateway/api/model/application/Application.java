/*
 * Models one consumer application as a bean of getters and setters. Two methods hold logic:
 * getEntityId, which gives applicationID as the GatewayEntity id, and getIdentifier, which scans
 * the identifiers list for a type. The nested AccessTokens holder wraps the application's API
 * access key. Lists and sets are stored and returned as passed, without copies, so changes through
 * a getter's result change the application.
 */
package com.zallador.apigateway.api.model.application;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import java.util.List;
import java.util.Set;

/**
 * An application (consumer) of APIs: who it is, how it is identified, its access tokens and the
 * strategies it authenticates with.
 */
public class Application implements GatewayEntity {

	private String applicationID;
	private String name;
	private String description;
	private String version;
	private String partnerId;
	private String packageId;
	private String packageName;
	private String planId;
	private String planName;
	/**
	 * A Boolean rather than boolean, so it is null when never set; unboxing it without a null
	 * check throws NullPointerException.
	 */
	private Boolean isSuspended;
	private List<String> jsOrigins;
	/**
	 * Being a Set, it holds each strategy id at most once.
	 */
	private Set<String> authStrategyIds;
	private List<ApplicationIdentifier> identifiers;
	private AccessTokens accessTokens;

	public String getApplicationID() {
		return applicationID;
	}

	public void setApplicationID(String applicationID) {
		this.applicationID = applicationID;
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

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getPartnerId() {
		return partnerId;
	}

	public void setPartnerId(String partnerId) {
		this.partnerId = partnerId;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPlanId() {
		return planId;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}

	public String getPlanName() {
		return planName;
	}

	public void setPlanName(String planName) {
		this.planName = planName;
	}

	public Boolean getIsSuspended() {
		return isSuspended;
	}

	public void setIsSuspended(Boolean isSuspended) {
		this.isSuspended = isSuspended;
	}

	public List<String> getJsOrigins() {
		return jsOrigins;
	}

	public void setJsOrigins(List<String> jsOrigins) {
		this.jsOrigins = jsOrigins;
	}

	public Set<String> getAuthStrategyIds() {
		return authStrategyIds;
	}

	public void setAuthStrategyIds(Set<String> authStrategyIds) {
		this.authStrategyIds = authStrategyIds;
	}

	public List<ApplicationIdentifier> getIdentifiers() {
		return identifiers;
	}

	public void setIdentifiers(List<ApplicationIdentifier> identifiers) {
		this.identifiers = identifiers;
	}

	public AccessTokens getAccessTokens() {
		return accessTokens;
	}

	public void setAccessTokens(AccessTokens accessTokens) {
		this.accessTokens = accessTokens;
	}

	/**
	 * JsonIgnore keeps entityId out of the JSON, so the id is written once, under applicationID;
	 * both read the same field and so always agree.
	 */
	@JsonIgnore
	@Override
	public String getEntityId() {
		return applicationID;
	}

	/**
	 * Returns the first identifier of the type, or null when the application has none.
	 */
	public ApplicationIdentifier getIdentifier(IdentifierType type) {
		// The scan keeps list order, so with identifiers [apiKey A, apiKey B] asking for apiKey
		// gives A. A null list and a list without the type both end at the final return null. The
		// == test suits enum constants, and a null type matches the first identifier whose type is
		// null.
		if (identifiers != null) {
			for (ApplicationIdentifier identifier : identifiers) {
				if (identifier.getType() == type) {
					return identifier;
				}
			}
		}
		return null;
	}

	/**
	 * The access tokens of an application.
	 */
	public static class AccessTokens {

		/**
		 * Null when the application has no API key.
		 */
		private APIAccessKey apiAccessKey;

		public APIAccessKey getApiAccessKey() {
			return apiAccessKey;
		}

		public void setApiAccessKey(APIAccessKey apiAccessKey) {
			this.apiAccessKey = apiAccessKey;
		}
	}
}
