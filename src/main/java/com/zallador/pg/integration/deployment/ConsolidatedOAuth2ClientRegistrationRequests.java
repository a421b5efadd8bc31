/*
 * Mutable holder that gathers OAuth2 client registration inputs for the deployment service. The
 * constructor installs an empty ArrayList, and each add appends to whatever collection is held at
 * that moment.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientRegistrationInput;

import java.util.ArrayList;
import java.util.Collection;

/**
 * ZallaDor.PG
 * Bean to create a consolidated set of OAuth2ClientRegistrationInput for use
 * with the deployment service.
 * 
 * 
 */
public class ConsolidatedOAuth2ClientRegistrationRequests {

	private Collection<OAuth2ClientRegistrationInput> oauth2ClientRegRequests = null;

	public ConsolidatedOAuth2ClientRegistrationRequests() {
		setOauth2ClientRegRequests(new ArrayList<OAuth2ClientRegistrationInput>());
	}

	public Collection<OAuth2ClientRegistrationInput> getOauth2ClientRegRequests() {
		return oauth2ClientRegRequests;
	}

	/**
	 * Keeps the given collection itself rather than a copy, so later adds write into the caller's
	 * collection; passing null leaves no list for later adds.
	 */
	public void setOauth2ClientRegRequests(Collection<OAuth2ClientRegistrationInput> oauth2ClientRegRequests) {
		this.oauth2ClientRegRequests = oauth2ClientRegRequests;
	}

	public void addOAuth2ClientRegRequest(OAuth2ClientRegistrationInput inRequest) {
		// Null inputs are dropped instead of being added.
		if (inRequest != null) {
			this.oauth2ClientRegRequests.add(inRequest);
		}
	}

}

/**
 * End of ConsolidatedOAuth2ClientRegistrationRequests.java
 */
