package com.zallador.pg.dispatch;

import com.zallador.pg.dispatch.model.Node;
import com.zallador.pg.dispatch.model.NodeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class RestResourceFinder {

	/**
	 * Matches inputPath segment by segment against the trie. Stopping on a non-leaf node gives
	 * httpLocation "", meaning no full match. When nothing matched and the root is a leaf, the
	 * root counts as the match.
	 */
	public static ResourceFinderMatch findResource(String inputPath, Node rootNode) {

		String pathAfterRemovingLeadingSlash = removeLeadingSlash(inputPath);

		// String[] array format scenario /RestResourceStrategy/simple/ ArrayList<String> format scenario [RestResourceStrategy, simple, ""]
		String[] split = pathAfterRemovingLeadingSlash.split("/");

		ArrayList<String> list = new ArrayList<String>(Arrays.asList(split));

		/*
		 * <Key:Value> = <Node Value:Value Matched from the Resource/Path>
		 * 
		 * for example Example #1
		 *  		node value = <id3{}> node type = TemplateParam 
		 *  		value 	   = x 
		 *  		HashMap<id3,x> 
		 *  		Example #3 
		 *  		node value = * node type = StarParam 
		 *  		value 	   = "x/s/d" 
		 *  		HashMap<*,"x/s/d">
		 */
		HashMap<String, String> pathParamsValues = new HashMap<>();

		// Case hostname:port/
		if (pathAfterRemovingLeadingSlash.isEmpty() && rootNode.isALeaf()) {
			ResourceFinderMatch result = new ResourceFinderMatch("/", new ArrayList<String>(), rootNode.getResource(), pathParamsValues);
			result.setRootNodeMatch(true);
			return result;
		}

		String matchedPath = "/";
		ResourceFinderMatch result = parseTrie(list, rootNode, matchedPath, pathParamsValues);

		// This covers paths whose first segment matches no child while the root itself is a
		// resource.
		if (result.getMatchedHTTPLocation().isEmpty() && rootNode.isALeaf()) {
			result.httpLocation = "/";
			result.setRootNodeMatch(true);

		}

		return result;
	}

	private static ResourceFinderMatch parseTrie(ArrayList<String> list, Node m, String path, HashMap<String, String> pathParamsValues) {

		Collection<Node> nextNodes = m.getNextNodes();

		// The list is never empty here. split returns at least one element, and recursion happens
		// only when elements remain.
		String toBeParsed = list.get(0);

		Node matchingNode = getMatchingNode(nextNodes, toBeParsed, pathParamsValues);
		if (matchingNode == null) {

			if (m.isALeaf()) {
				return new ResourceFinderMatch(path, list, m.getResource(), pathParamsValues);
			} else {
				// The resource of the last node reached is still reported alongside the empty
				// location.
				return new ResourceFinderMatch("", list, m.getResource(), pathParamsValues);
			}
		}

		path += matchingNode.getValue() + "/";

		// Copied before removal, so the best-effort result below reports the last element as
		// unmatched as well.
		List<String> tempList = new ArrayList<String>(list);

		list.remove(0);

		// is a leaf node and list is empty or recursion
		if (list.isEmpty()) {
			if (matchingNode.isALeaf()) {
				return new ResourceFinderMatch(path, list, matchingNode.getResource(), pathParamsValues);
			} else {
				return new ResourceFinderMatch("", tempList, matchingNode.getResource(), pathParamsValues); // best effort match
			}
		}
		return parseTrie(list, matchingNode, path, pathParamsValues);

	}

	// second parameter real path we are checking
	private static Node getMatchingNode(Collection<Node> nodes, String pathElement, HashMap<String, String> pathParamsValues) {

		Node paramNode = null;
		for (Node node : nodes) {
			// An exact child value beats a parameter node. The first PARAMETER node in collection
			// order is the fallback.
			if (node.getValue().equals(pathElement)) { // an exact match wins over a parameter node
				return node;
			}
			if (NodeType.PARAMETER == node.getType() && paramNode == null) {
				paramNode = node;
			}
		}

		if (paramNode != null) {
			// The raw segment is stored under the parameter node's value.
			pathParamsValues.put(paramNode.getValue(), pathElement);
		}
		return paramNode;
	}

	/**
	 * Strips every leading slash, so "//a" gives "a". A null path gives "".
	 */
	private static String removeLeadingSlash(String path) {
        if (path == null)
        {
            return "";
        }
        if (path.startsWith("/"))
        {
            path = path.substring(1);
            path = removeLeadingSlash(path);
        }
        return path;
    }

}
