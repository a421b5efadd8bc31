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
public class XMLErrorMessageFactory implements ErrorMessageFactory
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
		// The body is taken verbatim from the value attribute; it is not parsed or checked as XML
		// here.
		String xmlMessage = null;

		final ErrorMessage xmlErrorMessage = new ErrorMessage();

		final OMAttribute valueAttr = xmlElement.getAttribute(ErrorProcessingUtils.VALUE_ATTR);
		// A missing value attribute leaves the body null, yet the XML content type and type are
		// still set.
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
