/*
 * Maps a request path onto a service registered in a ServicePathTree. findServiceFromURL strips
 * the directive prefix and splits off the query and fragment. resolve then walks the tree from its
 * root one path segment at a time, and the node and index where it stops split the path into a
 * service part and a resource part. The service key comes from that node, and configuration picks
 * the latest or old version unless the node itself is a version.
 */
package com.zallador.pg.dispatch;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.EncodingUtils;

import java.util.Collection;

/**
 * Service resolver class for a RESTful alias
 * 
 *
 */
public class RestServiceFinder extends AbstractServiceFinder {

    protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

    protected static final ILogger logger = LOG_RES.logger();

    public static final String BEAN_NAME = "restServiceFinder";

    public RestServiceFinder() {
        // With the default empty directive, removeDirectivePart only strips leading slashes,
        // because every string starts with the empty string.
        this.directive = "";
    }

    public RestServiceFinder(final String directive) {

        this();

        // Leading slashes are dropped so the directive is compared after a path's own leading
        // slashes: "/gql" is stored as "gql".
        int off = getRawPathOffset(directive);
        this.directive = directive.substring(off);
    }

    public ServiceFinderMatch findServiceFromURL(String file) {

        file = removeDirectivePart(file);
        String resourcePath = file;
        String queryOption = null;
        String fragmentOption = null;
        // servicePath/resourcePath?queryParams#fragment

        int queryPos = file.indexOf('?');
        // The search for '#' starts at the '?' position; with no '?' the index is -1, which
        // String.indexOf treats as 0. For "orders/12?x=1#top" this gives resource path
        // "orders/12", query "?x=1" and fragment "#top", each keeping its marker character.
        int fragmentPos = file.indexOf('#', queryPos);
        if (fragmentPos >= 0 || queryPos >= 0) {
            int resourceEnd = queryPos == -1 ? fragmentPos : queryPos;
            int queryEnd = fragmentPos == -1 ? file.length() : fragmentPos;

            resourcePath = file.substring(0, resourceEnd);
            queryOption = queryPos == -1 ? null : file.substring(resourceEnd, queryEnd);
            fragmentOption = fragmentPos == -1 ? null : file.substring(queryEnd, file.length());
        }

        return resolve(resourcePath, queryOption, fragmentOption);
    }

    private String removeDirectivePart(String path) {

        // For "//gql/svc" with directive "gql", offset is 2 and the result is "/svc"; the slash
        // after the directive stays and is skipped during matching.
        int offset = getRawPathOffset(path);

        if (path.startsWith(directive, offset)) {
            path = path.substring(offset + directive.length());
        }
        return path;
    }

    private int getRawPathOffset(final String path) {

        int offset = 0;

        for (; offset < path.length(); offset++) {
            char ch = path.charAt(offset);

            if (ch != '/') {
                break;
            }
        }
        return offset;
    }

    private ServiceFinderMatch resolve(final String path, final String queryOption, final String fragmentOption) {

        logger.traceString(() -> "resolve: path: " + path + ", queryOption: " + queryOption);
        logger.traceString(() -> "resolve: Current nodes:\n" + this.getServiceTree().dumpNodes());

        // Trace for "/svc/v1/items", where the root has child "svc" and that has a version child
        // "v1". The leading slash is skipped, "svc" matches up to index 4, the next slash is
        // skipped, and "v1" matches up to index 8. Since v1 has no children, the service path is
        // "/svc/v1" and the resource path is "/items".
        MatchingNode matchingNodes = getMatchingNode(this.getServiceTree().getRootNode(), path, 0);
        int servicePartEnd = matchingNodes.getServicePartEnd();
        Node matchingNode = matchingNodes.getMatchingNode();

        String serviceKey = getServiceKey(matchingNode);
        boolean versionIncluded = matchingNode.getType() == NodeType.VERSION;
        String servicePath = path.substring(0, servicePartEnd);
        String resourcePath = path.substring(servicePartEnd);
        logger.traceString(() -> "resolve: serviceKey: " + serviceKey + ", resourcePath: " + resourcePath + ", matchingNode: " + matchingNode);

        return new ServiceFinderMatch(directive, resourcePath, servicePath, queryOption, fragmentOption, serviceKey, versionIncluded);
    }

