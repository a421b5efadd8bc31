/*
 * Turns a configuration element into payload identifiers keyed by expression type, through a
 * default method that implementing factories inherit. Each payloadExpression child yields one
 * identifier, built from its expressionType and expression attributes. Its namespace children are
 * collected into a prefix-to-uri map, and an optional value attribute is added. The QName
 * constants name the elements and attributes that are read. The logger is created once, when the
 * interface is initialised.
 */
package com.zallador.pg.content.identification;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.PayloadIdentifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

public interface IPayloadIdentifierFactory {

    ILoggingResources LOG_RES =
        ConfigProvider.getInstance().getLoggingProvider().
                getLoggingResources(IPayloadIdentifierFactory.class,
                                    ILoggerProvider.LoggingFacility.ROUTING);
    static final ILogger log = LOG_RES.logger();

    /**
     * Only the payloadExpression and namespace elements are in the synapse namespace; all the
     * attribute names are unqualified.
     */
    QName PAYLOAD_Q = new QName("http://ws.apache.org/ns/synapse", "payloadExpression");
    QName EXPRESSION_TYPE_ATTR_Q = new QName("expressionType");
    QName EXPRESSION_ATTR_Q = new QName("expression");
    QName NS_Q = new QName("http://ws.apache.org/ns/synapse", "namespace");
    QName PREFIX_ATTR_Q = new QName("prefix");
    QName URI_ATTR_Q = new QName("uri");
    QName VALUE_ATTR_Q = new QName("value");


    default Map<String,PayloadIdentifier> convertXMLToPayloadIdentifiersMap(OMElement elem) {

        Map<String,PayloadIdentifier> returnMap = new HashMap<String,PayloadIdentifier>();

		// Only direct children of the given element are scanned, so nested payloadExpression
		// elements are not found.
		Iterator payloadElements = elem.getChildrenWithName(PAYLOAD_Q);
        if (payloadElements != null) {
            while (payloadElements.hasNext()) {

                OMElement nsEl = (OMElement) payloadElements.next();

                String expressionType =
                    nsEl.getAttributeValue(EXPRESSION_TYPE_ATTR_Q);
                String expression = nsEl.getAttributeValue(EXPRESSION_ATTR_Q);

                PayloadIdentifier payloadIdentifier =
                    new PayloadIdentifier(expressionType, expression);

                Map<String, String> namespacesMap =
                    new HashMap<String, String>();
                Iterator nsIter = nsEl.getChildrenWithName(NS_Q);
                while (nsIter.hasNext()) {
                    OMElement nsElement = (OMElement) nsIter.next();

                    String prefix =
                        nsElement.getAttributeValue(PREFIX_ATTR_Q);
                    String uri = nsElement.getAttributeValue(URI_ATTR_Q);

                    log.debug("0070.0028", new Object[] { prefix, uri });
                    // If a prefix repeats, the later uri overwrites the earlier one in the map.
                    namespacesMap.put(prefix, uri);
                }

                payloadIdentifier.setNamespaces(namespacesMap);

                String valueElement =
                    nsEl.getAttributeValue(VALUE_ATTR_Q);
                // Without a value attribute, the identifier's value is left as the constructor set
                // it.
                if (null != valueElement) {
                    payloadIdentifier.setValue(valueElement);
                }

                // The map is keyed by expression type, so two elements with the same
                // expressionType leave only the later identifier. A missing expressionType gives a
                // null key, which HashMap accepts.
                returnMap.put(expressionType, payloadIdentifier);
            }
        }
        return returnMap;
    }
}
