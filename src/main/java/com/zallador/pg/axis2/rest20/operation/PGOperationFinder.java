/*
 * Resolves a request path such as "/orders/42" against a trie of Node objects, one segment per
 * level. At each level it takes the first child whose value equals the segment or whose type is
 * PARAMETER. A walk counts only if it stops on a leaf. A failed walk reports an empty location
 * with the unconsumed segments, and findOperation then falls back to the root when the root itself
 * is a leaf.
 */
package com.zallador.pg.axis2.rest20.operation;

import com.zallador.pg.dispatch.Node;
import com.zallador.pg.dispatch.NodeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class PGOperationFinder {

	public OperationFinderResult findOperation(String httpLocation, Node rootNode) {
		httpLocation = removeLeadingSlash(httpLocation);
		// An empty location still splits into one empty segment, so a non-leaf root is walked with
		// [""], which only a PARAMETER child or an empty-valued child can match.
		String[] currentParts = httpLocation.split("/");
		ArrayList<String> httpLocationParts = new ArrayList<String>(Arrays.asList(currentParts));
		// A bare "/" (or any run of slashes) on a trie whose root is a leaf is answered directly
		// as a root match with nothing left unmatched.
		if(httpLocation.isEmpty() && rootNode.isALeaf()){
			OperationFinderResult result = new OperationFinderResult("/", new ArrayList<String>());
			result.setRootNodeMatch(true);
			return result;
		}
		// The walk starts with "/" as the matched prefix, so every successful location begins with
		// a slash.
		OperationFinderResult result = parseTrie(httpLocationParts, rootNode, "/");
		// nothing below the root matched, so fall back to the root node if it is a leaf
		if (result.getMatchedHTTPLocation().isEmpty() && rootNode.isALeaf()) {
			result.httpLocation = "/";
			result.setRootNodeMatch(true);
		}
		return result;
	}

	/**
	 * Consumes httpLocations from the front as it descends, so the caller's list is changed. For
	 * example, with the trie orders/{id} (leaf) and the path ["orders","42","items"], "orders" and
	 * then "42" (via {id}) match. "items" then finds no child, and since {id} is a leaf the result
	 * is "/orders/{id}/" with ["items"] unmatched.
	 */
	private OperationFinderResult
			parseTrie(ArrayList<String> httpLocations, Node parentNode, String httpLocationMatched) {
		Collection<Node> nextNodes = parentNode.getNextNodes();
		String currentPathElement = httpLocations.get(0);
		Node matchingNode = getMatchingNode(nextNodes, currentPathElement);
		if (matchingNode == null) {
			if(parentNode.isALeaf()){
				return new OperationFinderResult(httpLocationMatched, httpLocations);
			}
			return new OperationFinderResult("", httpLocations);
		}
		httpLocationMatched += matchingNode.getValue() + "/";
		// The copy keeps the last segment, so that when the path ends on a non-leaf node, the
		// failed result still reports that segment as unmatched after the removal below.
		List<String> tempList = new ArrayList<String>(httpLocations);
		httpLocations.remove(0);
		if (httpLocations.isEmpty()) {
			if(matchingNode.isALeaf()){
				return new OperationFinderResult(httpLocationMatched, httpLocations);
			}
			return new OperationFinderResult("", tempList);
		} else
			return parseTrie(httpLocations, matchingNode, httpLocationMatched);
	}

	/**
	 * Returns the first qualifying child in the collection's iteration order. A PARAMETER child
	 * accepts any segment, including an empty one, so if it comes before a CONSTANT child with the
	 * exact value, it wins.
	 */
	private Node getMatchingNode(Collection<Node> nextNodes, String currentElement) {
		Node matchingNode = null;
		Node node;
		for (Iterator<Node> iterator = nextNodes.iterator(); iterator.hasNext();) {
			node = iterator.next();
			if (node.getValue().equals(currentElement) || NodeType.PARAMETER.equals(node.getType())) {
				matchingNode = node;
				break;
			}
		}
		return matchingNode;
	}
	
	/**
	 * Strips every leading slash by recursion, so "//a/b" becomes "a/b". A null location is
	 * returned as null.
	 */
	private String removeLeadingSlash(String httpLocation) {
		if (httpLocation != null) {
			if (httpLocation.startsWith("/")) {
				httpLocation = httpLocation.substring(1);
				httpLocation = removeLeadingSlash(httpLocation);
			}
		}
		return httpLocation;
	}
}
