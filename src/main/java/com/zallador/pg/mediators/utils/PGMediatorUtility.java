/*
 * Static helpers for Synapse mediators that find and strip the client's API key, read request
 * headers, compile XPath expressions and evaluate them against requests and native faults, and
 * build per-service values. The API key is read from a configurable header that falls back to the
 * default header, or from the URL query. For the query case, fromToUrl records the key in the
 * pg.apiKey.headerParam property, and for Axis2 contexts it rewrites the To address without the
 * key and drops an APIKey child from the body. XPath evaluation reads REST bodies directly; for
 * Axis2 contexts it uses the JSON string cached by RESTUtil when isContentCached allows, and
 * otherwise the SOAP envelope.
 */
package com.zallador.pg.mediators.utils;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.PGService;
import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.Service;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.MessageContextUtils;
import com.zallador.pg.util.spring.PGPropertyPlaceholderConfigurer;
import com.webmethods.core.util.StringUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.ByteArrayInputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.StAXUtils;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;

public class PGMediatorUtility {

    private static final QName XPATH_ATTR_Q = new QName("xpath");

    /**
     * Child elements in the Synapse namespace with this local name declare prefixes for an
     * expression, each through the prefix and uri attributes named by the two QNames below.
     */
    private static final QName NS_Q =
            new QName("http://ws.apache.org/ns/synapse", "namespace");

    private static final QName PREFIX_ATTR_Q = new QName("prefix");

    private static final QName URI_ATTR_Q = new QName("uri");

    /**
     * Filled on the first call to getRESTMethods, after which every caller gets this same list
     * object.
     */
    private static List<String> REST_METHODS = null;

    /**
     * Gets the client's AppKey credential from the fixed request header.
     * 
     * @return The API key configured for the application or NULL if request has no AppKey
     */
    public static String getApiKeyFromRequest(MessageContext synCtx) {
        // Get the client's api key header

        Map<String, String> headers = HttpUtils.getRequestHeaders(synCtx);

        // With no request headers there can be no key, so null is returned before the gateway
        // configuration is read.
        if (headers == null || headers.isEmpty()) {
            return null;
        }

        // A configured custom header name takes precedence, but the default name is still tried
        // below when the custom header is absent or empty, so a client sending either header is
        // accepted.
        String headerName = "x-CentraSite-APIKey";
        String customApiKeyHeader = PolicyGateway.getInstance().getCustomApiKeyHeader();
        if (StringUtils.isNotEmpty(customApiKeyHeader)) {
            headerName = customApiKeyHeader;
        }

        String value = HttpUtils.getHeaderValue(headers, headerName, null);
        if (StringUtils.isEmpty(value)) {
            // try the default value if custom API key header does not exist
            value = HttpUtils.getHeaderValue(headers, "x-CentraSite-APIKey", null);
        }

        return value;
    }

    /**
     * Removes the API key (if any) from the message. Should be called after any policy enforcement code that use the API key.
     * 
     * @param synCtx
     */
    public static void removeApiKeyFromHeader(MessageContext synCtx) {
        // Get the client's api key header
        Map<String, String> headers = HttpUtils.getHeaders(synCtx);

        // This uses getHeaders rather than getRequestHeaders and returns only on null, so an empty
        // map still goes through the removal attempts.
        if (headers == null) {
            return;
        }

        String headerName = "x-CentraSite-APIKey";
        String customApiKeyHeader = PolicyGateway.getInstance().getCustomApiKeyHeader();
        if (StringUtils.isNotEmpty(customApiKeyHeader)) {
            headerName = customApiKeyHeader;
        }

        // The default header is tried only when removeHeader reports false for the configured
        // name.
        if (!HttpUtils.removeHeader(headers, headerName)) {
            // try the default value if custom API key header doesn't exists
            HttpUtils.removeHeader(headers, "x-CentraSite-APIKey");
        }
    }

