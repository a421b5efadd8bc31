/*
 * Adapts XML requests to the SOAP operation and leaves XML responses untouched. convertToXML makes
 * sure the body's first element is the operation element, by creating it, wrapping the existing
 * element, or changing its namespace. handleMultipart parses an XML part and moves its content
 * under that operation element. It claims the native XML and text content types.
 */
package com.zallador.pg.rest2soap.contentTypes;

import com.zallador.pg.config.NativeContentTypesEnum;
import com.zallador.pg.rest2soap.OperationWSDLData;
import com.zallador.pg.rest2soap.RESTToSOAPContentTypeConvertor;
import com.zallador.pg.rest2soap.contentTypes.multipart.DiskItemWrapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.OMNode;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

public class ApplicationXMLConvertor implements RESTToSOAPContentTypeConvertor {
	
	public static final String CONTENT_TYPE = "application/xml";
	
	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public void convertToXML(MessageContext axisOutMsgCtx, OperationWSDLData soapOperation, Map<?, ?> properties) {
		SOAPEnvelope envelope = axisOutMsgCtx.getEnvelope();
		modifyBody(envelope, soapOperation);
	}

	@Override
	public void handleResponse(MessageContext axisOutMsgCtx, OMElement responseElement) throws AxisFault {
		// XML responses need no conversion
	}

	@Override
	public boolean isApplicableContentType(String contentType) {
		// This is a substring match, so "application/xml; charset=UTF-8" is accepted; a null type
		// throws NullPointerException.
		return contentType.contains(ApplicationXMLConvertor.CONTENT_TYPE);
	}
	
	/**
	 * The checks run in order. An empty body gets an empty operation element. A first element with
	 * another local name is wrapped in a new operation element. A matching element is left alone
	 * when the operation has no namespace. Otherwise it is given the operation's namespace if it
	 * has none or a different one.
	 */
	private void modifyBody(SOAPEnvelope inEnvelope, OperationWSDLData soapOperation) {		
		OMFactory omFactory = OMAbstractFactory.getOMFactory();
		SOAPBody soapBody = inEnvelope.getBody();
		OMElement firstElement = soapBody.getFirstElement();
		QName operationQname = soapOperation.getQualifiedOperationName();
		
		if (firstElement == null) {
			OMElement rootElement = omFactory.createOMElement(operationQname); 
			soapBody.addChild(rootElement);
			return;
		} 
		// Only local names are compared here, so body <GetUser> for operation {urn:a}GetUser moves
		// on to the namespace checks below.
		if (!firstElement.getLocalName().equals(operationQname.getLocalPart())) {
			OMElement rootElement = omFactory.createOMElement(operationQname);
			rootElement.addChild(firstElement);
			soapBody.addChild(rootElement);
			return;
		}
		if ((operationQname.getNamespaceURI() == null) || (operationQname.getNamespaceURI().isEmpty())) {
			return;
		}
		// Continuing the example, a <GetUser> with no namespace, or one in urn:b, is moved into
		// urn:a with the operation's prefix.
		if (firstElement.getNamespace() == null || !firstElement.getNamespace().getNamespaceURI().equals(operationQname.getNamespaceURI())) {
			OMNamespace omNamespace = omFactory.createOMNamespace(operationQname.getNamespaceURI(), operationQname.getPrefix());
			firstElement.setNamespace(omNamespace);
		}
	}

	@Override
	public List<String> getCustomTypes() {
		List<String> returnTypes = new ArrayList<String>();
		returnTypes.add(NativeContentTypesEnum.XML.contentType());
		returnTypes.add(NativeContentTypesEnum.TEXT.contentType());
		return returnTypes;
	}

	@Override
	public void handleMultipart(DiskItemWrapper suitableXMLItem, SOAPBody soapBody, OperationWSDLData soapOperation) throws Exception{
		String inputAsString = suitableXMLItem.getTextParameter(suitableXMLItem.getDskFileItem(), "UTF-8");
		OMElement xmlElementFromXMLAttachment = getXMLElementFromXMLAttachment(inputAsString);
		OMElement operationElement = soapBody.getFirstElement();
		OMNode child;
		// Each pass detaches the current first child, so every node, text included, is moved
		// without iterating over a list that is changing.
		while ((child = xmlElementFromXMLAttachment.getFirstOMChild()) != null) {
			child.detach();
			operationElement.addChild(child);
		}
		
	}
	private OMElement getXMLElementFromXMLAttachment(String inputXML) throws XMLStreamException {
		// The leading XML declaration is stripped because it cannot appear inside another element.
		// The fakeNode wrapper lets content with several root elements or bare text parse as one
		// document.
		String wrappedXML = "<fakeNode>".concat(inputXML.replaceFirst("^\\s*<\\?xml\\s[^>]*\\?>", "")).concat("</fakeNode>");
		return  AXIOMUtil.stringToOM(wrappedXML);
		 
	}
	
}
