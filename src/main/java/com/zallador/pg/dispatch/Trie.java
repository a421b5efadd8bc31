package com.zallador.pg.dispatch;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Generic Trie over sequences of String values. Each node holds one value
 * of a sequence; matching a sequence walks down the children level by level
 * and reports the deepest matching node together with the values left over.
 * 
 * Concrete subclasses decide how nodes are created.
 */
public abstract class Trie {

    private Node rootNode;

    /**
     * Add a new pattern to the Trie.
     * Sample: if nodes contain "a1", "b2", "c3", and this insertion is of "a1", "b5", "c3"
     *The trie that gets added is shown below. The values are colon separated.
     *a1:b2:c3 -- a1:b5:c3
     *@param objectSequence - the sequence to add
     */
    protected void addToTrie(List<String> objectSequence){
    	if(rootNode == null){
    		return;
    	}
    	if(rootNode.getNextNodes().isEmpty()){
    		addChildrenToNode(objectSequence, rootNode);
    	} else {
    		NodeMatchResult matchingNodeResult = getMatchingNode(objectSequence);
    		if(matchingNodeResult != null){
    			Node matchingNode = matchingNodeResult.matchingNode;
        		List<String> remainingToBeAdded = matchingNodeResult.remainingToBeAdded;
        		if(remainingToBeAdded.isEmpty()){
        			matchingNode.setALeaf(true);
        		} else {
        			addChildrenToNode(remainingToBeAdded, matchingNode);
        		}
    		} else {
    			addChildrenToNode(objectSequence, rootNode);
    		}
    	}
    }
    
    /**
     * @return the rootNode
     */
    public Node getRootNode() {
        return rootNode;
    }
    
    /**
     * @param root the rootNode to set
     */
    public void setRootNode(Node root) {
        this.rootNode = root;
    }

    /**
     * Method that chains new nodes for each object in the List passed, to the parent as children 
     * @param toBeAdded Objects that are to be added to the trie.
     * @param parentNode Parent node under whom the next of them are supposed to be added. No checks done for validity.
     * Hence, should be used carefully.
     *  
     */
    private void addChildrenToNode(List<String> toBeAdded, Node parentNode) {
		if(toBeAdded.isEmpty()){
    		return;
    	}
    	String value = toBeAdded.get(0);
    	Node childNode = createNode(value);
        if (toBeAdded.size() == 1){
        	childNode.setALeaf(true);
        }
        parentNode.getNextNodes().add(childNode);
        toBeAdded.remove(0);
		addChildrenToNode(toBeAdded, childNode);		
	}
    
	protected NodeMatchResult getMatchingNode(List<String> list) {
		return getMatchingNode(list, rootNode.getNextNodes());
	}
	
	protected NodeMatchResult getMatchingNode(List<String> list, Collection<Node> children) {
		if(!children.isEmpty()){
    		Iterator<Node> iterator = children.iterator();
    		while(iterator.hasNext()){
    			Node nextNode = iterator.next();
    			if(nextNode.getValue().equals(list.get(0))){
    				list.remove(0);
    				if(list.isEmpty() && !(nextNode.getNextNodes().isEmpty())){ //we stopped here but deeper nodes exist
    					NodeMatchResult returnResult = new NodeMatchResult(nextNode, list);
    					return returnResult;
    				}
    				//recursively look for matching nodes under each matching node.
    				NodeMatchResult matchingNodeResult = getMatchingNode(list, nextNode.getNextNodes());
    				if(matchingNodeResult == null){
    					NodeMatchResult returnResult = new NodeMatchResult(nextNode, list);
    					return returnResult;
    				}
    				return matchingNodeResult;
    			}
    		}
    	}
		return null;
	}
	
    /**
     * Given a parent node, finds a child node with the given String value
     */
    protected Node getChildNodeWithValue(Node parent, String childNodeValue){
        Node matchingChild= null;
        Collection<Node> children = parent.getNextNodes();
        for (Node child : children) {
            if(childNodeValue.equals(child.getValue())){
                matchingChild = child;
                break;
            }
        }
        return matchingChild;
    }
    
    /**
     * Returns a new node for the given path. Subclasses can set class-specific properties here.
     * 
     * @param path The node value
     */
    public abstract Node createNode(String path);
    
    protected class NodeMatchResult {
    	Node matchingNode;
    	List<String> remainingToBeAdded;
    	NodeMatchResult(Node node, List<String> remaining){
    		this.matchingNode = node;
    		this.remainingToBeAdded = remaining;
    	}
    }
}