    public static String getHeaderValue(MessageContext synCtx, String headerName) {
        Map<String, String> headers = HttpUtils.getRequestHeaders(synCtx);

        if (headers == null || headers.isEmpty()) {
            return null;
        }

        // Returns null both when the request has no headers and when the named header is absent.
        return headers.get(headerName);
    }

    /**
     * Reads the API key from the query of the request address, which is the To address for Axis2
     * contexts and the TransportInURL property otherwise. When the query has no key, it falls back
     * to the value an earlier call stored under pg.apiKey.headerParam.
     */
    public static String getApiKeyFromHeader(MessageContext synCtx) {

        String returnString = null;

        String address = (synCtx instanceof Axis2MessageContext) ? synCtx.getTo().getAddress()
                : (String) synCtx.getProperty("TransportInURL");
        int paramterIndex = address.indexOf("?") + 1;
        String paramters = address.substring(paramterIndex);

        if (paramters == null) {
            return null;
        }

        String keyValue[] = paramters.split("&");
        if (keyValue != null && keyValue.length > 0) {
            List<String> asList = Arrays.asList(keyValue);
            returnString = fromToUrl(synCtx, asList);
        }

        // After fromToUrl has stripped the key from the address, a later call finds no key in the
        // query and recovers it from the property saved at that time.
        if (returnString == null) {
            returnString = (String) MessageContextUtils.getProperty(synCtx, "pg.apiKey.headerParam");

        }

        return returnString;
    }

    /**
     * This method takes care of removal of APIKey param from the list of stirngs.
     * 
     * @param synCtx
     * @param allQueryParams
     * @return
     */
    protected static String fromToUrl(MessageContext synCtx, List<String> allQueryParams) {
        // Only the first APIKey parameter, matched ignoring case, becomes the result; any later
        // one is kept in tempList like every other parameter, and tempList keeps the original
        // order.
        String returnString = null;
        boolean isAPIKeyParamPresent = false;

        List<String> tempList = new ArrayList<String>();
        for (String queryParam : allQueryParams) {
            // The split limit of 2 keeps any further '=' inside the value, so 'APIKey=a=b' yields
            // the key 'a=b'.
            String keyAndValue[] = queryParam.split("=", 2);
            // A parameter with no "=" or an empty value, such as "flag" or "a=", is never taken as
            // the key but is copied to tempList, so a URL rewrite keeps it.
            if (keyAndValue != null && keyAndValue.length > 1 && !keyAndValue[1].isEmpty()) {
                if (!isAPIKeyParamPresent && isAPIKeyHeaderParam(keyAndValue[0])) {
                    isAPIKeyParamPresent = true;
                    returnString = keyAndValue[1];
                } else {
                    tempList.add(queryParam);
                }
            } else {
                tempList.add(queryParam);
            }
        }

        // When no key is found, neither the property nor the address changes, and null is
        // returned.
        if (isAPIKeyParamPresent) {
            MessageContextUtils.setProperty(synCtx, "pg.apiKey.headerParam", returnString);
            // Now modify the URL so that user doesn't see the APIKey URL parameter in the URL.
            if (synCtx instanceof Axis2MessageContext) {
                removeAPIKeyURLParameter(synCtx, tempList);
            }
        }

        return returnString;
    }

    /**
     * Rebuilds the To address from the remaining parameters and then detaches an APIKey element
     * from the body. This is skipped only when pg.apikey.removeParameter is set to a value other
     * than true in any case; an unset property means remove.
     */
    private static void removeAPIKeyURLParameter(MessageContext synCtx, List<String> urlInputParameters) {
        // First remove from Address
        boolean shldRemoveAPIKeyHeader = true;
        Properties cfgProps = PGPropertyPlaceholderConfigurer.getAllProperties();
        if (cfgProps != null && cfgProps.getProperty("pg.apikey.removeParameter") != null)
            shldRemoveAPIKeyHeader = Boolean.parseBoolean(cfgProps.getProperty("pg.apikey.removeParameter"));

        if (shldRemoveAPIKeyHeader) {
            String address = synCtx.getTo().getAddress();
            int paramterIndex = address.indexOf("?");
            int whereToEnd = ((urlInputParameters.isEmpty()) ? paramterIndex : (paramterIndex + 1));
            String mainAddress = address.substring(0, whereToEnd);
            String queryParams = constructQueryParams(urlInputParameters);
            String finalAddress = mainAddress + queryParams;
            synCtx.getTo().setAddress(finalAddress);

            removeAPIKeyFromMessageBody(synCtx);
        }
    }

