/*
 * Overrides the base mapping so the node matched by the XPath is only renamed to name and keeps
 * its content. getValues returns an empty list because no request value is written.
 */
package com.zallador.pg.rest2soap.mapper;

import com.zallador.apigateway.api.model.rest.maping.Xpath;

import java.util.ArrayList;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.context.MessageContext;
import org.jaxen.JaxenException;

@SuppressWarnings("unused")
public class BodyParamMapper extends AbstractMapper {

    public BodyParamMapper(Xpath path) throws JaxenException {
        super(path);
    }

    /**
     * Returns null when the XPath selects nothing.
     */
    @Override
    public OMElement map(OMElement input, MessageContext context) throws JaxenException {
        OMElement matchingNode = getMatchingNode(input);
        if (matchingNode == null) {
            return null;
        }
        matchingNode.setLocalName(name);
        return matchingNode;
    }

	@Override
	public List<String> getValues(MessageContext context) {
		return new ArrayList<>(); // Not needed
	}

}
