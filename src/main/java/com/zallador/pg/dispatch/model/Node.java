package com.zallador.pg.dispatch.model;

import com.zallador.apigateway.api.model.rest.Path;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * This class is to set, modify and retrieve information of Node
 * 
 *
 */
public class Node implements Comparable<Node> {
	private NodeType type;
	private String value;
	/**
	 * Created lazily by ensure(), so getNextNodes() never returns null and always returns an
	 * ArrayList.
	 */
	private ArrayList<Node> nextNodes;
	private boolean isRoot;
	private boolean isALeaf;
	private String serviceKey;
	/**
	 * Stays 0 unless setVersion is called. Nodes never given a version are therefore all equal to
	 * one another under equals and hashCode.
	 */
	private int version;  
	private String latestVersionKey;
	private String firstVersionKey;
	private Path resource;
	private List<String> bindingNames;

	public NodeType getType() {
		return type;
	}

	public void setType(NodeType type) {
		this.type = type;
	}

	/**
	 * Gets the value of the node
	 * 
	 * @return the value of the node
	 */
	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public boolean matchValue(String val) {
		// Returns false when this node has no value, even for a null argument.
		return value != null && value.equals(val);
	}

	/**
	 * Gets the children of the node in collection
	 * 
	 * @return the children of the node
	 */
	public Collection<Node> getNextNodes() {
		// Returns the live list, so callers that remove through its iterator change the tree.
		ensure();
		return nextNodes;
	}

	public boolean hasChildren() {
		return !getNextNodes().isEmpty();
	}

	/*
	 * Adds a Node as a child of some other Node
	 */
	public void add(Node node) {
		getNextNodes().add(node);
	}

	/*
	 * Removes the specified node as a child of some node and returns whether the
	 * removal was successful
	 */
	public boolean remove(Node node) {
		// The cast holds because ensure() only ever creates an ArrayList.
		ArrayList<Node> children = (ArrayList<Node>) getNextNodes();
		for (int i = 0; i < children.size(); i++) {
			Node child = children.get(i);
			// Compares by identity because equals only compares versions. ArrayList.remove(Object)
			// would drop the first child with the same version.
			if (child == node) {
				children.remove(i);
				return true;
			}
		}
		return false;
	}

	public boolean isALeaf() {
		return isALeaf;
	}

	public void setALeaf(boolean isALeaf) {
		this.isALeaf = isALeaf;
	}

	public boolean isRoot() {
		return isRoot;
	}

	public void setRoot(boolean isRoot) {
		this.isRoot = isRoot;
	}

	private void ensure() {
		if (nextNodes == null) {
			nextNodes = new ArrayList<Node>();
		}
	}

	/**
	 * Set the service key of the node
	 * 
	 * @param serviceKey
	 *            key to set
	 */
	public void setServiceKey(String serviceKey) {
		this.serviceKey = serviceKey;
	}

	/**
	 * Returns the service key of the node
	 * 
	 * @return the service key of the node
	 */
	public String getServiceKey() {
		return serviceKey;
	}

	/**
	 * Set latestVersionKey of the service node
	 * 
	 * @param latestVersionKey
	 *            key to set
	 */
	public void setLatestVersionKey(String latestVersionKey) {
		this.latestVersionKey = latestVersionKey;
	}

	/**
	 * return latestVersionKey
	 * 
	 * @return latestVersionKey of current node
	 */
	public String getLatestVersionKey() {
		return latestVersionKey;
	}

	/**
	 * Returns firstVersionKey of the node
	 * 
	 * @return firstVersionKey of the node
	 */
	public String getFirstVersionKey() {
		return firstVersionKey;
	}

	/**
	 * set the key of first version of the service node
	 * 
	 * @param firstVersionKey
	 *            key to set
	 */
	public void setFirstVersionKey(String firstVersionKey) {
		this.firstVersionKey = firstVersionKey;
	}

	public List<String> getBindingNames() {
		return bindingNames;
	}

	public void setBindingNames(List<String> bindingNames) {
		this.bindingNames = bindingNames;
	}

	/**
	 * gets all the attributes of Node in a string format
	 * 
	 * returns all the attributes of Node in a string format
	 */
	@Override
	public String toString() {
		return "Node [type=" + type + ", value=" + value + ", #nextNodes=" + getNextNodes().size() + ", isRoot="
				+ isRoot + ", isALeaf=" + isALeaf + ", serviceKey=" + serviceKey + "], version=" + version;
	}

	/**
	 * Orders nodes by their system version
	 */
	@Override
	public int compareTo(Node o) {
		// Orders ascending by system version. Equal versions give 0, consistent with equals.
		return this.version - o.getVersion();
	}

	/**
	 * Two nodes of the same class are equal if their system versions are equal
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		Node node = (Node) o;
		// Type, value and children are ignored, so distinct nodes at different paths can be equal.
		return version == node.version;
	}

	/**
	 * The hash code is the system version of the node, consistent with equals
	 */
	@Override
	public int hashCode() {
		return version;
	}

	/**
	 * Sets system version to a node
	 * 
	 * @param version
	 *            : system version
	 */
	public void setVersion(int version) {
		this.version = version;
	}

	/**
	 * Gets system version of a node
	 * 
	 * @return int system version
	 */
	public int getVersion() {
		return version;
	}

	public Path getResource() {
		return resource;
	}

	public void setResource(Path resource) {
		this.resource = resource;
	}
}