    /**
     * Looks only at the direct children of the first body element and detaches the first whose
     * local name is APIKey in any case; namespaces are not compared, and deeper or later matches
     * stay in place.
     */
    private static void removeAPIKeyFromMessageBody(MessageContext synCtx) {
        OMElement firstElement = null;
        if ((synCtx.getEnvelope() != null) && (synCtx.getEnvelope().getBody() != null)) {
            firstElement = synCtx.getEnvelope().getBody().getFirstElement();
        }
        if (firstElement != null) {
            Iterator iter = firstElement.getChildElements();
            while (iter.hasNext()) {
                OMElement element = (OMElement) iter.next();

                if ("APIKey".equalsIgnoreCase(element.getLocalName())) {
                    element.detach();
                    break;
                }
            }
        }
    }

    /**
     * Joins the parameters with '&' and adds no leading '?', which the caller keeps in its prefix;
     * ['a=1', 'b=2'] gives 'a=1&b=2'.
     */
    private static String constructQueryParams(List<String> tempList) {
        if (tempList.isEmpty()) {
            return "";
        }

        StringBuilder returnString = new StringBuilder();
        Object queryParamsAsArray[] = tempList.toArray();
        for (int i = 0; i < (queryParamsAsArray.length - 1); i++) {
            returnString.append(queryParamsAsArray[i]).append("&");
        }
        returnString.append(queryParamsAsArray[queryParamsAsArray.length - 1]);

        return returnString.toString();
    }

    private static boolean isAPIKeyHeaderParam(String queryParamName) {
        return "APIKey".equalsIgnoreCase(queryParamName);
    }

    /**
     * Utility method to process the xpath
     */
    @SuppressWarnings("unchecked")
    public static String processXPath(OMElement el, Class callerClass, WmJournalLogger log, Map<String, String> nsMap) {

        // First get any namespaces.
        for (Iterator nsIter = el.getChildrenWithName(NS_Q); nsIter.hasNext();) {
            OMElement nsEl = (OMElement) nsIter.next();
            String prefix = nsEl.getAttributeValue(PREFIX_ATTR_Q);
            String uri = nsEl.getAttributeValue(URI_ATTR_Q);
            // Declarations go into the caller's map, so nsMap must be mutable and a repeated
            // prefix keeps the last uri read.
            nsMap.put(prefix, uri);
            log.debug("0070.0028", new Object[] { prefix, uri });
        }

        String xpathExpr = el.getAttributeValue(XPATH_ATTR_Q);
        // An invalid expression stops deployment with a DeploymentException naming callerClass; a
        // valid one is returned as its text, and the SynapseXPath compiled for the check is
        // discarded.
        verifyXPath(xpathExpr, callerClass, log);

        return xpathExpr;
    }

    private static void verifyXPath(String xpe, Class callerClass, WmJournalLogger log) {
        try {
            new SynapseXPath(xpe);
        } catch (JaxenException e) {
            log.error("0070.0029", new Object[] { xpe, e.toString() }, e);
            throw new DeploymentException(callerClass, "0070.0029", xpe, e.toString(), e);
        }
    }

