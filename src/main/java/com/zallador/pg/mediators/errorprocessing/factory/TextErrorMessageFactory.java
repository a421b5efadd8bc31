package com.zallador.pg.mediators.errorprocessing.factory;

import com.zallador.pg.mediators.errorprocessing.ErrorContentTypes;
import com.zallador.pg.mediators.errorprocessing.ErrorMessage;
import com.zallador.pg.mediators.errorprocessing.ErrorProcessingUtils;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;

/**
 * This class is the factory class which reads the custom error response element
 * and constructs an object of type ErrorMessage.
 *
 */
public class TextErrorMessageFactory implements ErrorMessageFactory
{

	/**
	 * This method creates the instance of the ErrorMessage by parsing the contents
	 * of the {@link OMElement}, {@code xmlElement}
	 *
	 * @param xmlElement
	 *            The error message
	 */
	@Override
	public ErrorMessage createErrorMessage(final OMElement xmlElement)
	{
		// The body is taken verbatim from the value attribute; nothing here parses or escapes it.
		String textMessage = null;

		final ErrorMessage plainTextMessage = new ErrorMessage();

		final OMAttribute valueAttr = xmlElement.getAttribute(ErrorProcessingUtils.VALUE_ATTR);
		// A missing value attribute leaves the body null, while content type "default" and type
		// TEXT are still set.
		if (valueAttr != null)
		{
			textMessage = valueAttr.getAttributeValue();
		}
		plainTextMessage.set(textMessage);
		plainTextMessage.setContentType("default");
		plainTextMessage.setType(ErrorContentTypes.TEXT);
		return plainTextMessage;
	}
}
