/*
 * Mutable holder that gathers OAuth2 client registration outputs for the deployment service. It
 * starts with an empty ArrayList; single adds skip null, the setter replaces the contents with a
 * fresh copy, and the clear method empties the current list in place.
 */
package com.zallador.pg.integration.deployment;

import com.zallador.pg.integration.deployment.model.oauth2.OAuth2ClientRegistrationOutput;

import java.util.ArrayList;
import java.util.Collection;

/**
 * ZallaDor.PG
 * Bean to create a consolidated set of OAuth2ClientRegistrationOutput for use
 * with the deployment service.
 * 
 * 
 */
public class ConsolidatedOAuth2ClientRegistrationResponses {

	private Collection<OAuth2ClientRegistrationOutput> oauth2ClientRegResponses = null;
	
	public ConsolidatedOAuth2ClientRegistrationResponses() {
		oauth2ClientRegResponses = new ArrayList<OAuth2ClientRegistrationOutput>();
	}
	
	/**
	 * Returns the live internal list, so changes a caller makes to it show up in this bean.
	 */
	public Collection<OAuth2ClientRegistrationOutput> getOAuth2ClientRegistrationResponses() {
		return oauth2ClientRegResponses;
	}
	
	public void addOAuth2ClientRegistrationResponses(OAuth2ClientRegistrationOutput inResponse) {
		if (inResponse != null) {
			this.oauth2ClientRegResponses.add(inResponse);
		}
	}

	public void setOAuth2ClientRegistrationResponses(Collection<OAuth2ClientRegistrationOutput> inResponses) {
		// A new list is built and the entries copied in, so later changes to the caller's
		// collection do not reach this bean; null or empty input leaves it empty.
		this.oauth2ClientRegResponses = new ArrayList<OAuth2ClientRegistrationOutput>();
		if (inResponses != null && inResponses.size() > 0) {
			this.oauth2ClientRegResponses.addAll(inResponses);
		}
	}
	
	public void emptyOAuth2ClientRegistrationResponsesList() {
		// Clears in place, so a collection obtained earlier from the getter is emptied as well.
		this.oauth2ClientRegResponses.clear();
	}
}

/**
 * End of ConsolidatedOAuth2ClientRegistrationResponses.java
 */
