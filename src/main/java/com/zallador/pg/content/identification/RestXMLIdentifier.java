/*
 * Matches payloads and extracts values from them with XPath, after converting the content to an
 * Axiom tree so that JSON bodies can be queried as XML. prepareInput compiles the identifier's
 * expression and attaches its namespaces. evaluate and getMatchingValue each create a new
 * SimpleXMLToJSONConvertor, convert the content, and run the compiled XPath over the result. When
 * the XPath holds an EmptyNamespaceContext, the converted root element is handed to it before each
 * evaluation.
 */
package com.zallador.pg.content.identification;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.IPayloadIdentificationHandler;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.PayloadIdentifier;
import com.zallador.pg.mediators.routing.EmptyNamespaceContext;

import java.util.Map;
import java.util.Set;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.util.xpath.SynapseXPath;
import org.jaxen.JaxenException;
import org.jaxen.NamespaceContext;
import org.jaxen.XPath;

public class RestXMLIdentifier implements
        IPayloadIdentificationHandler<SynapseXPath> {

    final static ILoggingResources LOG_RES =
        ConfigProvider.getInstance().getLoggingProvider().
                getLoggingResources(RestXMLIdentifier.class,
                                    ILoggerProvider.LoggingFacility.ROUTING);

    static ILogger logger = LOG_RES.logger();


    public RestXMLIdentifier() {
    }

    @Override
    public boolean evaluate(IContent iContent, SynapseXPath xpath) {

        return evaluateWithConvertor(iContent, xpath, new SimpleXMLToJSONConvertor());
    }

    @Override
    public String getMatchingValue(IContent iContent, SynapseXPath xPath, boolean isFault) throws Exception {

        return getMatchingValueAxisFree(iContent, xPath, new SimpleXMLToJSONConvertor() );
    }

    @Override
    public String getMatchingValueFromInput(IContent iContent, SynapseXPath input, boolean isFault,
        Object inputPayload ) throws Exception {
        return null;
    }

    public boolean evaluateWithConvertor(IContent iContent, SynapseXPath xpath, JsonConvertor convertor) {

        boolean result = false;

        // Content that cannot be converted gives null here, which is reported as no match and is
        // not logged.
        OMElement xmlContent = convertor.convertJsonToXML(iContent);
        if (xmlContent == null) {
            return false;
        }

        try {
            result = evalRestXPath(xmlContent, xpath);
        }
        catch (JaxenException e) {

            // An XPath evaluation failure is logged together with the expression and reported as
            // false rather than thrown.
            String errMsg = e.toString();
            logger.error("0070.0139", new Object[] { errMsg, xpath.toString() }, e);
        }

        return result;
    }


    @Override
    public SynapseXPath prepareInput(PayloadIdentifier identifier) throws Exception{
        String xpathStr = identifier.getExpression();
        SynapseXPath xpath = null;

        try {
            // An invalid expression raises JaxenException, which is passed on to the caller
            // unchanged.
            xpath = new SynapseXPath(xpathStr);

            // A null namespace map leaves the default namespace context in place. An empty map
            // installs an EmptyNamespaceContext, which later receives the content root. Otherwise
            // each prefix is bound to its uri.
            Map<String, String> nsMap = identifier.getNsMap();
            if (nsMap != null) {
                Set<Map.Entry<String, String>> entrySet =
                    nsMap.entrySet();
                if (entrySet.isEmpty()) {
                    NamespaceContext emptyNamespaceContext =
                        new EmptyNamespaceContext();
                    xpath.setNamespaceContext(emptyNamespaceContext);
                }
                else {
                    for (Map.Entry<String, String> entry : nsMap.entrySet()) {
                        xpath.addNamespace(entry.getKey(), entry.getValue());
                    }
                }
            }

        }
        catch (JaxenException e) {
            throw e;
        }
        return xpath;
    }

    @Override
    public String getSupportedIdentifierTypes() {
        return PayloadIdentifierTypes.XPATH.toString();
    }

    /**
     * Evaluate an XPath resource, axis free.
     * 
     * @param rootEl
     *            Content root
     * @return the result of the evaluation
     */
    protected boolean evalRestXPath(OMElement rootEl, SynapseXPath xpath) throws JaxenException {

        logger.debug("0070.0059", new Object[] { xpath.toString(), rootEl.toString() });

        // This must run before evaluation, so that an EmptyNamespaceContext holds the element
        // being evaluated and not one set by an earlier call on the same XPath.
        setElementInNamespaceContext(rootEl, xpath);
        return xpath.booleanValueOf(rootEl);
    }

    protected String getMatchingValueAxisFree(IContent DOMElement, XPath xPath, JsonConvertor convertor) throws Exception {

        String returnString = null;

        // Returns null when conversion fails. Otherwise it returns the XPath string value of the
        // tree, trimmed, which under XPath string rules is "" when nothing matches.
        OMElement xmlContent = convertor.convertJsonToXML(DOMElement);
        if (xmlContent != null) {
            setElementInNamespaceContext(xmlContent, xPath);
            String rawContent = xPath.stringValueOf(xmlContent);
            return getTrimmedValue(rawContent);
        }
        return returnString;
    }


    protected void setElementInNamespaceContext(OMElement element, XPath xpath) {

        NamespaceContext namespaceContext = xpath.getNamespaceContext();
        // Any other namespace context is left untouched.
        if (namespaceContext instanceof EmptyNamespaceContext) {
            ((EmptyNamespaceContext)namespaceContext).setElement(element);
        }
    }

}
