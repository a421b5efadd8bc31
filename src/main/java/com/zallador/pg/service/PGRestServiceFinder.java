/*
 * Maps a request URL to a service: the leading directive is stripped, the query and fragment are
 * split off, and the rest is walked segment by segment through the service path trie to the
 * deepest matching node. That node supplies the service key, and the path is split at the match
 * point into service and resource paths, returned as a ServiceFinderMatch. Directive and trie must
 * be set before lookups; with a null directive, startsWith throws.
 */
package com.zallador.pg.service;

import com.zallador.pg.dispatch.Node;
import com.zallador.pg.dispatch.NodeType;
import com.zallador.pg.dispatch.PGServicePathTrie;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;

import java.util.Collection;
import java.util.Properties;

public class PGRestServiceFinder {

    private String directive;
    private PGServicePathTrie serviceTree;

    public ServiceFinderMatch findServiceFromURL(String url) {
        url = removeDirectivePart(url);
        String resourcePath = url;
        String queryOption = null;
        String fragmentOption = null;
        // Example: "/orders/v1/items?x=1#f" gives resource path "/orders/v1/items", query "?x=1"
        // and fragment "#f", each keeping its separator; indexOf with a -1 start searches from the
        // beginning.
        int queryPos = url.indexOf('?');
        int fragmentPos = url.indexOf('#', queryPos);
        if (fragmentPos >= 0 || queryPos >= 0) {
            int resourceEnd = queryPos == -1 ? fragmentPos : queryPos;
            int queryEnd = fragmentPos == -1 ? url.length() : fragmentPos;
            resourcePath = url.substring(0, resourceEnd);
            queryOption = queryPos == -1 ? null : url.substring(resourceEnd, queryEnd);
            fragmentOption = fragmentPos == -1 ? null : url.substring(queryEnd, url.length());
        }
        return resolve(resourcePath, queryOption, fragmentOption);
    }

    private String removeDirectivePart(String path) {
        int offset = 0;
        // Leading slashes are skipped, so "/mediator/x" and "mediator/x" both become "/x", keeping
        // the slash after the directive.
        while (offset < path.length() && path.charAt(offset) == '/') {
            ++offset;
        }
        if (path.startsWith(directive, offset)) {
            return path.substring(offset + directive.length());
        }
        return path;
    }

    private ServiceFinderMatch resolve(String path, String queryOption, String fragmentOption) {
        // find the matching nodes
        Object[] match = getMatchingNode(getServiceTree().getRootNode(), path, 0);
        // extract objects from the result
        int servicePartEnd = (Integer) match[0];
        Node matchingNode = (Node) match[1];
        String serviceKey = getServiceKey(matchingNode);
        boolean versionIncluded = matchingNode.getType() == NodeType.VERSION;
        String servicePath = path.substring(0, servicePartEnd);
        String resourcePath = path.substring(servicePartEnd);
        return new ServiceFinderMatch(directive, resourcePath, servicePath, queryOption, fragmentOption, serviceKey, versionIncluded);
    }

    private Object[] getMatchingNode(Node node, String path, int fromIndex) {
        Collection<Node> children = node.getNextNodes();
        // Stops at a leaf or at the end of the path, returning the index where the unmatched text
        // begins together with the last matched node.
        if (children.isEmpty() || fromIndex >= path.length()) {
            return new Object[] {fromIndex, node};
        }
        int toIndex = path.indexOf('/', fromIndex);
        toIndex = toIndex == -1 ? path.length() : toIndex;
        String currentPath = path.substring(fromIndex, toIndex);
        Node matchedNode = null;
        // An empty segment comes from a slash, which is stepped over without moving down the trie;
        // a named segment must equal a child's value exactly. Example: with orders then v1 as a
        // leaf, "/orders/v1/items" stops at index 10, giving service path "/orders/v1" and
        // resource "/items".
        if(!currentPath.isEmpty()) {
            for (Node child : children) {
                if (child.getValue().equals(currentPath)) {
                    matchedNode = child;
                    break;
                }
            }
            if (matchedNode == null) {
                return new Object[] {fromIndex, node};
            }
        } else {
            ++toIndex; // skip the '/' char
            matchedNode = node;
        }
        return getMatchingNode(matchedNode, path, toIndex);
    }

    private String getServiceKey(Node node) {
        if (node.getType() != NodeType.VERSION) {
            // Non-version nodes choose the old or latest version key per the setting below,
            // falling back to the node's own service key when that key is null.
            boolean isOldVersion = getVersionDecision();
            String versionKey = (isOldVersion) ? node.getOldVersionKey() : node.getLatestVersionKey();
            return (versionKey == null) ? node.getServiceKey() : versionKey;
        } else {
            return node.getServiceKey();
        }
    }

    private boolean getVersionDecision() {
        // Defaults to the old version when properties are absent or the property is unset; any
        // value other than "true", ignoring case, selects the latest.
        boolean isOldVersion = true;
        Properties allMediatorProperties = PGPropertyPlaceholderConfigurer.getAllProperties();
        if (allMediatorProperties != null) {
            String property = allMediatorProperties.getProperty("pg.default.enable.oldVersion");
            if (property != null) {
                isOldVersion = Boolean.parseBoolean(property);
            }
        }
        return isOldVersion;
    }

    public void setDirective(String directive) {
        // Null, empty, or values containing "pg.mediator.directive" fall back to "mediator".
        if (directive != null && !directive.isEmpty() && directive.indexOf("pg.mediator.directive") == -1) {
            this.directive = directive;
        } else {
            this.directive = "mediator";
        }
    }

    public String getDirective() {
        return directive;
    }

    public void setServiceTree(PGServicePathTrie serviceTree) {
        this.serviceTree = serviceTree;
    }

    public PGServicePathTrie getServiceTree() {
        return serviceTree;
    }
}
