package com.zallador.pg.dispatch;

import java.util.List;

/**
 * This class will hold the services finder result
 *
 */
public class OperationFinderResult {
	
	/**
	 * The fields are public; PGOperationFinder overwrites httpLocation directly for a root match.
	 */
	public String httpLocation;
	public List<String> remainingUnmatched;
    
    /**
     * This constructor will take the http location and remaining unmatched list
     *
     * @param httpLocation
     * @param unmatched
     */
	public OperationFinderResult(final String httpLocation,final List<String> unmatched){
		this.httpLocation = httpLocation;
		this.remainingUnmatched = unmatched;
	}
	
	/**
	 * This method will return the loction for operation found without the resource name
	 * @return String Matched http location
	 */
	public String getMatchedHTTPLocation() {
		// Locations built by the finder end with "/", and this drops that trailing slash:
		// "/orders/{id}/" gives "/orders/{id}". "/" gives "", which findOperation reads as no
		// segment matched.
		if(!"/".equals(httpLocation)) {
			final int lastIndexOf = httpLocation.lastIndexOf('/');
			if (lastIndexOf != -1) {
				return this.httpLocation.substring(0, lastIndexOf);
			}
			return httpLocation;
		}else {
			return "";
		}
	}
    
    /*
     * boolean flag to show if the root node is matched when path is "/"
     */
    private boolean isRootNodeMatch;
    /**
     * This method will give whether the root node is matched or not
     *
     * @return
     */
    public boolean isRootNodeMatch(){
    	return this.isRootNodeMatch;
    }
    
    /**
     * This method will set whether the root node is matched or not
     *
     * @param isRootNodeMatch
     */
    public void setRootNodeMatch(final boolean isRootNodeMatch){
    	this.isRootNodeMatch = isRootNodeMatch;
    }
}
