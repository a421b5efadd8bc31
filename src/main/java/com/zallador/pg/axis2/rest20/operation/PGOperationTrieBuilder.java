/*
 * Builds the trie that PGOperationFinder walks. Each added location is split on '/' into segments,
 * and the deepest existing path matching its leading segments is located. The remaining segments
 * are then hung below that path as a chain of new nodes, with the last one marked as a leaf. The
 * root holds "/" and becomes a leaf only for an empty location. Segments starting with '{' become
 * PARAMETER nodes and all others become CONSTANT nodes. getRootNode returns the same mutable root
 * every time, so later additions also change a trie already handed out.
 */
package com.zallador.pg.axis2.rest20.operation;

import com.zallador.pg.dispatch.Node;
import com.zallador.pg.dispatch.NodeType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class PGOperationTrieBuilder {

    private Node rootNode;

    public PGOperationTrieBuilder() {
        rootNode = new Node();
        rootNode.setValue("/");
        rootNode.setRoot(true);
    }

    /**
     * For example, adding "orders/{id}" to an empty trie creates the chain orders -> {id}, with
     * {id} as a leaf. Adding "/orders/{id}/items" afterwards finds {id} with ["items"] remaining
     * and hangs a leaf "items" below it.
     */
    public void addToTrie(String httpLocation) {
        httpLocation = removeLeadingSlash(httpLocation);
        if (httpLocation.isEmpty()) {
            rootNode.setALeaf(true);
            return;
        }
        String[] currentParts = httpLocation.split("/");
        ArrayList<String> httpLocationParts = new ArrayList<String>(Arrays.asList(currentParts));
        // start adding paths to root.
        if (rootNode.getNextNodes().isEmpty()) {
            addChildrenToNode(httpLocationParts, rootNode);
        } else {
            // getMatchingNode removes matched segments from httpLocationParts, and it removes them
            // only when it returns a result. So when it returns null, the list is still whole for
            // the fallback below.
            NodeMatchResult matchingNodeResult = getMatchingNode(httpLocationParts, rootNode.getNextNodes());
            if (matchingNodeResult != null) {
                Node matchingNode = matchingNodeResult.matchingNode;
                List<String> remainingToBeAdded = matchingNodeResult.remainingToBeAdded;
                if (remainingToBeAdded.isEmpty()) {
                    // exact match with http location, so this is a leaf node
                    matchingNode.setALeaf(true);
                } else {
                    // The first remaining segment matches no child of matchingNode, so the new
                    // chain never duplicates an existing child.
                    addChildrenToNode(remainingToBeAdded, matchingNode);
                }
            } else {
                addChildrenToNode(httpLocationParts, rootNode);
            }
        }
    }

    public Node getRootNode(){
        return rootNode;
    }

    /**
     * Adds one new node per segment, each as the child of the previous one. It marks only the node
     * for the last segment as a leaf and empties the given list as it goes.
     */
    private void addChildrenToNode(List<String> httpLocationsToBeAdded, Node parentNode) {
        if (httpLocationsToBeAdded.isEmpty()) {
            return;
        }
        String currentElement = httpLocationsToBeAdded.get(0);
        Node currentNode = createNode(currentElement);
        if (httpLocationsToBeAdded.size() == 1) {
            currentNode.setALeaf(true);
        }
        parentNode.getNextNodes().add(currentNode);
        httpLocationsToBeAdded.remove(0);
        addChildrenToNode(httpLocationsToBeAdded, currentNode);
    }

    /**
     * Compares values exactly, unlike the finder's PARAMETER wildcard, so "{id}" and "{key}" at
     * the same level become separate nodes. It returns the deepest matched node with the unmatched
     * tail, or null when no first-level child matches. For example, with the trie orders/{id}, the
     * segments ["orders","{id}","items"] give ({id}, ["items"]).
     */
    private NodeMatchResult getMatchingNode(ArrayList<String> httpLocationsToBeAdded, Collection<Node> nextNodes) {
        if (!nextNodes.isEmpty()) {
            for (Iterator<Node> iterator = nextNodes.iterator(); iterator.hasNext();) {
                Node node = iterator.next();
                String currentElement = httpLocationsToBeAdded.get(0);
                if (node.getValue().equals(currentElement)) {
                    // found a match, but there is more to match
                    httpLocationsToBeAdded.remove(0);
                    // This return is needed when the segments run out on a node that has children.
                    // Recursing there would call get(0) on the empty list and throw
                    // IndexOutOfBoundsException.
                    if (httpLocationsToBeAdded.isEmpty() && !node.getNextNodes().isEmpty()) {
                        return new NodeMatchResult(node, httpLocationsToBeAdded);
                    }
                    NodeMatchResult matchingNode = getMatchingNode(httpLocationsToBeAdded, node.getNextNodes());
                    if (matchingNode == null) {
                        return new NodeMatchResult(node, httpLocationsToBeAdded);
                    }
                    return matchingNode;
                }
            }
        }
        return null;
    }

    private Node createNode(String value) {
        Node newNode = new Node();
        newNode.setType(getNodeType(value));
        newNode.setValue(value);
        return newNode;
    }

    /**
     * Only a leading '{' is checked, so "{id}" is PARAMETER while "id}" and "x{id}" are CONSTANT.
     */
    private NodeType getNodeType(String value) {
        if (value.startsWith("{")) {
            return NodeType.PARAMETER;
        }
        return NodeType.CONSTANT;
    }

    /**
     * remainingToBeAdded is the very list handed to getMatchingNode rather than a copy, so the
     * later addChildrenToNode call keeps consuming addToTrie's list.
     */
    private class NodeMatchResult {

        Node matchingNode;

        List<String> remainingToBeAdded;

        NodeMatchResult(Node matchingNode, List<String> remainingToBeAdded) {
            this.matchingNode = matchingNode;
            this.remainingToBeAdded = remainingToBeAdded;
        }
    };
    
    /**
     * Strips every leading slash by recursion, so "//a" becomes "a". A null location is returned
     * as null.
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
