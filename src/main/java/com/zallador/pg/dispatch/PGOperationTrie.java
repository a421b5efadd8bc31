package com.zallador.pg.dispatch;

import com.zallador.pg.config.VersioningUtils;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This class will build the Trie of operation paths
 * It will create Trie with individual nodes
 * For e.g. for URL: """/orders/{id}/items"""
 * Trie:
 * 
 * 
 *                      root
 *                       |
 *                (orders,CONSTANT)>>next
 *                       |
 *                 ({id},PARAMETER)>>next
 *                       |
 *                (items,CONSTANT)
 *       
 *       
 * 
 * 
 */
public class PGOperationTrie extends Trie {

    /**
     * This is the constructor of class {@link PGOperationTrie}
     */
    public PGOperationTrie() {
		// The root holds no segment of its own; addToTrie marks it a leaf when "/" itself is an
		// operation.
		final Node rootNode = new Node();
		rootNode.setValue("/");
		rootNode.setRoot(true);
		setRootNode(rootNode);
	}

    
    /**
     * This method is to add a path to the trie
     * @param path
     */
    public void addToTrie(final String path) {
    	final String  pathAfterRemovingLeadingSlash = VersioningUtils.removeLeadingSlash(path);
    	// "/" or "" marks the root itself as an operation instead of adding nodes.
    	if(pathAfterRemovingLeadingSlash.isEmpty()) {
    		getRootNode().setALeaf(true);
    		return;
    	}
    	// For example, "/orders/{id}/items" becomes [orders, {id}, items].
    	final String individualPathMembers [] = pathAfterRemovingLeadingSlash.split("/");
    	final ArrayList<String>  objectChain = new ArrayList<String>(Arrays.asList(individualPathMembers));
        super.addToTrie(objectChain);
    }
    
    
	
	@Override
	public Node createNode(final String apath) {
		final Node newNode = new Node();
		newNode.setType(getNodeType(apath));
		newNode.setValue(apath);
		return newNode;
	}
	
	/**
	 * This method will return the node type
	 * @param t
	 * @return NodeType constant or parameter
	 */
	private NodeType getNodeType(final String t) {
		// Only the first character is checked: "{id}" is a parameter, "orders" a constant.
		if(t.startsWith("{")) {
			return NodeType.PARAMETER;
		}else {
			return NodeType.CONSTANT;
		}
	}
    
    
}
