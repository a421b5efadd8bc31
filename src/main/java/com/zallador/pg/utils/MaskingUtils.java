package com.zallador.pg.utils;

import com.jayway.jsonpath.Configuration;
import com.jayway.jsonpath.JsonPath;
import com.jayway.jsonpath.Predicate;
import com.jayway.jsonpath.spi.json.JsonSmartJsonProvider;
import com.zallador.apigateway.api.model.MaskingCriteria;
import com.zallador.apigateway.api.model.MaskingType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.axiom.util.namespace.MapBasedNamespaceContext;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Masks or removes parts of JSON, XML and plain-text payloads, and reads single values from them.
 * Each payload type is driven by a list of MaskingCriteria that is applied in order. A criterion's
 * action is a JsonPath, an XPath or a regex. Its masking type chooses between removal ("filter")
 * and replacement with the mask value. A criterion that fails is logged at debug level with
 * message code 0103.0067 and is then skipped, so the remaining criteria still run. The extract
 * methods return the first XPath string value or the first regex match.
 */
public final class MaskingUtils {
    static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
                        .getLoggingResources(MaskingUtils.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);
    static ILogger logger = LOG_RES.logger();

    private MaskingUtils () {
    }

    public static String maskJson(final String jsonContent, List<MaskingCriteria> maskingCriteriaList) {

        JsonSmartJsonProvider jsonProvider = new JsonSmartJsonProvider();
        // Parsing is outside the per-criterion try, so malformed JSON propagates to the caller
        // instead of being logged.
        Object source = jsonProvider.parse(jsonContent);
        for(MaskingCriteria maskingCriteria : maskingCriteriaList) {
            JsonPath jsonPath = JsonPath.compile(maskingCriteria.getAction(), new Predicate[0]);
            Configuration configuration = Configuration.builder().build();
            try {
                // Both delete and set change the parsed tree in place. Later criteria therefore
                // see the result of earlier ones, and the serialized tree is returned.
                if(maskingCriteria.getMaskingType() == MaskingType.filter)
                    jsonPath.delete(source, configuration);
                else
                    jsonPath.set(source, maskingCriteria.getMaskValue(), configuration);
            } catch (Exception e) {
                logger.debug("0103.0067", new Object[]{maskingCriteria.getAction(), e.getMessage()});
            }
        }
        return jsonProvider.toJson(source);
    }

    public static Document maskXml(final Document source, final Map nsMap, final List<MaskingCriteria> maskingCriteriaList)
                                   throws XPathExpressionException, ParserConfigurationException,
                                          SAXException, IOException {

        Node currentNode;
        for(MaskingCriteria maskingCriteria : maskingCriteriaList) {
            try {
                // A new XPath object is built for each criterion with the caller's
                // prefix-to-namespace map, so prefixes in the expression resolve against that map.
                final XPath xPath = XPathFactory.newInstance().newXPath();
                final MapBasedNamespaceContext namespaceMap = new MapBasedNamespaceContext(nsMap);
                xPath.setNamespaceContext(namespaceMap);
                final XPathExpression xPathExpression = xPath.compile(maskingCriteria.getAction());
                NodeList nodes = (NodeList) xPathExpression.evaluate(source, XPathConstants.NODESET);
                if( maskingCriteria.getMaskingType() == MaskingType.filter )
                    remove(nodes);

                // Every matched node, including an element, has its whole text content replaced by
                // the mask value, which drops any child elements.
                for(int i = 0; i < nodes.getLength(); i++) {
                    currentNode = nodes.item(i);
                    currentNode.setTextContent(maskingCriteria.getMaskValue());
                }
            } catch (Exception e) {
                logger.debug("0103.0067", new Object[]{maskingCriteria.getAction(), e.getMessage()});
            }

        }
        // The DOM passed in is changed in place and returned as-is.
        return source;
    }

    public static String maskText(final String source, final List<MaskingCriteria> maskingCriteriaList) {
        Matcher matcher;
        String maskedContent = source;
        for(MaskingCriteria maskingCriteria : maskingCriteriaList) {
            try {
                Pattern pattern = Pattern.compile(maskingCriteria.getAction());
                // The replacement goes to Matcher.replaceAll, so '$' and '\' in a mask value are
                // read as group references and escapes; a mask value that is not a valid
                // replacement is used literally.
                String replaceText = maskingCriteria.getMaskingType() == MaskingType.filter ? "" : maskingCriteria.getMaskValue();
                // The matcher works on the text as masked by the earlier criteria, so the criteria
                // take effect cumulatively.
                matcher = pattern.matcher(maskedContent);
                while (matcher.find()) {
                    try {
                        // replaceAll resets the matcher and replaces every match in one call.
                        maskedContent = matcher.replaceAll(replaceText);
                    } catch (IllegalArgumentException e) {
                        maskedContent = matcher.replaceAll(Matcher.quoteReplacement(replaceText));
                    }
                }
            } catch (Exception ex) {
                logger.debug("0103.0067", new Object[]{maskingCriteria.getAction(), ex.getMessage()});
            }
        }
        return maskedContent;
    }

    private static void remove( final NodeList nodes) {
        Node currentNode;
        Node prevSibling;
        for(int i = 0; i < nodes.getLength(); i++) {
            currentNode = nodes.item(i);
            prevSibling = currentNode.getPreviousSibling();
            // getNodeValue is null for element nodes, so only a whitespace-only text-like sibling,
            // such as indentation, is removed along with the node.
            if(prevSibling != null && prevSibling.getNodeValue() != null && prevSibling.getNodeValue().trim().isEmpty()) {
                currentNode.getParentNode().removeChild(prevSibling);
            }
            currentNode.getParentNode().removeChild(currentNode);
        }
    }

    public static String extractXpathValue(final Document document, final String expression, final Map nameSpace) throws XPathExpressionException {

        final XPath xp = XPathFactory.newInstance().newXPath();
        final MapBasedNamespaceContext namespaceMap = new MapBasedNamespaceContext(nameSpace);
        xp.setNamespaceContext(namespaceMap);
        final XPathExpression xPathExpression = xp.compile(expression);
        // The result is the XPath string value, which is the text of the first matching node or an
        // empty string when nothing matches.
        String masked = xPathExpression.evaluate(document);
        return masked;
    }

    /**
     * This method returns the expression matching group in given text.
     *
     * @param text - Input text that is used to search for matching regrex expression
     * @param regex - Regrex expression
     * @return Returns the expression matching group in given text.
     */
    public static String extractRegexValue(final String text, final String regex) {
        final Pattern pattern = Pattern.compile(regex);
        final Matcher matcher = pattern.matcher(text);
        if (matcher.find()) {
            // group() with no index returns the whole first match, not a capture group. A text
            // with no match gives an empty string.
            return matcher.group();
        }
        return "";
    }
}
