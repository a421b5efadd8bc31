package com.zallador.pg.mediators;

import java.util.ArrayList;

/**
 * The audience URIs defined for a virtual service. A virtual service can
 * have multiple audience URIs defined for authorization.
 */
public class AudienceURIConditions {

	/**
	 * The list of all audience URIs defined in the virtual service.
	 */
	private ArrayList<String> audienceURIs = new ArrayList<String>();
	/**
	 * Whether the audience URI conditions are satisfied.
	 */
	private boolean isSatisfied = false;

	/**
	 * Adds a audience URI into the list of audience URIs.
	 * 
	 * @param uri
	 *            The specified audience URI.
	 */
	public void addAudienceUri(String uri) {
		// Duplicates and nulls are kept as given.
		audienceURIs.add(uri);
	}

	/**
	 * 
	 * @return the audience URIs.
	 */
	public ArrayList<String> getAudienceuris() {
		// This returns the live list, so changes made by the caller change this object.
		return audienceURIs;
	}
	
	 /**
     * Sets whether the audience URI conditions are satisfied.
     *
     * @param isSatisfied
     */
    public void setSatisfied(boolean isSatisfied) {
        // The flag is set from outside and is independent of the list contents.
        this.isSatisfied = isSatisfied;
    }

    public boolean isSatisfied() {
        return isSatisfied;
    }

}
