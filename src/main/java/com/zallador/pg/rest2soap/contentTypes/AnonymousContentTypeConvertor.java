/*
 * Handles requests whose body is just an empty operation element, matching any content type. Only
 * convertToXML is implemented. getContentType, handleResponse and getCustomTypes each throw
 * UnsupportedOperationException, so it serves requests only.
 */
package com.zallador.pg.rest2soap.contentTypes;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.rest2soap.PGSoapOperation;
import com.zallador.pg.rest2soap.RESTToSOAPContentTypeConvertor;

import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

public class AnonymousContentTypeConvertor implements RESTToSOAPContentTypeConvertor {

	public AnonymousContentTypeConvertor() {

	}

	public String getContentType() {
		throw new UnsupportedOperationException();
	}

	@SuppressWarnings("rawtypes")
	public void convertToXML(MessageContext axisOutMsgCtx, PGSoapOperation soapOperation, Map properties)
			throws PGException {
		SOAPEnvelope envelope = axisOutMsgCtx.getEnvelope();
		OMFactory omFactory = OMAbstractFactory.getOMFactory();
		SOAPBody soapBody = envelope.getBody();

		// The element has the operation's qualified name and no children; the properties map and
		// any existing body content are not read, and the element is appended after whatever the
		// body already holds.
		OMElement rootElement = omFactory.createOMElement(soapOperation.getQualifiedOperationName());
		soapBody.addChild(rootElement);
	}

	public void handleResponse(MessageContext axisOutMsgCtx, OMElement responseElement) throws AxisFault {
		throw new UnsupportedOperationException();
	}

	/**
	 * Accepts every type, since the argument is never read.
	 */
	public boolean isApplicableContentType(String contentType) {
		return true;
	}

	@Override
	public List<String> getCustomTypes() {
		throw new UnsupportedOperationException();
	}

}
