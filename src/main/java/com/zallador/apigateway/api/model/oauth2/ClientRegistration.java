/*
 * Describes one OAuth2 client of the local authorization server: identity, secret, token limits,
 * redirect URIs, scopes, allowed grant types, PKCE setting and approval page fields. As a gateway
 * entity its id is the client id. As a maskable entity it writes its secret through writeSecret,
 * first giving the secret a default mask built from the client id when none is set. Jackson skips
 * the mask and entity id getters.
 */
package com.zallador.apigateway.api.model.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.api.model.MaskableEntity;
import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;

/**
 * An OAuth2 client registered with the local authorization server. Its secret is kept in the secrets
 * store under the handle of its mask.
 */
public class ClientRegistration implements GatewayEntity, MaskableEntity {

	private String clientId;
	private String name;
	private String version;
	private String type;
	/**
	 * May be null, in which case writeSecret writes nothing.
	 */
	private PassmanSecret clientSecret;
	private boolean enabled;
	private String notes;
	/**
	 * tokenLifetime and tokenRefreshLimit are longs that start at 0; no unit or range is checked
	 * here.
	 */
	private long tokenLifetime;
	private long tokenRefreshLimit;
	/**
	 * Both arrays are stored by reference, so changing an element of the caller's array changes
	 * this registration too; either may be null.
	 */
	private String[] redirectUris;
	private String[] clScopes;
	/**
	 * The four grant flags start as false, so each stays off until its setter is called.
	 */
	private boolean authCodeAllowed;
	private boolean implicitAllowed;
	private boolean clientCredentialsAllowed;
	private boolean resourceOwnerAllowed;
	/**
	 * Uses the PKCE type declared on DynamicClientRegistrationConfig and is null until set.
	 */
	private DynamicClientRegistrationConfig.PKCEType pkceType;
	private String approvalpgTitle;
	private String approvalpgHeading;
	private String approvalpgLogoFilename;
	private String approvalpgFooter;
	private String approvalpgFilename;

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public PassmanSecret getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(PassmanSecret clientSecret) {
		this.clientSecret = clientSecret;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public long getTokenLifetime() {
		return tokenLifetime;
	}

	public void setTokenLifetime(long tokenLifetime) {
		this.tokenLifetime = tokenLifetime;
	}

	public long getTokenRefreshLimit() {
		return tokenRefreshLimit;
	}

	public void setTokenRefreshLimit(long tokenRefreshLimit) {
		this.tokenRefreshLimit = tokenRefreshLimit;
	}

	public String[] getRedirectUris() {
		return redirectUris;
	}

	public void setRedirectUris(String[] redirectUris) {
		this.redirectUris = redirectUris;
	}

	public String[] getClScopes() {
		return clScopes;
	}

	public void setClScopes(String[] clScopes) {
		this.clScopes = clScopes;
	}

	public boolean isAuthCodeAllowed() {
		return authCodeAllowed;
	}

	public void setAuthCodeAllowed(boolean authCodeAllowed) {
		this.authCodeAllowed = authCodeAllowed;
	}

	public boolean isImplicitAllowed() {
		return implicitAllowed;
	}

	public void setImplicitAllowed(boolean implicitAllowed) {
		this.implicitAllowed = implicitAllowed;
	}

	public boolean isClientCredentialsAllowed() {
		return clientCredentialsAllowed;
	}

	public void setClientCredentialsAllowed(boolean clientCredentialsAllowed) {
		this.clientCredentialsAllowed = clientCredentialsAllowed;
	}

	public boolean isResourceOwnerAllowed() {
		return resourceOwnerAllowed;
	}

	public void setResourceOwnerAllowed(boolean resourceOwnerAllowed) {
		this.resourceOwnerAllowed = resourceOwnerAllowed;
	}

	public DynamicClientRegistrationConfig.PKCEType getPkceType() {
		return pkceType;
	}

	public void setPkceType(DynamicClientRegistrationConfig.PKCEType pkceType) {
		this.pkceType = pkceType;
	}

	public String getApprovalpgTitle() {
		return approvalpgTitle;
	}

	public void setApprovalpgTitle(String approvalpgTitle) {
		this.approvalpgTitle = approvalpgTitle;
	}

	public String getApprovalpgHeading() {
		return approvalpgHeading;
	}

	public void setApprovalpgHeading(String approvalpgHeading) {
		this.approvalpgHeading = approvalpgHeading;
	}

	public String getApprovalpgLogoFilename() {
		return approvalpgLogoFilename;
	}

	public void setApprovalpgLogoFilename(String approvalpgLogoFilename) {
		this.approvalpgLogoFilename = approvalpgLogoFilename;
	}

	public String getApprovalpgFooter() {
		return approvalpgFooter;
	}

	public void setApprovalpgFooter(String approvalpgFooter) {
		this.approvalpgFooter = approvalpgFooter;
	}

	public String getApprovalpgFilename() {
		return approvalpgFilename;
	}

	public void setApprovalpgFilename(String approvalpgFilename) {
		this.approvalpgFilename = approvalpgFilename;
	}

	/**
	 * The client id serves as the entity id; JsonIgnore keeps it out of the written JSON.
	 */
	@JsonIgnore
	@Override
	public String getEntityId() {
		return clientId;
	}

	/**
	 * The mask of the client secret: the secret is kept under "oauth2-client-" and the client id.
	 */
	@JsonIgnore
	public MaskableEntity.Maskable getClientSecretMask() {
		// Each call returns a new lambda. The lambda reads clientId when the handle is asked for,
		// not when the mask is made: for client id abc the handle is oauth2-client-abc, and it
		// follows any later change to clientId.
		return () -> new MaskableEntity.Maskable.MaskHandle("oauth2-client-" + clientId);
	}

	@Override
	public void writeSecret(SecretsStore.Writer writer) {
		// With no secret there is nothing to store, so the writer is left unused.
		if (clientSecret != null) {
			// An existing mask on the secret is kept, and only a missing one gets the default, so
			// the secret goes under oauth2-client- plus the client id unless another mask was set
			// first.
			if (clientSecret.getMaskable() == null) {
				clientSecret.setMaskable(getClientSecretMask());
			}
			// Runs after the mask step, so the secret always carries a mask when it writes itself.
			clientSecret.writeSecret(writer);
		}
	}
}
