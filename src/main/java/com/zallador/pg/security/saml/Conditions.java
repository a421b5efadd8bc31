/*
 * Collects audience URI strings and a satisfied flag that starts false; the getter returns the
 * list itself, so callers adding to it change this object.
 */
package com.zallador.pg.security.saml;

import java.util.ArrayList;

public class Conditions {

	ArrayList<String> audienceURIs = new ArrayList<String>();
	Boolean isSatisfied = false;

	/**
	 * @param uri the audience URI to add
	 */
	public void addAudienceUri(String uri) {
		audienceURIs.add(uri);
	}

	/**
	 * @return the audienceURIs
	 */
	public ArrayList<String> getAudienceuris() {
		return audienceURIs;
	}
	
	public void setSatisfied(boolean isSatisfied) {
		this.isSatisfied = isSatisfied;
	}
	
	public boolean isSatisfied(){
		return isSatisfied;
	}
	
}
