package com.zallador.pg.dispatch;

import com.zallador.pg.config.VersioningUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class extends an existing generic base implementation of Trie.
 * 
 */

public class PGServicePathTrie extends Trie {
	public PGServicePathTrie(){
		Node rootNode = new Node();
    	String value = "/";
    	rootNode.setValue(value);
    	rootNode.setRoot(true);
    	this.setRootNode(rootNode);
    }
	
	public void addToTrie(String serviceName, String serviceKey, String versionInfo, String system_version, String customUrl) {
		Node matchingNode = null;
        if(customUrl == null || customUrl.isEmpty()){
        	matchingNode = this.getRootNode(); // nothing else to do
        }
        else {
			String pathAfterRemovingLeadingTrailingSlash = VersioningUtils.removeLeadingAndTrailingSlash(customUrl);
			String[] individualPathMembers = pathAfterRemovingLeadingTrailingSlash.split("/");
			List<String> customURLObjects = new ArrayList<String>(Arrays.asList(individualPathMembers));
			super.addToTrie(customURLObjects);
			//traverse
			List<String> tempURLObjectsList = new ArrayList<String>(Arrays.asList(individualPathMembers));
			NodeMatchResult searchResult = this.getMatchingNode(tempURLObjectsList);
			matchingNode = searchResult.matchingNode;
		}
		if(matchingNode == null){ //defensive programming
			matchingNode = this.getRootNode();
		}

        // check if service name exists under matchingNode
		Node serviceNode = getChildNodeWithValue(matchingNode, serviceName);
		
		if(serviceNode != null){
			// check if version exists
			updateOrCreateVersionNode(serviceNode, versionInfo, serviceKey, system_version);
		} else {
			serviceNode = createServiceNameNode(matchingNode, serviceName);
			updateOrCreateVersionNode(serviceNode, versionInfo, serviceKey, system_version);
		}
		
		rearrangeVersionNodes(serviceNode);
	}
	
	/**
	 * Remove the provided entries from the trie and cleanup any related empty nodes.
	 */
	public void removeFromTrie(String serviceName, String versionInfo, String customUrl) {
		List<String> pathElements = new ArrayList<String>();
		
		if(customUrl != null && !customUrl.isEmpty()){
			if(customUrl != null && !customUrl.isEmpty()){
				String pathAfterRemovingLeadingTrailingSlash = VersioningUtils
						.removeLeadingAndTrailingSlash(customUrl);
				
				String[] individualPathMembers = pathAfterRemovingLeadingTrailingSlash.split("/");
				pathElements = new ArrayList<String>(Arrays.asList(individualPathMembers));
			}
			
			NodeMatchResult matchingResult = getMatchingNode(pathElements);
			Node matchingNode = matchingResult.matchingNode;
			if(matchingNode != null){
	        	removeServiceAndVersionNodes(matchingNode, serviceName, versionInfo);
	        }

		} else { // custom URL is null or empty
			removeServiceAndVersionNodes(this.getRootNode(), serviceName, versionInfo); //if customURL is null, root is the given node
		}
		
		removeEmptyChilds(this.getRootNode().getNextNodes().iterator()); 		
	}

	private void removeEmptyChilds(Iterator<Node> children) {
		while(children.hasNext()){
			Node itrChild = children.next();
			if(itrChild.getType() == null || (!NodeType.SERVICE_NAME.equals(itrChild.getType()) && !NodeType.VERSION.equals(itrChild.getType()))){ //not a service name or version node, might be a parent node that should be cleaned
				if(itrChild.getNextNodes().isEmpty()){
					children.remove();
				} else {
					removeEmptyChilds(itrChild.getNextNodes().iterator());
					if(itrChild.getNextNodes().isEmpty()){
						children.remove();
					}
				}
			}			
		}
	}

	private void removeServiceAndVersionNodes(Node matchingNode, String serviceName, String version) {
		Node serviceNode = getChildNodeWithValue(matchingNode, serviceName);
		if(serviceNode == null){
			return;
		}
		Node versionNode = getChildNodeWithValue(serviceNode, version);
		serviceNode.getNextNodes().remove(versionNode);
		rearrangeVersionNodes(serviceNode);
		if (serviceNode.getNextNodes().isEmpty() && serviceNode.getServiceKey() == null) {
			matchingNode.getNextNodes().remove(serviceNode);
		}
	}
	
	/**
	 * Sets latest and old versions for a node that has versions below it.
	 * Given a service node, it sets its latest and old versions based on 
	 * the versions collected as children. Called after addition of a node.
	 */
	private void rearrangeVersionNodes(Node serviceNode) {
		ArrayList<Node> childrenWhoAreVersions = new ArrayList<Node>();
		Collection<Node> allChildren = serviceNode.getNextNodes();
		for (Node child : allChildren) {
			if (NodeType.VERSION.equals(child.getType())) {
				childrenWhoAreVersions.add(child);
			}
		}
		if (!childrenWhoAreVersions.isEmpty()) {
			if (childrenWhoAreVersions.size() == 1) {
				serviceNode.setLatestVersionKey(childrenWhoAreVersions.get(0)
						.getServiceKey());
				serviceNode.setOldVersionKey(childrenWhoAreVersions.get(0)
						.getServiceKey());
			} else {
				Collections.sort(childrenWhoAreVersions);
				serviceNode.setLatestVersionKey(childrenWhoAreVersions.get(
						childrenWhoAreVersions.size() - 1).getServiceKey());
				serviceNode.setOldVersionKey(childrenWhoAreVersions.get(0)
						.getServiceKey());
			}
		} else {
			serviceNode.setLatestVersionKey(null);
			serviceNode.setOldVersionKey(null);
		}
	}
	
	private Node createServiceNameNode(Node parent, String path) {
		Node serviceNameNode = createNode(path);
		serviceNameNode.setType(NodeType.SERVICE_NAME);
        parent.getNextNodes().add(serviceNameNode);
        return serviceNameNode;
	}
	
	private Node updateOrCreateVersionNode(Node parent,
			String versionInfo, String serviceKey, String system_version) {
		Node versionInfoNode = null;
		if(versionInfo != null) {
			//versioned service
			versionInfoNode = getChildNodeWithValue(parent, versionInfo);
			if(versionInfoNode == null) {
				// creating a new node for this version info
				versionInfoNode = createNode(versionInfo);
				versionInfoNode.setType(NodeType.VERSION);
			}
        	parent.getNextNodes().add(versionInfoNode);
        	
            // update with PG service key
            versionInfoNode.setServiceKey(serviceKey);
            
            // add to retrieve latest and old versions later
            float floatValue = Float.valueOf(system_version);
            versionInfoNode.setVersion((int) floatValue);
		}
		else{
			//non versioned service
			parent.setServiceKey(serviceKey);
		}
		return versionInfoNode;
	}
	
	@Override
	public Node createNode(String path) {
        Node newNode = new Node();
        newNode.setValue(path);
        return newNode;
    }
}
