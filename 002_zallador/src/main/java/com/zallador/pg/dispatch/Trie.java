package com.zallador.pg.dispatch;

import com.zallador.pg.dispatch.model.Node;
import com.zallador.pg.dispatch.model.NodeType;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * This class is inherited by the classes implementing Trie
 * 
 *
 */
public abstract class Trie {

	private Node rootNode;

	/**
	 * Creates a Trie with root node
	 */
	public Trie() {
		Node rootNode = new Node();
		rootNode.setValue("/");
		rootNode.setRoot(true);
		this.rootNode = rootNode;
	}

	/**
	 * Adds the objects to the existing Trie
	 * 
	 * @param objectSequence
	 *            list of objects
	 */
	protected void addToTrie(List<String> objectSequence) {

		// setRootNode accepts null. Adding to a tree without a root then does nothing.
		if (rootNode == null) {
			return;
		}
		// In an empty tree, the whole sequence becomes a new chain under the root.
		if (rootNode.getNextNodes().isEmpty()) {
			addChildrenToNode(objectSequence, rootNode);
		} else {

			NodeMatchResult matchingNodeResult = getMatchingNode(objectSequence);

			if (matchingNodeResult != null) {

				Node matchingNode = matchingNodeResult.matchingNode;

				List<String> remainingToBeAdded = matchingNodeResult.remainingToBeAdded;

				// Every segment already existed, e.g. adding [a, b] over a/b/c, so only the leaf
				// flag is set on b.
				if (remainingToBeAdded.isEmpty()) {
					matchingNode.setALeaf(true);
				} else {
					// Only the unmatched tail is appended, e.g. [a, c] over a/b adds c under a.
					addChildrenToNode(remainingToBeAdded, matchingNode);
				}
			} else {
				addChildrenToNode(objectSequence, rootNode);
			}
		}
	}

	/**
	 * Returns the rootNode of Trie
	 * 
	 * @return rootNode
	 */
	public Node getRootNode() {
		return rootNode;
	}

	/**
	 * Sets the root of Trie to the rootNode
	 * 
	 * @param root
	 *            the given rootNode
	 */
	public final void setRootNode(Node root) {
		this.rootNode = root;
	}

	/**
	 * Consumes toBeAdded from the front and creates a new chain without checking for existing
	 * children. Only the last node is flagged as a leaf.
	 */
	private void addChildrenToNode(List<String> toBeAdded, Node m) {
		if (toBeAdded.isEmpty()) {
			return;
		}
		String value = toBeAdded.get(0);

		Node childNode = createNode(value);

		if (toBeAdded.size() == 1) {
			childNode.setALeaf(true);
		}
		m.add(childNode);
		toBeAdded.remove(0);
		addChildrenToNode(toBeAdded, childNode);
	}

	protected NodeMatchResult getMatchingNode(List<String> list) {
		return getMatchingNode(list, rootNode.getNextNodes());
	}

	/**
	 * This method is used to find the Node that matches with the given list
	 * 
	 * @param list
	 *            the given list for matching
	 * @param children
	 *            children of the Trie
	 * @return the desired node or null in case no node matches with given list
	 */
	protected NodeMatchResult getMatchingNode(List<String> list, Collection<Node> children) {
		// Each matched segment is removed from list, and remainingToBeAdded is that same list.
		// Only the first child with an equal value is followed.
		if (!children.isEmpty() && !list.isEmpty()) {
			Iterator<Node> iterator = children.iterator();
			while (iterator.hasNext()) {
				Node nextNode = iterator.next();
				if (nextNode.getValue().equals(list.get(0))) {
					list.remove(0);

					// Stopping once the list is used up keeps the recursive call from reading
					// list.get(0) on an empty list against a non-empty child set.
					if (list.isEmpty() && !nextNode.getNextNodes().isEmpty()) {
						return new NodeMatchResult(nextNode, list);
					}

					NodeMatchResult matchingNodeResult = getMatchingNode(list, nextNode.getNextNodes());
					// No deeper child matched, so this node is the deepest match and list holds
					// the unmatched tail.
					if (matchingNodeResult == null) {
						return new NodeMatchResult(nextNode, list);
					}
					return matchingNodeResult;
				}
			}
		}
		return null;
	}

	protected static class NodeMatchResult {
		Node matchingNode;
		List<String> remainingToBeAdded;

		NodeMatchResult(Node n, List<String> remaining) {
			matchingNode = n;
			remainingToBeAdded = remaining;
		}
	}

	/**
	 * Looks up the children of the given parent node till it finds a child which
	 * contains childNodeValue as the node value
	 * 
	 * @param parent
	 * @param childNodeValue
	 * @return found child node
	 */
	protected Node getChildNodeWithValue(Node parent, String childNodeValue) {
		Node matchingChild = null;
		Collection<Node> children = parent.getNextNodes();
		for (Node child : children) {
			// Returns the first child with an equal value. childNodeValue must not be null when
			// the parent has children.
			if (childNodeValue.equals(child.getValue())) {
				matchingChild = child;
				break;
			}
		}

		return matchingChild;
	}

	/**
	 * Create a Node and set it's type, value
	 * 
	 * @param path
	 *            value to be set
	 * @return a new Node
	 */
	public Node createNode(String path) {
		Node newNode = new Node();
		newNode.setType(getNodeType(path));
		newNode.setValue(path);
		return newNode;
	}

	/**
	 * Gives the type of the Node
	 * 
	 * @param t
	 *            the string with which type is being compared
	 * @return the type of the Node
	 */
	private NodeType getNodeType(String t) {
		// Segments such as "{id}" count as parameters. Matching still compares them literally by
		// value.
		if (t.startsWith("{")) {
			return NodeType.PARAMETER;
		}
		return NodeType.CONSTANT;
	}
}
