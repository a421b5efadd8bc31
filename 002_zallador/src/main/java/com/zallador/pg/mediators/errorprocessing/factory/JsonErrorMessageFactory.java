/*
 * Builds a JSON-typed ErrorMessage from an XML reason element: the message body is copied from the
 * element's value attribute, and the content type and the ErrorContentTypes.JSON type are fixed.
 */
package com.zallador.pg.mediators.errorprocessing.factory;

import com.zallador.pg.mediators.errorprocessing.ErrorContentTypes;
import com.zallador.pg.mediators.errorprocessing.ErrorMessage;
import com.zallador.pg.utils.RuntimeHttpUtils;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;

/**
 * Creates an error message in json format.
 * 
 * 
 */
public class JsonErrorMessageFactory implements ErrorMessageFactory {
	public ErrorMessage createErrorMessage(OMElement xmlElement) {
		String jsonMessage = null;
        ErrorMessage jsonErrorMessage = new ErrorMessage();
        OMAttribute valueAttr = xmlElement.getAttribute(RuntimeHttpUtils.VALUE_ATTR);
        // Without the value attribute the body stays null; the content type and type are still set
        // and a message is still returned.
        if (valueAttr != null)
        {
        	jsonMessage = valueAttr.getAttributeValue();
        }        
        jsonErrorMessage.set(jsonMessage);
        jsonErrorMessage.setContentType("application/json");
        jsonErrorMessage.setType(ErrorContentTypes.JSON);
        return jsonErrorMessage;
	}
}