    /**
     * Evaluates expr as a string against one of three sources: a RestMessageContext's parsed
     * request body, the cached JSON rebuilt as XML for Axis2 contexts when caching is active, or
     * otherwise the SOAP envelope. XPath and rebuild failures are logged and the empty string is
     * returned, as it also is when a REST request has no XML body.
     */
    public static String getXPathTokenFromRequest(MessageContext msgCtx, SynapseXPath expr, WmJournalLogger logger) {

        String result = "";
        try {
            if (msgCtx instanceof RestMessageContext) {
                RestMessageContext rmc = (RestMessageContext) msgCtx;
                OMElement xmlContent = rmc.getRequestBodyAsOMElement();

                if (xmlContent != null) {
                    result = expr.stringValueOf(xmlContent);
                }
            } else {
                org.apache.axis2.context.MessageContext axisCtx =
                        ((Axis2MessageContext) msgCtx).getAxis2MessageContext();
                if (RESTUtil.isContentCached(axisCtx)) {
                    result = expr.stringValueOf(RESTUtil.getFromCache(axisCtx));
                } else {
                    result = expr.stringValueOf(msgCtx.getEnvelope());
                }
            }
        } catch (JaxenException e) {
            logger.error(
                    "0070.0029",
                    new Object[] { expr.toString(), expr.getNamespaces().toString(),
                            e.toString() }, e);
        } catch (AxisFault e) {
            logger.error(
                    "0070.0029",
                    new Object[] { expr.toString(), expr.getNamespaces().toString(),
                            e.toString() }, e);
        }

        return result;
    }

    /**
     * Evaluates expr against the response: the REST response body, or otherwise the SOAP envelope
     * stored in the $NATIVE_PROVIDER_ERROR property.
     */
    public static String getXPathTokenFromNativeFault(MessageContext synCtx, SynapseXPath expr, WmJournalLogger logger) {

        String result = "";

        try {
            if (synCtx instanceof RestMessageContext) {
                RestMessageContext rmc = (RestMessageContext) synCtx;
                OMElement xmlContent = rmc.getResponseBodyAsOMElement();
                if (xmlContent != null) {
                    result = expr.stringValueOf(xmlContent);
                }
            } else {

                SOAPEnvelope error =
                        (SOAPEnvelope) synCtx.getProperty("$NATIVE_PROVIDER_ERROR");

                // Evaluate against the embedded provider response when the fault wraps one
                boolean hasProviderResponse = (error).toString().contains("<providerResponse>");
                OMElement errorResponse = null;

                if (hasProviderResponse) {
                    // Follows the first Body, Exception and providerResponse children in turn. The
                    // text of providerResponse is itself XML and is parsed, so the expression runs
                    // against the provider's own document rather than the fault wrapper.
                    OMElement bodyEl =
                            (OMElement) (error).getChildrenWithLocalName("Body").next();
                    OMElement exceptionEl =
                            (OMElement) bodyEl.getChildrenWithLocalName("Exception").next();
                    OMElement providerEl =
                            (OMElement) exceptionEl
                                    .getChildrenWithLocalName("providerResponse").next();
                    errorResponse = createOMElement(providerEl.getText());
                } else {
                    errorResponse = error;
                }
                result = expr.stringValueOf(errorResponse);
            }

        } catch (JaxenException e) {
            logger.error(
                    "0070.0029",
                    new Object[] { expr.toString(), expr.getNamespaces().toString(),
                            e.toString() }, e);
        } catch (Exception e) {

            // Any other failure, such as a missing fault property or provider text that does not
            // parse, is printed, and the empty string is returned.
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Parses the string as UTF-8 encoded XML and returns its root element.
     */
    private static OMElement createOMElement(String xml) throws XMLStreamException,
            UnsupportedEncodingException {
        XMLStreamReader reader = null;
        OMElement omElement = null;
        ByteArrayInputStream bais =
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8));
        reader = StAXUtils.createXMLStreamReader(bais);
        StAXOMBuilder builder = new StAXOMBuilder(reader);
        omElement = builder.getDocumentElement();
        return omElement;
    }

