/*
 * Builds an XML-typed ErrorMessage from an XML reason element: the body is the element's value
 * attribute taken as a string, the content type is application/xml and the type is
 * ErrorContentTypes.XML.
 */
package com.zallador.pg.mediators.errorprocessing.factory;

import com.zallador.pg.mediators.errorprocessing.ErrorContentTypes;
import com.zallador.pg.mediators.errorprocessing.ErrorMessage;
import com.zallador.pg.utils.RuntimeHttpUtils;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;

/**
 * Creates an error message in xml format.
 * 
 * 
 */
public class XMLErrorMessageFactory implements ErrorMessageFactory {

	@Override
	public ErrorMessage createErrorMessage(OMElement xmlElement) {
		String xmlMessage = null;
        ErrorMessage xmlErrorMessage = new ErrorMessage();
        OMAttribute valueAttr = xmlElement.getAttribute(RuntimeHttpUtils.VALUE_ATTR);
        // If the attribute is absent the body is null, yet a message object is still returned
        // rather than null.
        if (valueAttr != null)
        {
            xmlMessage = valueAttr.getAttributeValue();
        }        
        xmlErrorMessage.set(xmlMessage);
        xmlErrorMessage.setContentType("application/xml");
        xmlErrorMessage.setType(ErrorContentTypes.XML);
        return xmlErrorMessage;
	}

}
