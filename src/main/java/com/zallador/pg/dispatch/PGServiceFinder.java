package com.zallador.pg.dispatch;

import com.zallador.pg.service.manager.PGServiceManager;
import com.zallador.pg.util.ConfigUtil;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;

/**
 * Resolves a request path to an Axis service through the service path trie held by the
 * "soapServiceManager" bean.
 */
public class PGServiceFinder {

	
	/**
	 * This method will parse the specified path collection to find the correct service.
	 * It will first find the node that closely or exactly matched and then
	 * find the service using that matched node.
	 *
	 * @param messageContext
	 * @param pathElementsCollection
	 * @return AxisService
	 * @throws AxisFault
	 */
	public AxisService findServiceFromURL(final MessageContext messageContext,final ArrayList<String> pathElementsCollection) throws AxisFault {
		AxisService service = null;
		final PGServiceManager serviceManager = (PGServiceManager) ConfigUtil.getInstance().getBean("soapServiceManager");
        Node nodeMatching = null;

		if (serviceManager != null) {
			final PGServicePathTrie trieNode = serviceManager.getServiceTree();
			// getMatchingNode removes the matched elements from the caller's list, so afterwards
			// it holds only the unmatched rest. The list must not be empty.
			nodeMatching = getMatchingNode(trieNode.getRootNode(), pathElementsCollection, messageContext.isDoingREST());
			
			if (nodeMatching != null) {
				// The root comes back when the first element matched no child, so no service is
				// chosen.
				if (nodeMatching.isRoot()) {
					return service;
				}
				if (nodeMatching.getType() == null) {
					return service;
				}
				
				// A SERVICE_NAME node picks the old or the latest version as configured. A VERSION
				// node means the URL named the version, so its own key is used and
				// pg.isVersionIncluded is set. Other types give null.
				switch (nodeMatching.getType()) {
				case SERVICE_NAME:
					service = getServiceVersion(nodeMatching, messageContext.getConfigurationContext());
					break;
				case VERSION:
					messageContext.setProperty("pg.isVersionIncluded", true);
					service = getServiceForName(nodeMatching.getServiceKey(), messageContext.getConfigurationContext());
					break;
				default:
					break;
				}
			}
		}
		return service;
	}
	
	
	/**
	 * This method will parse the specified path collection to find the matching node.
	 * If no child node matches, the deepest matched parent node is returned.
	 *
	 * @param pathElementsCollection
	 * @param isREST
	 * @param configurationContext
	 * @return Node
	 * @throws AxisFault
	 */
	public Node findServiceFromURL(final ArrayList<String> pathElementsCollection,final boolean isREST,final ConfigurationContext configurationContext) throws AxisFault {
		final PGServiceManager serviceManager = (PGServiceManager) ConfigUtil.getInstance().getBean("soapServiceManager");
		Node nodeMatching = null;
		
		if(serviceManager != null) {
			final PGServicePathTrie trieNode = serviceManager.getServiceTree();
		    // Same matching as above, but it returns the node; it also removes the matched
		    // elements from the list.
		    nodeMatching = getMatchingNode(trieNode.getRootNode(),pathElementsCollection,isREST);
		    
		}
		return nodeMatching;
	}
	
	

	/**
	 * This method will find the service for the given name
	 *
	 * @param serviceName
	 * @param configurationContext
	 * @return AxisService
	 * @throws AxisFault
	 */
	public AxisService getServiceForName(final String serviceName,final ConfigurationContext configurationContext) throws AxisFault{
		final AxisConfiguration registry = configurationContext.getAxisConfiguration();
		final AxisService service = registry.getService(serviceName);
		return service;
	}
	
