package com.zallador.pg.dispatch;

import com.zallador.pg.service.Service;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class ServicePathTree extends Trie {
	/**
	 * Creates a ServicePathTree with the root node
	 */
	public ServicePathTree() {
		// Replaces the root built by the Trie constructor with one of the same shape: value "/"
		// and flagged as root.
		Node rootNode = new Node();
		rootNode.setValue("/");
		rootNode.setRoot(true);
		setRootNode(rootNode);
	}

	/**
	 * Adds the given service name, version, path and service key to ServicePathTree
	 * 
	 * @see com.zallador.pg.dispatch.Trie#addToTrie(List)
	 * @param serviceName
	 *            name of the service to be added
	 * @param serviceKey
	 *            key of the service to be added
	 * @param versionInfo
	 * 			  version of the service to be added
	 * @param customUrl
	 *            path of the service to be added
	 */
	public void addToTrie(String serviceName, String serviceKey, String versionInfo, int systemVersion, String customUrl,
			String latestVersionKey, String firstVersionKey, List<String> bindingNames) {
		Node matchingNode = null;
		// A null or empty customUrl skips the path segments, so the service node hangs directly
		// under the root.
		if (customUrl != null && !customUrl.isEmpty()) {
			String pathAfterRemovingLeadingTrailingSlash = RuntimeHttpUtils.removeLeadingAndTrailingSlash(customUrl);
			String[] individualPathMembers = pathAfterRemovingLeadingTrailingSlash.split("/");

			// add the context key to the existing tree
			List<String> customURLObjects = new ArrayList<String>(
					Arrays.asList(individualPathMembers));
			// This call removes each segment from the list as it is matched or added, so the list
			// is empty afterwards. The ArrayList copy is needed because an Arrays.asList view is
			// fixed-size and removal from it would throw.
			super.addToTrie(customURLObjects);

			// get the matching Node in the tree
			List<String> tempURLObjectsList = new ArrayList<String>(Arrays.asList(individualPathMembers));
			// A fresh copy of the segments is needed because the first list was emptied. The path
			// now exists, so the lookup returns its deepest node, e.g. the node "b" for segments
			// [a, b].
			NodeMatchResult searchResult = getMatchingNode(tempURLObjectsList);
			matchingNode = searchResult.matchingNode;			
		}

		if (matchingNode == null) { // update the root node in that case
			matchingNode = getRootNode();
		}

		// get the node which has the name of the service
		Node serviceNode = getChildNodeWithValue(matchingNode, serviceName);

		// Only one service-name node exists per name under a path node. A repeated add reuses it
		// and only updates or adds its version child.
		if (serviceNode != null) {
			// no special handling required. The entry is just updated
			updateOrCreateVersionNode(serviceNode, versionInfo, serviceKey, systemVersion);
		} else {
			// create a new one
			serviceNode = createServiceNameNode(matchingNode, serviceName);
			updateOrCreateVersionNode(serviceNode, versionInfo, serviceKey, systemVersion);
		}

		// These are overwritten on every add, even with null. Removal instead keeps the stored
		// keys when null is passed.
		serviceNode.setLatestVersionKey(latestVersionKey);
		serviceNode.setOldVersionKey(firstVersionKey);
		serviceNode.setBindingNames(bindingNames);
	}

	public void addToTrie(String serviceName, String serviceKey, String versionInfo, int systemVersion,
			String customUrl, String latestVersionKey, String firstVersionKey) {

		// Collections.emptyList() is immutable, so adding to this node's binding names later would
		// throw UnsupportedOperationException.
		addToTrie(serviceName, serviceKey, versionInfo, systemVersion, customUrl, latestVersionKey, firstVersionKey, Collections.emptyList());

	}

	/**
	 * Removes the given service name, version and path from the ServicePathTree
	 * 
	 * @param serviceName
	 *            name of the service that should be removed
	 * @param versionInfo
	 *            version of the service that should be removed
	 * @param customUrl
	 *            path of the service that should be removed
	 */
	public void removeFromTrie(String serviceName, String versionInfo, String customUrl, String latestVersionKey,
			String firstVersionKey) {
		if (customUrl != null && !customUrl.isEmpty()) {
			String pathAfterRemovingLeadingTrailingSlash = RuntimeHttpUtils.removeLeadingAndTrailingSlash(customUrl);
		    String[] individualPathMembers = pathAfterRemovingLeadingTrailingSlash.split("/");
		

			List<String> pathElements = new ArrayList<String>(Arrays.asList(individualPathMembers));
			// Matched segments are removed from pathElements. If no first-level segment matches,
			// the result is null and only the pruning below runs.
			NodeMatchResult matchingResult = getMatchingNode(pathElements);

			if (matchingResult != null) {
				Node matchingNode = matchingResult.matchingNode;
				if (matchingNode != null) {
					removeServiceAndVersionNodes(matchingNode, serviceName, versionInfo, latestVersionKey,
							firstVersionKey);
				}
			}
		} else {
			removeServiceAndVersionNodes(getRootNode(), serviceName, versionInfo, latestVersionKey, firstVersionKey);
		}

		// Prunes path nodes left without children. It starts below the root, so the root itself is
		// never removed.
		removeEmptyChilds(getRootNode().getNextNodes().iterator());
	}

	public void removeFromTrie(Service service, String customUrl, String latestVersionKey, String firstVersionKey) {
		removeFromTrie(service.getApiName(), service.getApiVersion(), customUrl, latestVersionKey, firstVersionKey);
	}

	/**
	 * Recursively removes the child node with no children except those of type
	 * SERVICE_NAME or of type VERSION
	 * 
	 * @param children
	 */
	private void removeEmptyChilds(final Iterator<Node> children) {
		while (children.hasNext()) {
			Node itrChild = children.next();
			NodeType type = itrChild.getType();

			// Path segment nodes are created untyped (see createNode). Any node that is neither
			// SERVICE_NAME nor VERSION is therefore treated as a path node and removed once it has
			// no children.
			if (NodeType.SERVICE_NAME != type && NodeType.VERSION != type) {
				if (itrChild.getNextNodes().isEmpty()) {
					// Removing through the iterator of the live child list detaches the node
					// without a ConcurrentModificationException.
					children.remove();
				} else {
					removeEmptyChilds(itrChild.getNextNodes().iterator());
					if (itrChild.getNextNodes().isEmpty()) {
						children.remove();
					}
				}
			}
		}
	}

	/**
	 * Removes the node of type SERVICE_NAME and VERSION from ServicePathTree
	 * 
	 * @param matchingNode
	 * @param serviceName
	 * @param version
	 */
	private void removeServiceAndVersionNodes(Node matchingNode, String serviceName, String version,
			String latestVersionKey, String firstVersionKey) {
		Node serviceNode = getChildNodeWithValue(matchingNode, serviceName);
		if (serviceNode == null) {
			return;
		}
		// A null key leaves the stored one unchanged.
		if (latestVersionKey != null)
			serviceNode.setLatestVersionKey(latestVersionKey);
		if (firstVersionKey != null)
			serviceNode.setOldVersionKey(firstVersionKey);
		Node versionNode = getChildNodeWithValue(serviceNode, version);

		// Removal is by identity. A null versionNode matches no child and leaves the children
		// unchanged.
		serviceNode.remove(versionNode);

		// The service node is removed only together with its last child.
		if (!serviceNode.hasChildren()) {
			matchingNode.remove(serviceNode);
		}
	}

	/**
	 * Creates a node of type SERVICE_NAME
	 * 
	 * @param parent
	 * @param path
	 * @return a node of type SERVICE_NAME
	 */
	private Node createServiceNameNode(Node parent, String path) {
		Node serviceNameNode = createNode(path);
		serviceNameNode.setType(NodeType.SERVICE_NAME);
		parent.add(serviceNameNode);
		return serviceNameNode;
	}

	/**
	 * Adds a node of type VERSION as a child of the given parent node, or sets the
	 * service key on the parent if no version is given
	 * 
	 * @param parent
	 * @param versionInfo
	 * @param serviceKey 
	 * @param systemVersion 
	 * @return a node of type VERSION, or null if no version is given
	 */
	private Node updateOrCreateVersionNode(Node parent, String versionInfo, String serviceKey, int systemVersion) {
		Node versionInfoNode = null;
		
		// Without a version, the key is stored on the service node itself and no VERSION child is
		// created.
		if(versionInfo != null) {
			versionInfoNode = getChildNodeWithValue(parent, versionInfo);
			
			if (versionInfoNode == null) {
				versionInfoNode = createNode(versionInfo);	
				versionInfoNode.setType(NodeType.VERSION);
				parent.add(versionInfoNode);
			}
			
			// An existing version node is reused, and its key and system version are overwritten.
			versionInfoNode.setServiceKey(serviceKey);
			versionInfoNode.setVersion(systemVersion);
		}else {
			parent.setServiceKey(serviceKey);
		}

		return versionInfoNode;
	}

	/**
	 * Creates a node with the given value and no type
	 * 
	 * @return a new Node
	 */
	@Override
	public Node createNode(String path) {
		// Trie.addToTrie also calls this override for path segments, so in this tree they never
		// get PARAMETER or CONSTANT. Callers set SERVICE_NAME or VERSION afterwards.
		Node newNode = new Node();
		newNode.setValue(path);
		return newNode;
	}

	/**
	 * method which gives a text representation of the tree. for debugging purpose
	 * only.
	 * 
	 * @return
	 */
	public String dumpNodes() {
		StringBuilder sb = new StringBuilder();
		Node root = getRootNode();
		int indent = 0;
		dumpNodes(sb, root, indent);
		return sb.toString();
	}

	private void dumpNodes(StringBuilder sb, Node root, int indent) {
		for (int i = 0; i < indent; i++) {
			sb.append(" ");
		}
		sb.append(root);
		sb.append("\n");
		// Each level adds three spaces. For example, a version node under a service node under one
		// path segment prints at indent 9.
		indent += 3;
		Collection<Node> children = root.getNextNodes();
		for (Node child : children) {
			dumpNodes(sb, child, indent);
		}
	}

	public Collection<Node> getAllNodes() {
		Collection<Node> nodes = new ArrayList<Node>();
		Node root = getRootNode();
		// Walks in pre-order and excludes the root itself.
		collectNodes(root, nodes);
		return nodes;
	}

	private void collectNodes(Node root, Collection<Node> nodes) {
		Collection<Node> children = root.getNextNodes();
		for (Node child : children) {
			nodes.add(child);
			collectNodes(child, nodes);
		}
	}
}
