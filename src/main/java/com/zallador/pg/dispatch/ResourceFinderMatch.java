/*
 * Result of RestResourceFinder.findResource: the matched path, unmatched segments, the matched
 * resource, a root-match flag and the values captured for path parameters. httpLocation gets a
 * trailing slash per matched segment, and an empty string means no full match.
 */
package com.zallador.pg.dispatch;

import com.zallador.apigateway.api.model.rest.Path;

import java.util.List;
import java.util.Map;

public class ResourceFinderMatch {
	public String httpLocation;

	public List<String> remainingUnmatched;

	private boolean isRootNodeMatch;
	private Path matchedResource;
	
	Map<String, String> pathParametersMap;

	public ResourceFinderMatch(String mapped, List<String> unmatched, Path matchedResource, Map<String, String> pathParametersMap) {
		this.httpLocation = mapped;
		this.remainingUnmatched = unmatched;
		this.matchedResource = matchedResource;
		this.pathParametersMap = pathParametersMap;
	}

	/**
	 * Strips the final slash: "/a/b/" gives "/a/b", "/" gives "", and "" stays "", which
	 * findResource treats as no match.
	 */
	public String getMatchedHTTPLocation() {

		if (!"/".equals(httpLocation)) { // removes the trailing "/" at the end of the match

			int lastIndexOf = httpLocation.lastIndexOf('/');
			if (lastIndexOf != -1) {
				return httpLocation.substring(0, lastIndexOf);
			} else {
				return httpLocation;
			}
		} else {
			return "";
		}
	}

	public boolean isRootNodeMatch() {
		return isRootNodeMatch;
	}

	public void setRootNodeMatch(boolean isRootNodeMatch) {
		this.isRootNodeMatch = isRootNodeMatch;
	}

	public Path getMatchedResource() {
		return matchedResource;
	}
	
	/**
	 * Writes into the map passed to the constructor, which findResource shares while walking the
	 * trie.
	 */
	public void addToPathParam(String name, String value){
		this.pathParametersMap.put(name, value);
	}

	public Map<String, String> getPathParameters() {
		return pathParametersMap;
	}

}