	/**
	 * This method will get the correct version of service
	 *
	 * @param matchingNode
	 * @param configurationContext
	 * @return AxisService
	 * @throws AxisFault
	 */
	public AxisService getServiceVersion(final Node matchingNode,final ConfigurationContext configurationContext) throws AxisFault{
		String serviceKey = getLatestOrOldVersionKey(matchingNode);
		// Falls back to the node's own key when the chosen version key is unset.
		if(serviceKey == null){
			serviceKey = matchingNode.getServiceKey();
		}
        AxisService serviceToReturn = null;
        if (serviceKey != null) {
            serviceToReturn = this.getServiceForName(serviceKey, configurationContext);
        }
        return serviceToReturn;     
	}
	
	
	/**
	 * This method will find that whether using latestServiceVersion or using oldServiceVersion.
	 * if pg.default.enable.oldVersion is true (the default) then return oldservice key
	 * else return latest version servicekey
	 *
	 * @param matchingNode
	 * @return String
	 */
	private String getLatestOrOldVersionKey(final Node matchingNode) {
		// Defaults to the old version when the properties or the key are missing. parseBoolean
		// treats only "true", in any case, as true, so "yes" selects the latest version.
		boolean isOldVersion = true;
		final Properties allMediatorProperties = PGPropertyPlaceholderConfigurer.getAllProperties();
		if(allMediatorProperties != null) {
			final String property = allMediatorProperties.getProperty("pg.default.enable.oldVersion");
			if(property != null) {
				isOldVersion = Boolean.parseBoolean(property);
			}
		}
		if(isOldVersion){
			return matchingNode.getOldVersionKey();
		}else {
			return matchingNode.getLatestVersionKey();
		}
	}
	
	
	/**
	 * This methhod is to find service recursively
	 * @param currentNode
	 * @param pathElements
	 * @param isRest 
	 * @return Node serviceToReturn
	 */
	private Node getMatchingNode(final Node currentNode, final List<String> pathElements,final boolean isRest) {
		Node nodeToReturn = null;
		//retrieve children of current node
		final Collection<Node> childrenNodes = currentNode.getNextNodes();
		// Throws IndexOutOfBoundsException on an empty list.
		String currentPathString = pathElements.get(0);
		//Look in all the children to get the path element
		for (final Node child : childrenNodes) {
			//If found set it to be returned and come out of the loop
			if (isMatchingNode(child, currentPathString, isRest)) {
				// The first matching child wins, in the collection's order.
				nodeToReturn = child;
				break;
			}
		}
		
		if (nodeToReturn == null) {
			// No child matched, return the parent node 
			return currentNode;
		}

		// The matched element is removed before recursing, so each level reads index 0.
		pathElements.remove(0);
		// Stops at the deepest node reached; any elements left over stay in the list.
		if (pathElements.isEmpty() || nodeToReturn.getNextNodes().isEmpty()) {
			// If there are no more path elements or current parsed node has no sub-nodes then we have the answer
			return nodeToReturn;
		} 
		else {
			// Otherwise continue to process the path
			return getMatchingNode(nodeToReturn, pathElements, isRest);
		}
	}
	
	/**
	 * Checks if path-to-be-matched is same as name of a service or path element name of a node.
	 * It also specifically check for binding names for SOAP services.
	 *
	 * @param node
	 * @param valueToBeMatched
	 * @param isRest
	 * @return boolean
	 */
	private boolean isMatchingNode(final Node node, final String valueToBeMatched,final boolean isRest) {
		boolean isMatch = false;
		// consider SERVICE_NAME node and Non-SERVICE_NAME node
		if (node.getType() != null) {
			switch (node.getType()) {
			case SERVICE_NAME:
				String bindingRemovedServiceName = valueToBeMatched;
				// SOAP paths may carry a binding after the last '.', which is cut off: "a.b.c"
				// compares as "a.b". REST paths are compared in full.
				if (!isRest) {
					bindingRemovedServiceName = removeBindingIfPresent(bindingRemovedServiceName);
				}
				if (node.getValue().equals(bindingRemovedServiceName)) {
					isMatch = true;
				}
				break;
			default:
				if (node.getValue().equals(valueToBeMatched)) {
					isMatch = true;
				}
				break;
			}
		}else{
			// Node without a type, compare the plain value
			if (node.getValue().equals(valueToBeMatched)) {
				isMatch = true;
			}
		}
		return isMatch;
	}

	/**
	 * This method will remove the binding name
	 *
	 * @param valueToBeMatched
	 * @return String
	 */
	private String removeBindingIfPresent(String valueToBeMatched) {
		String returnString = null;
		// A value without a '.' is returned unchanged.
		final int periodIndex = valueToBeMatched.lastIndexOf('.');
		if(periodIndex != -1){
			returnString = valueToBeMatched.substring(0, periodIndex);
		}else{
			returnString = valueToBeMatched;
		}
		return returnString;
	}
}
