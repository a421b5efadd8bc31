/*
 * Holds the outcome of walking a request path down the operation trie: the matched location, which
 * keeps a trailing slash, the path segments left unconsumed, and whether the match fell back to
 * the root node.
 */
package com.zallador.pg.axis2.rest20.operation;

import java.util.List;

public class OperationFinderResult {

    /**
     * Captures the HTTP Location that was matched.
     */
    public String httpLocation;

    /**
     * Remaining Unmatched text
     */
    public List<String> remainingUnmatched;

    public OperationFinderResult(String httpLocation, List<String> remainingUnmatched) {
        this.httpLocation = httpLocation;
        this.remainingUnmatched = remainingUnmatched;
    }

    /**
     * Trims the trailing slash that the finder leaves on the matched location. For example,
     * "/orders/{id}/" becomes "/orders/{id}". A failed match of "" has no slash and comes back as
     * "", and a root match of "/" also gives "", so callers must use isRootNodeMatch to tell the
     * two apart.
     */
    public String getMatchedHTTPLocation() {
        if(!"/".equals(httpLocation)){
            // remove last part, as it is not consumed
            int lastSlash = httpLocation.lastIndexOf('/');
            if( lastSlash != -1){
                return httpLocation.substring(0, lastSlash);
            }
            return httpLocation;
        }
        return "";
    }

    private boolean isRootNodeMatch;

    public boolean isRootNodeMatch() {
        return isRootNodeMatch;
    }

    public void setRootNodeMatch(boolean rootNodeMatch) {
        this.isRootNodeMatch = rootNodeMatch;
    }
    
}
