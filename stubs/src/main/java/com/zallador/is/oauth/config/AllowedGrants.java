/*
 * Stand-in for the host OAuth store's record of the grant types a client may use.
 */
package com.zallador.is.oauth.config;

public class AllowedGrants {

	private final boolean authCodeAllowed;
	private final boolean implicitAllowed;
	private final boolean clientCredentialsAllowed;
	private final boolean ownerCredentialsAllowed;

	public AllowedGrants(boolean authCodeAllowed, boolean implicitAllowed, boolean clientCredentialsAllowed,
			boolean ownerCredentialsAllowed) {
		this.authCodeAllowed = authCodeAllowed;
		this.implicitAllowed = implicitAllowed;
		this.clientCredentialsAllowed = clientCredentialsAllowed;
		this.ownerCredentialsAllowed = ownerCredentialsAllowed;
	}

	public boolean isAuthCodeAllowed() {
		return authCodeAllowed;
	}

	public boolean isImplicitAllowed() {
		return implicitAllowed;
	}

	public boolean isClientCredentialsAllowed() {
		return clientCredentialsAllowed;
	}

	public boolean isOwnerCredentialsAllowed() {
		return ownerCredentialsAllowed;
	}
}
