/*
 * Builds a text-typed ErrorMessage from an XML reason element by copying the value attribute into
 * the body and marking it as ErrorContentTypes.TEXT.
 */
package com.zallador.pg.mediators.errorprocessing.factory;

import com.zallador.pg.mediators.errorprocessing.ErrorContentTypes;
import com.zallador.pg.mediators.errorprocessing.ErrorMessage;
import com.zallador.pg.utils.RuntimeHttpUtils;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;

public class TextErrorMessageFactory implements ErrorMessageFactory {
	/**
	 * Used as the content type of text messages in place of a MIME type string.
	 */
	public static final String  DEFAULT = "default";
	public ErrorMessage createErrorMessage(OMElement xmlElement) {
		String textMessage = null;
        ErrorMessage plainTextMessage = new ErrorMessage();
        OMAttribute valueAttr = xmlElement.getAttribute(RuntimeHttpUtils.VALUE_ATTR);
        // A missing value attribute leaves the body null.
        if (valueAttr != null)
        {
        	textMessage = valueAttr.getAttributeValue();
        }        
        plainTextMessage.set(textMessage);
        plainTextMessage.setContentType(DEFAULT);
        plainTextMessage.setType(ErrorContentTypes.TEXT);
        return plainTextMessage;
	}
}
