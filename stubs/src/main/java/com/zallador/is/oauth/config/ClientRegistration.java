/*
 * Stand-in for the host OAuth store's client registration record. It is built from, and written
 * back to, a pipeline map with the keys client_id, client_secret, name, version, type, enabled,
 * token_lifetime, token_refresh_limit, redirect_uris, scopes, notes and the approval page keys.
 */
package com.zallador.is.oauth.config;

import com.zallador.util.IDataMap;

public class ClientRegistration {

	private String clientId;
	private String clientSecret;
	private String name;
	private String version;
	private String type;
	private boolean enabled = true;
	private long tokenLifetime = -1;
	private long tokenRefreshLimit = -1;
	private String[] redirectURIs;
	private String[] scopes;
	private String notes;
	private String approvalPageTitle;
	private String approvalPageHeading;
	private String approvalPageLogoFilename;
	private String approvalPageFooter;
	private String approvalPageFilename;
	private String requirePKCE;
	private AllowedGrants allowedGrants = new AllowedGrants(true, true, true, true);
	private boolean update;

	public ClientRegistration() {
	}

	/**
	 * Reads the registration from a pipeline map. Numbers may be given as numbers or text. A client id or
	 * secret not given is generated, as the authorization server does for a new client.
	 */
	public ClientRegistration(IDataMap pipe) {
		clientId = pipe.getAsNonEmptyString("client_id");
		clientSecret = pipe.getAsNonEmptyString("client_secret");
		if (clientId == null) {
			clientId = java.util.UUID.randomUUID().toString().replace("-", "");
		}
		if (clientSecret == null) {
			clientSecret = java.util.UUID.randomUUID().toString().replace("-", "");
		}
		name = pipe.getAsNonEmptyString("name");
		version = pipe.getAsNonEmptyString("version");
		type = pipe.getAsNonEmptyString("type");
		String enabledValue = pipe.getAsNonEmptyString("enabled");
		enabled = enabledValue == null || Boolean.parseBoolean(enabledValue);
		tokenLifetime = toLong(pipe.get("token_lifetime"), -1);
		tokenRefreshLimit = toLong(pipe.get("token_refresh_limit"), -1);
		redirectURIs = toArray(pipe.get("redirect_uris"));
		scopes = toArray(pipe.get("scopes"));
		notes = pipe.getAsNonEmptyString("notes");
		approvalPageTitle = pipe.getAsNonEmptyString("approval_page_title");
		approvalPageHeading = pipe.getAsNonEmptyString("approval_page_heading");
		approvalPageLogoFilename = pipe.getAsNonEmptyString("approval_page_logo_filename");
		approvalPageFooter = pipe.getAsNonEmptyString("approval_page_footer");
		approvalPageFilename = pipe.getAsNonEmptyString("approval_page_filename");
		requirePKCE = pipe.getAsNonEmptyString("require_pkce");
	}

	/**
	 * Writes the registration into the map under the keys the constructor reads.
	 */
	public void getAsMap(IDataMap map) {
		map.put("client_id", clientId);
		map.put("client_secret", clientSecret);
		map.put("name", name);
		map.put("version", version);
		map.put("type", type);
		map.put("enabled", String.valueOf(enabled));
		map.put("token_lifetime", String.valueOf(tokenLifetime));
		map.put("token_refresh_limit", String.valueOf(tokenRefreshLimit));
		map.put("redirect_uris", redirectURIs);
		map.put("scopes", scopes);
		map.put("notes", notes);
		map.put("approval_page_title", approvalPageTitle);
		map.put("approval_page_heading", approvalPageHeading);
		map.put("approval_page_logo_filename", approvalPageLogoFilename);
		map.put("approval_page_footer", approvalPageFooter);
		map.put("approval_page_filename", approvalPageFilename);
		map.put("require_pkce", requirePKCE);
	}

	private static long toLong(Object value, long dflt) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		if (value == null || value.toString().trim().length() == 0) {
			return dflt;
		}
		return Long.parseLong(value.toString().trim());
	}

	private static String[] toArray(Object value) {
		if (value == null || value instanceof String[]) {
			return (String[]) value;
		}
		return value.toString().trim().split("\\s+");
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

	public boolean isEnabled() {
		return enabled;
	}

	/**
	 * @return 1 when enabled, else 0
	 */
	public int getEnabledAsInt() {
		return enabled ? 1 : 0;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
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

	public String[] getRedirectURIs() {
		return redirectURIs;
	}

	public void setRedirectURIs(String[] redirectURIs) {
		this.redirectURIs = redirectURIs;
	}

	public String[] getScopes() {
		return scopes;
	}

	public void setScopes(String[] scopes) {
		this.scopes = scopes;
	}

	public String getNotes() {
		return notes;
	}

	public void setNotes(String notes) {
		this.notes = notes;
	}

	public String getApprovalPageTitle() {
		return approvalPageTitle;
	}

	public void setApprovalPageTitle(String approvalPageTitle) {
		this.approvalPageTitle = approvalPageTitle;
	}

	public String getApprovalPageHeading() {
		return approvalPageHeading;
	}

	public void setApprovalPageHeading(String approvalPageHeading) {
		this.approvalPageHeading = approvalPageHeading;
	}

	public String getApprovalPageLogoFilename() {
		return approvalPageLogoFilename;
	}

	public void setApprovalPageLogoFilename(String approvalPageLogoFilename) {
		this.approvalPageLogoFilename = approvalPageLogoFilename;
	}

	public String getApprovalPageFooter() {
		return approvalPageFooter;
	}

	public void setApprovalPageFooter(String approvalPageFooter) {
		this.approvalPageFooter = approvalPageFooter;
	}

	public String getApprovalPageFilename() {
		return approvalPageFilename;
	}

	public void setApprovalPageFilename(String approvalPageFilename) {
		this.approvalPageFilename = approvalPageFilename;
	}

	public String getRequirePKCE() {
		return requirePKCE;
	}

	public void setRequirePKCE(String requirePKCE) {
		this.requirePKCE = requirePKCE;
	}

	public AllowedGrants getAllowedGrants() {
		return allowedGrants;
	}

	public void setAllowedGrants(AllowedGrants allowedGrants) {
		this.allowedGrants = allowedGrants;
	}

	/**
	 * Marks the record as one read back from the store (stored again as an update).
	 */
	public void setUpdate(boolean update) {
		this.update = update;
	}
}