    private MatchingNode getMatchingNode(Node node, String path, int fromIndex) {
        // If url size is empty then exit
        // if there is no next child , ret current node
        Collection<Node> children = node.getNextNodes();

        // Recursion ends when the node has no children or the path is used up. At the root, a
        // child with an empty value and type SERVICE_NAME is returned instead of the root itself.
        if (children.isEmpty() || fromIndex >= path.length()) {
            MatchingNode matchingnode = new MatchingNode();
            matchingnode.setServicePartEnd(fromIndex);
            matchingnode.setMatchingNode(node);
            Node emptyServiceNameNode = getEmptyServiceNameNode(node);
            if (emptyServiceNameNode != null) {
                matchingnode.setMatchingNode(emptyServiceNameNode);
            }
            return matchingnode;
        }

        int toIndex = path.indexOf('/', fromIndex);
        toIndex = toIndex == -1? path.length():toIndex;

        Node matchedNode = null;

        if (toIndex != fromIndex) {

            String trailPath = path.substring(fromIndex);

            // Child values are compared against the decoded remainder, while positions are still
            // taken from the raw path.
            trailPath = EncodingUtils.decodeUTF8String(trailPath);
            for (Node child : children) {

                int valueLng = child.getValue().length();
                // A child matches only if its value is followed by the end of the path or by '/',
                // so "svc" does not match "svcx". The first match in the children's iteration
                // order is taken.
                if (trailPath.startsWith(child.getValue()) && (trailPath.length() == valueLng || trailPath.charAt(valueLng) == '/')) {
                    matchedNode = child;
                    toIndex = getNextPostionInPath(child, path, fromIndex);
                    break;
                }
            }

            // With no matching child, matching stops at this node. The exception is the root,
            // which falls back to its empty-named service child without consuming any of the path.
            if (matchedNode == null) {
                Node emptyServiceNameNode = getEmptyServiceNameNode(node);
                if (emptyServiceNameNode == null) {
                    MatchingNode matchingnode = new MatchingNode();
                    matchingnode.setServicePartEnd(fromIndex);
                    matchingnode.setMatchingNode(node);
                    return matchingnode;
                } else {
                    matchedNode = emptyServiceNameNode;
                    toIndex = fromIndex;
                }
            }
        } else {
            // A slash at fromIndex is consumed without moving in the tree, so leading or doubled
            // slashes are skipped one at a time.
            toIndex++;
            matchedNode = node;
        }

        
        return getMatchingNode(matchedNode, path, toIndex);
    }

    private Node getEmptyServiceNameNode(Node node) {
        if (node.isRoot()) {
            Collection<Node> children = node.getNextNodes();
            for (Node child : children) {
                if (child.getValue().length() == 0 && child.getType() == NodeType.SERVICE_NAME) {
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Returns the index of the slash that ends a child value which may span several segments, or
     * the path length if there is none. Value "a/b" in "a/b/c" from index 0 skips the slash at 1
     * and returns 3.
     */
    private int getNextPostionInPath(Node child, String path, int fromIndex) {

        String[] sp = child.getValue().split("/");
        int offset = sp.length - 1;
        
        while (true) {
            int off = path.indexOf('/', fromIndex);
            if (off < 0)
                return path.length();
            if (offset == 0)
                return off;
            fromIndex = off + 1;
            offset--;
        }

    }

    /**
     * For a node that is not of type VERSION, picks the latest or old version key according to
     * isLatestVersionDefault and falls back to the node's own service key when that key is null. A
     * VERSION node uses its service key directly.
     */
    private String getServiceKey(Node node) {

        String versionKey;
        boolean isVersionSpecific = node.getType() != NodeType.VERSION;
        if(isVersionSpecific){
            boolean isLatestVersionDefault = isLatestVersionDefault();
            versionKey = isLatestVersionDefault?node.getLatestVersionKey():node.getOldVersionKey();
            if(versionKey == null)versionKey = node.getServiceKey();
        } else {
            versionKey = node.getServiceKey();
        }
        return versionKey;
    }

    private String directive;

    private ServicePathTree serviceTree = new ServicePathTree();

    public void setDirective(String directive) {
        this.directive = directive;
    }

    public String getDirective() {
        return directive;
    }

    public void setServiceTree(ServicePathTree serviceTree) {
        this.serviceTree = serviceTree;
    }

    public ServicePathTree getServiceTree() {
        return this.serviceTree;
    }

}
