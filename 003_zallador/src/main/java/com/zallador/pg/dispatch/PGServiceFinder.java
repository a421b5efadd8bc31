package com.zallador.pg.dispatch;

import com.zallador.pg.dispatch.model.Node;
import com.zallador.pg.dispatch.model.NodeType;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.ServiceManager;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisService;
import org.apache.axis2.engine.AxisConfiguration;

/**
 * A service finder that resolves services from the request path using the service path tree.
 */
public class PGServiceFinder extends AbstractServiceFinder
{

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PGServiceFinder.class,
            ILoggerProvider.LoggingFacility.GATEWAY_COMMONS);

    private static final PGLogger LOGGER = LOG_RES.logger();

    private ServiceManager customServiceManager = null;

    /**
     * To check whether the API versioning path included is a valid basePath according the URL maps to the XSD/WSDL case
     */
    private boolean isInValidAPIVersion(final MessageContext messageContext, final Node nodeMatching,
            final List<String> pathElementsCollection)
    {

        // check for REST
        boolean isRest = messageContext.isDoingREST();
        if (!isRest)
        {
            Boolean isRawXML = (Boolean) messageContext.getProperty("isRawXML");
            isRest = isRawXML != null && isRawXML.booleanValue();
        }
        LOGGER.debugString("PGServiceFinder.isInValidAPIVersion: isRest: " + isRest + ", pathElementsCollection: "
                + pathElementsCollection);
        if (!isRest && !pathElementsCollection.isEmpty())
        {
            String reqUrl = (String) messageContext.getProperty("TransportInURL");

            // Check for request URL either ends with .xsd or ?wsdl or ?xsd or ?policy
            if (HttpUtils.isXSDRequest(reqUrl) || HttpUtils.isWSDLRequest(reqUrl)
                    || HttpUtils.isSubsequentWSDLRequest(reqUrl))
            {
                Collection<Node> nextNodes = nodeMatching.getNextNodes();
                for (Node eachNode : nextNodes)
                {

                    // Check for matched node part path another matching path
                    if (pathElementsCollection.get(0).equals(eachNode.getServiceKey())) { return false; }
                }
                return true;
            }
        }
        return false;

    }

    /**
     * getMatchingNode removes every path element it consumes. After the walk,
     * pathElementsCollection holds only the unmatched remainder, which isInValidAPIVersion then
     * inspects.
     */
    @Override
    public PGServiceFindResult findServiceFromURL(final MessageContext messageContext,
            final List<String> pathElementsCollection) throws AxisFault
    {

        AxisService service = null;
        PGServiceFindResult findResult = new PGServiceFindResult();
        ServiceManager serviceManager = getServiceManager();
        if (serviceManager != null) // safety measure
        {

            ServicePathTree trieNode = serviceManager.getServiceTree();

            Node nodeMatching = getMatchingNode(trieNode.getRootNode(), pathElementsCollection,
                    messageContext.isDoingREST());

            // Effectively final copy so the debug lambda can capture it.
            final Node nodeMatchingFinal = nodeMatching;

            LOGGER.debugString(() -> "PGServiceFinder.findServiceFromURL(): nodeMatching: " + nodeMatchingFinal
                    + ", #pathElementsCollection: " + pathElementsCollection.size());

            // return if no matching node or matching node is root or has null type
            if (nodeMatching == null || nodeMatching.isRoot() || nodeMatching.getType() == null) { return findResult; }

            LOGGER.debugString(() -> "PGServiceFinder.findServiceFromURL(): switch to type: " + nodeMatchingFinal.getType());

            switch (nodeMatching.getType())
            {

                // The path named the service but no version, so the version is chosen by the
                // default-version setting.
                case SERVICE_NAME:
                    if (isInValidAPIVersion(messageContext, nodeMatching, pathElementsCollection))
                    {
                        return findResult;
                    }

                    service = getServiceVersion(nodeMatching, messageContext.getConfigurationContext());

                    break;
                // The path named a version explicitly. This is recorded in pg.isVersionIncluded.
                case VERSION:

                    messageContext.setProperty("pg.isVersionIncluded", true);

                    Service tempService = MessageContextUtils.getService(nodeMatching.getServiceKey());

                    if (tempService != null)
                    {
                        // if service has a service Id, look for service with that id
                        service = getServiceForName(tempService.getAxisServiceId(),
                                messageContext.getConfigurationContext());

                    }
                    else
                    {

                        service = getServiceForName(nodeMatching.getServiceKey(), messageContext.getConfigurationContext());
                    }
                    break;
                default:
                    break;
            }
            findResult = new PGServiceFindResult(service, getServiceKey(nodeMatching));

        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debugString("PGServiceFinder.findServiceFromURL(): " + findResult);
        }

        return findResult;
    }

    /**
     * When the node has no key of its own, the key of the first child that has one is used, in the
     * children's collection order. Returns null if no node has a key.
     */
    private String getServiceKey(final Node currNode)
    {
        String serviceKey = currNode.getServiceKey();
        if (serviceKey == null)
        {
            Collection<Node> childNodes = currNode.getNextNodes();
            for (Node childNode : childNodes)
            {
                if (childNode.getServiceKey() != null)
                {
                    serviceKey = childNode.getServiceKey();
                    break;
                }
            }
        }
        return serviceKey;
    }

    /**
     * Find service key from URL.
     * 
     * @param pathElementsCollection the request path elements, e.g. /x/y/z
     * @return the node with the service key
     */
    public Node findServiceFromURL(final List<String> pathElementsCollection, final boolean isREST)
    {

        ServiceManager serviceManager = getServiceManager();
        Node nodeMatching = null;
        if (serviceManager != null) // safety measure
        {
            ServicePathTree trieNode = serviceManager.getServiceTree();

            nodeMatching = getMatchingNode(trieNode.getRootNode(), pathElementsCollection, isREST);
        }
        return nodeMatching;
    }

    public AxisService getServiceForName(String serviceName, ConfigurationContext configurationContext)
            throws AxisFault
    {
        AxisConfiguration registry = configurationContext.getAxisConfiguration();
        AxisService result = registry.getService(serviceName);
        LOGGER.debugString(() -> "PGServiceFinder.getServiceForName(): return service: " + result);
        return result;
    }

    /**
     * Key priority: the latest or first version key, depending on isLatestVersionDefault(), then
     * the node's own key. Returns null when there is no key or no Service is registered under it.
     */
    public AxisService getServiceVersion(Node matchingNode, ConfigurationContext configurationContext)
            throws AxisFault
    {

        String serviceKey = getLatestOrOldVersionKey(matchingNode);

        // fall back to the node's own service key
        if (serviceKey == null)
        {
            serviceKey = matchingNode.getServiceKey();
        }

        AxisService serviceToReturn = null;
        if (serviceKey != null)
        {

            Service pgService = MessageContextUtils.getService(serviceKey);

            if (pgService != null)
            {
                // if service has a service Id, look for service with that id
                serviceToReturn = getServiceForName(pgService.getAxisServiceId(), configurationContext);
            }

        }

        if (LOGGER.isDebugEnabled())
        {
            LOGGER.debugString("PGServiceFinder.getServiceVersion(): return service: " + serviceToReturn);
        }

        return serviceToReturn;

    }

    private String getLatestOrOldVersionKey(Node matchingNode)
    {
        boolean isLatestVersionDefault = isLatestVersionDefault();

        return isLatestVersionDefault ? matchingNode.getLatestVersionKey() : matchingNode.getFirstVersionKey();
    }

    /**
     * Recursive descent. The head element must exist, because get(0) throws on an empty list. When
     * no child matches, currentNode is returned, so a root result means that nothing matched. Each
     * matched element is removed before recursing.
     */
    private Node getMatchingNode(Node currentNode, List<String> pathElements, boolean isRest)
    {
        Node nodeToReturn = null;

        Collection<Node> childrenNodes = currentNode.getNextNodes();

        String currentPathString = pathElements.get(0);

        try
        {

            // URL decoding also turns "+" into a space, so "my+api" and "my%20api" both match "my
            // api".
            currentPathString = URLDecoder.decode(currentPathString, "UTF-8");

        }
        catch (UnsupportedEncodingException | IllegalArgumentException e)
        {
            // just go with the default currentPathString value
        }

        // list to store matching nodes; with several matches prefer one matching the value as is
        List<Node> matchingNodesList = new ArrayList<Node>();

        for (Node child : childrenNodes)
        {
            if (isMatchingNode(child, currentPathString, isRest))
            {
                nodeToReturn = child;
                matchingNodesList.add(child);
            }
        }
        // Several children can match, for example one after a binding suffix is stripped. The last
        // child that matches the decoded value as is wins; otherwise the last matching child
        // stays.
        if (matchingNodesList.size() > 1)
        {
            for (Node node : matchingNodesList)
            {
                if (node.matchValue(currentPathString))
                {
                    nodeToReturn = node;
                }
            }

        }

        // if we have not matched a node return current node
        if (nodeToReturn == null)
        {
            return currentNode;
        }

        // service key could have been "A.B" so "A" is the serviceKey and "B"
        // is
        // the SOAP binding name. Case "A" the serviceKey is not null. But it
        // does not
        // stop us to look for a value pointing further
        // to path which has no serviceKey. For this we go forward and remove
        // the
        // first element of the list if further matches are possible
        pathElements.remove(0);
        if (!pathElements.isEmpty() && !nodeToReturn.getNextNodes().isEmpty())
        {
            // This may rewrite the next element, for example "v1.SoapBinding" to "v1", before it
            // is matched at the next level.
            checkCustomEndpointPathElements(nodeToReturn, pathElements);
            return getMatchingNode(nodeToReturn, pathElements, isRest);
        }

        return nodeToReturn;
    }

    /**
     * Given a service node and the provided path value, see if the value matches
     *
     */
    private boolean isMatchingNode(Node node, String valueToBeMatched, boolean isRest)
    {
        boolean isMatch = false;
        // matchValue
        if (node.getType() != null)
        {
            // first check forSOAP logical service
            if (node.getType().equals(NodeType.SERVICE_NAME))
            {
                // the value may be "<serviceName>.<soapBinding>", so the bindings attached to the service are
                // factored in too
                String bindingRemovedServiceName = valueToBeMatched;
                // if not REST and the value does not match as is, remove the binding name if present
                if (!isRest && !node.matchValue(valueToBeMatched))
                {
                    bindingRemovedServiceName = removeBindingIfPresent(bindingRemovedServiceName,
                            node.getBindingNames());
                }
                if (node.matchValue(bindingRemovedServiceName))
                {
                    isMatch = true;
                }
            }
            else
            {
                if (node.matchValue(valueToBeMatched))
                {
                    isMatch = true;
                }
            }

        }
        else
        {
            if (node.matchValue(valueToBeMatched))
            {
                isMatch = true;
            }
        }
        return isMatch;
    }

    /**
     * Strips the text after the last "." when it is a known binding name, or when the node lists
     * no bindings at all. For example, "Orders.Soap12" gives "Orders". A value without "." comes
     * back unchanged.
     */
    private String removeBindingIfPresent(String valueToBeMatched, List<String> bindingNames)
    {
        String returnString = null;

        // check if the request path has an extension
        int periodIndex = valueToBeMatched.lastIndexOf('.');
        if (periodIndex != -1)
        {
            // check if the part after the "." is a known binding name. If so remove it, otherwise this is not a
            // SOAP binding name. So ignore it
            if (bindingNames.isEmpty() || bindingNames.contains(valueToBeMatched.substring(periodIndex + 1)))
            {
                returnString = valueToBeMatched.substring(0, periodIndex);
            }
            else
            {
                returnString = valueToBeMatched;
            }
        }
        else
        {
            returnString = valueToBeMatched;
        }

        return returnString;
    }

    /**
     * does the following: 1) check if context path has binding names 2) check if nextpath ends with binding name built
     * using service name + bindingname 3) remove the binding name if it is found and put the remaining string as
     * context path
     * 
     * @param node
     * @param pathElements
     */
    private void checkCustomEndpointPathElements(Node node, List<String> pathElements)
    {
        List<String> bindings = node.getBindingNames();

        if (bindings != null && NodeType.SERVICE_NAME.equals(node.getType()))
        {
            String nextPath = pathElements.get(0);
            for (String binding : bindings)
            {
                String pattern = "." + binding;

                if (nextPath.endsWith(pattern))
                {
                    // match it and remove binding
                    String versionPart = nextPath.substring(0, nextPath.length() - pattern.length());

                    // An element that is only ".<binding>" would become empty, so it is left as
                    // is. Only the first binding that matches is applied.
                    if (!versionPart.isEmpty())
                    {
                        pathElements.remove(0);
                        pathElements.add(0, versionPart);
                        return;
                    }
                }
            }
        }
    }

    /**
     * This is a lookup method that will find and return the service with the specified service key. Or return
     * <code>null</code> if not found.
     * 
     * @param serviceKey the service key identifier
     * @return the service entry otherwise null
     */
    public Service getServiceByKey(final String serviceKey)
    {
        ServiceManager serviceManager = getServiceManager();
        // Linear scan by identifier. serviceKey must not be null, since equals is called on it.
        for (Service service : serviceManager.getServices())
        {
            String k = service.getIdentifier();
            if (serviceKey.equals(k)) { return service; }
        }
        return null;
    }

    public ServicePathTree getServicePathTree()
    {
        ServiceManager serviceManager = getServiceManager();
        return serviceManager.getServiceTree();
    }

    public void setCustomServiceManager(final ServiceManager customServiceManager)
    {
        this.customServiceManager = customServiceManager;
    }

    /**
     * A manager set through setCustomServiceManager overrides the "pgServiceManager" bean.
     * Otherwise the bean is looked up again on every call.
     */
    private ServiceManager getServiceManager()
    {
        return this.customServiceManager != null ? this.customServiceManager
                : (ServiceManager) BeanConfigUtil.getInstance().getBean("pgServiceManager");
    }

}
