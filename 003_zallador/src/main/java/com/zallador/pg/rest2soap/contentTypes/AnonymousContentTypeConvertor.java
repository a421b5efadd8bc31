/*
 * Builds SOAP request bodies without parsing the payload. It accepts every content type and
 * implements only the request side. convertToXML adds an empty operation element to the body.
 * handleMultipart appends each part's raw text under the body's first element, so that element
 * must already exist, and convertToXML leaves one there. getContentType, handleResponse and
 * getCustomTypes throw UnsupportedOperationException.
 */
package com.zallador.pg.rest2soap.contentTypes;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.rest2soap.OperationWSDLData;
import com.zallador.pg.rest2soap.RESTToSOAPContentTypeConvertor;
import com.zallador.pg.rest2soap.contentTypes.multipart.DiskItemWrapper;

import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

public class AnonymousContentTypeConvertor implements RESTToSOAPContentTypeConvertor {

	@Override
	public String getContentType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void convertToXML(MessageContext axisOutMsgCtx, OperationWSDLData soapOperation, Map<?, ?> properties) throws PGException {
		SOAPEnvelope envelope = axisOutMsgCtx.getEnvelope();
		OMFactory omFactory = OMAbstractFactory.getOMFactory();
		SOAPBody soapBody = envelope.getBody();
		// The element carries only the operation's qualified name; no request payload is copied
		// into it.
		OMElement rootElement = omFactory.createOMElement(soapOperation.getQualifiedOperationName());
		soapBody.addChild(rootElement);
	}

	@Override
	public void handleResponse(MessageContext axisOutMsgCtx, OMElement responseElement) throws AxisFault {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isApplicableContentType(String contentType) {
		// Returns true for any argument, null included, so this converter matches every content
		// type.
		return true;
	}

	@Override
	public List<String> getCustomTypes() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void handleMultipart(DiskItemWrapper suitableXMLItem, SOAPBody soapBody, OperationWSDLData soapOperation) throws Exception {
		String inputAsString = suitableXMLItem.getTextParameter(suitableXMLItem.getDskFileItem(), "UTF-8");
		String itemName = getPartName(suitableXMLItem);
		OMFactory omFactory = OMAbstractFactory.getOMFactory();
		OMElement rootElement = null;
		// Example: for part "file" with a resolved namespace, the text lands in a "file" element
		// in that namespace. Otherwise the element keeps the operation's namespace and prefix and
		// only its local name becomes "file".
		OMNamespace namespaceForElement = getNamespaceForElement(itemName, soapOperation);
		if(namespaceForElement != null){
			rootElement = omFactory.createOMElement(itemName, namespaceForElement);
		} else {
			rootElement = omFactory.createOMElement(soapOperation.getQualifiedOperationName());
			rootElement.setLocalName(itemName);
		}
		// The text is stored unparsed, so XML or JSON inside the part stays literal text.
		rootElement.setText(inputAsString);
		soapBody.getFirstElement().addChild(rootElement);
		
	}
}
