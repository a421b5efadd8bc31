package com.zallador.pg.dispatch;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * One step of a path trie. It holds a value, its type and its child nodes; service nodes also hold
 * the keys and version used to pick a service.
 */
public class Node implements Comparable<Node>
{
    private NodeType type;
	private String value;
	private Collection<Node> nextNodes;
	private boolean isRoot;
	private boolean isALeaf;
	private String serviceKey;
	private int version;
	private String latestVersionKey;
	private String oldVersionKey;
	
	

	
	public NodeType getType() {
		return type;
	}
	/**
	 * @param type the type to set
	 */
	public void setType(final NodeType type) {
		this.type = type;
	}
	public String getValue() {
		return value;
	}
	public void setValue(final String value) {
		this.value = value;
	}
	public Collection<Node> getNextNodes() {
		// The child list is created on first read, so callers never get null here, even after
		// setNextNodes(null).
		ensure();
		return nextNodes;
	}
	public void setNextNodes(final Collection<Node> nextNodes) {
		this.nextNodes = nextNodes;
	}
	public boolean isALeaf() {
		return isALeaf;
	}
	public void setALeaf(final boolean isALeaf) {
		this.isALeaf = isALeaf;
	}
	
	
	/**
	 * This method will return the isRoot property
	 * @return boolean
	 */
	public boolean isRoot() {
		return isRoot;
	}
	/**
	 * @param isRoot the isRoot to set
	 */
	public void setRoot(final boolean isRoot) {
		this.isRoot = isRoot;
	}
	private void ensure() {
		if(nextNodes == null) {
			nextNodes = new ArrayList<Node>();
		}
	}
	
	/**
	 * @param serviceKey the serviceKey to set
	 */
	public void setServiceKey(final String serviceKey) {
		this.serviceKey = serviceKey;
	}
	
	
	
	/**
	 * @return the serviceKey
	 */
	public String getServiceKey() {
		return serviceKey;
	}
	/**
	 * to set latest versionkey
	 * @param latestVersionKey
	 */
	public void setLatestVersionKey(final String latestVersionKey) {
		this.latestVersionKey = latestVersionKey;
	}
	/**
	 * @return the latestVersionKey
	 */
	 public String getLatestVersionKey() {
		return latestVersionKey;
	}
	/**
	 * @param oldVersionKey the oldVersionKey to set
	 */
	public void setOldVersionKey(final String oldVersionKey) {
		this.oldVersionKey = oldVersionKey;
	}
	/**
	 * @return the oldVersionKey
	 */
	public String getOldVersionKey() {
		return oldVersionKey;
	}
	@Override
	public String toString() {
		// nextNodes is printed recursively, so the output covers the whole subtree.
		return "Node [type=" + type + ", value=" + value + ", nextNodes=" + nextNodes + ", isRoot=" + isRoot + ", isALeaf="
				+ isALeaf + ", serviceKey=" + serviceKey + "]";
	}
	/* (non-Javadoc)
	 * @see java.lang.Comparable#compareTo(java.lang.Object)
	 */
	@Override
	public int compareTo(final Node o) {
		// Orders by version ascending, ignoring value and type. For example, versions 3 and 5 give
		// -2, and equal versions compare as 0.
		return this.version - o.getVersion();
	}
	
	public void setVersion(final int version) {
		this.version = version;
	}
	public int getVersion() {
		return version;
	}
	
	/*
	 * Members below are the ones the lineage-B service path tree uses, moved over from its node
	 * class (dispatch.model.Node); its first version key is this node's old version key.
	 */
	private List<String> bindingNames;

	public List<String> getBindingNames() {
		return bindingNames;
	}

	public void setBindingNames(List<String> bindingNames) {
		this.bindingNames = bindingNames;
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
		Iterator<Node> children = getNextNodes().iterator();
		while (children.hasNext()) {
			// Compares by identity, so only this very node is removed.
			if (children.next() == node) {
				children.remove();
				return true;
			}
		}
		return false;
	}

	/*
	 * The resource of a node in the lineage-B resource tree, moved over from dispatch.model.Node.
	 */
	private com.zallador.apigateway.api.model.rest.Path resource;

	public com.zallador.apigateway.api.model.rest.Path getResource() {
		return resource;
	}

	public void setResource(com.zallador.apigateway.api.model.rest.Path resource) {
		this.resource = resource;
	}
}
