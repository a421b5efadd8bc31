/*
 * Declares the contract each content-type convertor fulfils to turn a REST payload into a SOAP
 * body and to reshape the SOAP reply. Two default helpers give multipart handling a part name and
 * a namespace looked up from the operation's WSDL data.
 */
package com.zallador.pg.rest2soap;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.rest2soap.contentTypes.json.XMLNamespaces;
import com.zallador.pg.rest2soap.contentTypes.multipart.DiskItemWrapper;

import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

public interface RESTToSOAPContentTypeConvertor {

	public String getContentType();

	public void convertToXML(MessageContext inMessageContext, OperationWSDLData soapOperation, Map<?, ?> properties)
			throws PGException;

	public void handleResponse(MessageContext msgCtx, OMElement getBodyElement) throws AxisFault;

	public boolean isApplicableContentType(String contentType);

	public List<String> getCustomTypes();
	
	public void handleMultipart(DiskItemWrapper suitableXMLItem, SOAPBody operation,
			OperationWSDLData wsdlOperationData) throws Exception;
	
	/**
	 * By default the part name is the multipart item's own name; implementations may override it.
	 */
	default String getPartName(DiskItemWrapper suitableXMLItem) {
		return suitableXMLItem.getItemName();
	}
	
	/**
	 * Returns null when the operation has no request parts map or has no entry for elementName, so
	 * callers must allow an unqualified element. Otherwise a new OMNamespace is built from the
	 * entry's URI and prefix on every call.
	 */
	default OMNamespace getNamespaceForElement(String elementName, OperationWSDLData wsdlOperationData) {
		OMNamespace namespace = null;
		OMFactory omFactory = OMAbstractFactory.getOMFactory();
		Map<String, XMLNamespaces> requestParts2 = wsdlOperationData.getRequestParts();
		if (requestParts2 != null) {
			XMLNamespaces xmlNamespaces = requestParts2.get(elementName);
			if (xmlNamespaces != null) {
				namespace = omFactory.createOMNamespace(xmlNamespaces.getUri(), xmlNamespaces.getPrefix());
			}
		}
		return namespace;
	}

}
