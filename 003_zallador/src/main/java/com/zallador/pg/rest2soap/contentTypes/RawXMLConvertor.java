/*
 * Handles text/xml requests through the ApplicationXMLConvertor conversion. It switches the
 * isRawXML message property off while the request is converted and sets it to TRUE when the
 * response is handled.
 */
package com.zallador.pg.rest2soap.contentTypes;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.rest2soap.OperationWSDLData;

import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.util.JavaUtils;

public class RawXMLConvertor extends ApplicationXMLConvertor {
	
	public static final String CONTENT_TYPE = "text/xml";

	public RawXMLConvertor() {
	}

	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public boolean isApplicableContentType(String contentType) {
		// Substring match, so text/xml; charset=UTF-8 also qualifies.
		return contentType.contains(CONTENT_TYPE);
	}
	
	@Override
	public void convertToXML(final MessageContext axisOutMsgCtx, OperationWSDLData soapOperation, Map<?, ?> allProperties)
			throws PGException {
		// Clear the flag if it is raw XML.
		final Object property = axisOutMsgCtx.getProperty("isRawXML");
		// Only an explicit true is overwritten; an absent or false value is left untouched before
		// delegating.
		if (JavaUtils.isTrueExplicitly(property))
		  axisOutMsgCtx.setProperty("isRawXML", Boolean.FALSE);

		super.convertToXML(axisOutMsgCtx, soapOperation, allProperties);
	}

	@Override
	public void handleResponse(final MessageContext axisOutMsgCtx, final OMElement responseElement) throws AxisFault {
		// Restore the flag to original state.
		axisOutMsgCtx.setProperty("isRawXML", Boolean.TRUE);
	}
}
