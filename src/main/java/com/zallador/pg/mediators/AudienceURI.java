package com.zallador.pg.mediators;

/**
 * The audience URI that we wish to examine as part of the audience URI
 * conditions in the virtual services.
 */
public class AudienceURI {

	/**
	 * The match criteria for checking the audience URI.
	 */
	private AudienceUriMatchCriteria matchCriteria = AudienceUriMatchCriteria.EXACT;
	/**
	 * The audience URI value.
	 */
	private String uri = "";

	/**
	 * A method that handles the boolean logic of matching a URI based on the specified
	 * match criteria.
	 * 
	 * @param uriFromRequest
	 *            The URI from the request message.
	 * @return {@code true} If the URI from the request message satisfies the match criteria.
	 *         Otherwise {@code false}.
	 */
	public boolean match(String uriFromRequest) {

		boolean matched = false;

		// Both sides are trimmed before comparing, so uriFromRequest must not be null.
		String uriTrim = uri.trim();
		String uriFromRequestTrim = uriFromRequest.trim();

		switch (matchCriteria) {
			// This match criteria dictates that uri from the request should
			// match the api audience Uri of the service exactly.
			case EXACT:
				matched = uriTrim.equals(uriFromRequestTrim);
				break;
			// This match criteria dictates that uri from the request should
			// partially match the api audience Uri.
			case SUBLEVEL:
				matched = uriFromRequestTrim.startsWith(uriTrim);
				break;
			// Any other criteria falls back to an exact match. A null matchCriteria throws at the
			// switch.
			default:
				matched = uriTrim.equals(uriFromRequestTrim);
				break;
		}

		return matched;
	}

	/**
	 * 
	 * @return the uri
	 */
	public String getUri() {
		return uri;
	}

	/**
	 * 
	 * @param uri
	 *            the uri to set
	 */
	public void setUri(String uri) {
		this.uri = uri;
	}

	/**
	 * 
	 * @return the match criteria
	 */
	public AudienceUriMatchCriteria getMatchCriteria() {
		return matchCriteria;
	}

	/**
	 * 
	 * @param matchCriteria
	 *            the match criteria to set
	 */
	public void setMatchCriteria(AudienceUriMatchCriteria matchCriteria) {
		this.matchCriteria = matchCriteria;
	}
	
	
}
