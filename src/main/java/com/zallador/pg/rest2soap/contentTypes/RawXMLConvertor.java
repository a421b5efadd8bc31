package com.zallador.pg.rest2soap.contentTypes;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.rest2soap.PGSoapOperation;

import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.util.JavaUtils;

/**
 * This implementation handles raw XML in response Message. Here raw XML means,
 * when response payload doesn't contain a wrapper tag. The response is marked
 * with the isRawXML property set to true.
 * 
 */
public class RawXMLConvertor extends ApplicationXMLConvertor {

	public static final String CONTENT_TYPE = "text/xml";

	public String getContentType() {
		return CONTENT_TYPE;
	}

	public boolean isApplicableContentType(String contentTypeHeader) {
		return contentTypeHeader.contains(CONTENT_TYPE);
	}

	public void convertToXML(MessageContext axisOutMsgCtx, PGSoapOperation soapOperation, Map allProperties)
			throws PGException {
		Object property = axisOutMsgCtx.getProperty("isRawXML");
		// A true isRawXML flag is reset to false before the XML conversion runs. Any other value
		// is left as it is.
		if (JavaUtils.isTrueExplicitly(property)) {
			axisOutMsgCtx.setProperty("isRawXML", Boolean.FALSE);
		}
		super.convertToXML(axisOutMsgCtx, soapOperation, allProperties);
	}

	public void handleResponse(MessageContext axisOutMsgCtx, OMElement responseElement) throws AxisFault {
		// This marks the response as raw XML. The response element itself is not used.
		axisOutMsgCtx.setProperty("isRawXML", Boolean.TRUE);
	}
}
