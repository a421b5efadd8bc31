/*
 * Holds one configured audience URI and its match mode, and decides whether a URI taken from a
 * request matches it; both strings are trimmed before comparing.
 */
package com.zallador.pg.security.saml;

import com.zallador.pg.mediators.AudienceUriMatchCriteria;

public class AudienceURI {
	
	AudienceUriMatchCriteria matchCriteria = AudienceUriMatchCriteria.EXACT;
	String uri = "";

	public String getUri() {
		return uri;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public AudienceUriMatchCriteria getMatchCriteria() {
		return matchCriteria;
	}

	public void setMatchCriteria(AudienceUriMatchCriteria matchCriteria) {
		this.matchCriteria = matchCriteria;
	}
	
	public boolean match(String uriFromRequest){
		boolean matched = false;
		// EXACT, and any other mode, needs equal trimmed strings; SUBLEVEL accepts a request URI
		// that starts with the configured one, so "/api" matches "/api/v1" but not "/ap".
		switch(matchCriteria){
		case EXACT:
			matched = true ? uri.trim().equals(uriFromRequest.trim()) : false;
			break;
		case SUBLEVEL:
			matched = true ? uriFromRequest.trim().startsWith(uri.trim()) : false;
			break;
		default:
			matched = true ? uri.trim().equals(uriFromRequest.trim()) : false;
			break;
		}
		return matched;
	}
	

}
