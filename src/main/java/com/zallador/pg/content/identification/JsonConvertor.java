/*
 * Contract for turning message content into an Axiom element tree, so that XPath can be evaluated
 * over it.
 */
package com.zallador.pg.content.identification;

import com.zallador.apigateway.api.content.type.IContent;

import org.apache.axiom.om.OMElement;

public interface JsonConvertor {

    OMElement convertJsonToXML (IContent iContent);
}