    /**
     * Compiles xpathExpr with the given namespace prefixes only when no xpath is passed in. A
     * non-null xpath, or a null or empty expression, comes back unchanged, so a caller can keep
     * the result and pass it in again.
     */
    public static SynapseXPath constructXPath(String xpathExpr, Map<String, String> xPathNSMap, SynapseXPath xpath,
            WmJournalLogger log, MessageContext synCtx) {
        if (xpathExpr != null && !xpathExpr.equalsIgnoreCase("") && xpath == null) {
            if (synCtx instanceof Axis2MessageContext) {
                org.apache.axis2.context.MessageContext axisCtx =
                        ((Axis2MessageContext) synCtx).getAxis2MessageContext();
                // For a cached JSON or text body the expression is searched from the root: 'a/b'
                // becomes '//a/b', '/a' becomes '//a', and '//a' is left as it is.
                if (!xpathExpr.startsWith("//") && RESTUtil.isContentCached(axisCtx)) {
                    // This is either a JSON or TEXT message and hence we need to have the XPATH
                    // prepended
                    StringBuffer newXPathStr = new StringBuffer(256);
                    newXPathStr.append("/");
                    if (!xpathExpr.startsWith("/")) {
                        newXPathStr.append("/");
                    }
                    newXPathStr.append(xpathExpr);
                    xpathExpr = newXPathStr.toString();
                }
            }

            try {
                xpath = new SynapseXPath(xpathExpr);
                if (xPathNSMap != null) {
                    for (Map.Entry<String, String> prefix : xPathNSMap.entrySet()) {
                        xpath.addNamespace(prefix.getKey(), prefix.getValue());
                    }
                }
            } catch (JaxenException e) {
                // If the SynapseXPath constructor throws, xpath is never assigned and null is
                // returned after logging.
                log.error("0070.0029", new Object[] { xpathExpr, e.toString() }, e);
            }
        }
        return xpath;
    }

    /**
     * Returns the same mutable list on every call, holding the five HTTP methods added here.
     */
    public static List<String> getRESTMethods() {
        if (REST_METHODS == null) {
            REST_METHODS = new ArrayList<String>();
            REST_METHODS.add("GET");
            REST_METHODS.add("DELETE");
            REST_METHODS.add("POST");
            REST_METHODS.add("PUT");
            REST_METHODS.add("HEAD");
        }

        return REST_METHODS;
    }

    /**
     * Builds the trimmed service URL, then '/ws/' for a PGService or '/mediator/' otherwise, then
     * the display name and an optional '/version'. For example, a PGService named Orders, version
     * 1.0, with the URL trimmed to 'gw', gives 'gw/ws/Orders/1.0'.
     */
    public static String getOAuth2ScopeURL(Service service) {
        StringBuilder url = new StringBuilder();
        String customInvokeURL = service.getUrl();
        customInvokeURL = VersioningUtils.removeLeadingAndTrailingSlash(customInvokeURL);
        if (customInvokeURL != null) {
            url.append(customInvokeURL);
        }
        String mediator = (service instanceof PGService) ? "/ws/" : "/mediator/";
        url.append(mediator);
        url.append(service.getDisplayName());

        if (service.getDisplayVersion() != null) {
            url.append("/").append(service.getDisplayVersion());
        }
        return url.toString();
    }

    /**
     * The service of the message: the REST context's own, else the "PGService" property.
     */
    public static Service getService(MessageContext synCtx) {
        if (synCtx instanceof RestMessageContext) {
            return ((RestMessageContext) synCtx).getService();
        }
        return (Service) synCtx.getProperty("PGService");
    }

    /**
     * The parameters of a URL-encoded query or form body, by name; the lineage-B form of this
     * class inherits it from BaseUtils.
     */
    public static Map<String, List<String>> getAllURLEncodedParameters(String url) {
        return com.zallador.pg.utils.BaseUtils.getAllURLEncodedParameters(url);
    }

}
