package com.zallador.pg.rest2soap.contentTypes;

import com.zallador.pg.axis2.contenttype.model.JaxbContentTypesEnum;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.rest2soap.PGSoapOperation;
import com.zallador.pg.rest2soap.RESTToSOAPContentTypeConvertor;

import java.util.ArrayList;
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

/**
 * Implements {@link RESTToSOAPContentTypeConvertor} to handle content types
 * application/xml or text/xml
 *
 */
public class ApplicationXMLConvertor implements RESTToSOAPContentTypeConvertor {


    public static final String CONTENT_TYPE = "application/xml";


	public ApplicationXMLConvertor() {

	}

	public String getContentType() {
		return CONTENT_TYPE;
	}

	@SuppressWarnings("rawtypes")
	public void convertToXML(MessageContext axisOutMsgCtx, PGSoapOperation soapOperation, Map properties) throws PGException {
		SOAPEnvelope envelope = axisOutMsgCtx.getEnvelope();
		modifyBody(envelope, soapOperation);
	}

	public void handleResponse(MessageContext axisOutMsgCtx, OMElement responseElement) throws AxisFault {
		// Nothing to do as axisMessage is an Document type, just sending back
		// to client
	}

	public boolean isApplicableContentType(String contentType) {
		// Substring match, so values with parameters such as "application/xml; charset=UTF-8" also
		// qualify. The string text/xml does not contain this value.
		return contentType.contains(CONTENT_TYPE);
	}

	/**
	 * 
	 * <pre>
	 * The method modifies the SOAPBody as follows
	 * ********************** Input *******************
	 * <SOAP:Body>
	 * 	<stuff>
	 * </SOAP:Body>
	 * ************************************************
	 * 
	 * ********************** Output ******************
	 * <SOAP:Body>
	 * 	<Operation>
	 * 		<stuff>
	 * 	<Operation>
	 * </SOAP:Body>
	 * ************************************************
	 * 
	 * <pre>
	 * 
	 * @param inEnvelope
	 */

	private void modifyBody(SOAPEnvelope inEnvelope, PGSoapOperation soapOperation) {
		OMFactory omFactory = OMAbstractFactory.getOMFactory();
		SOAPBody soapBody = inEnvelope.getBody();

		// Three cases: wrap a differently named first element, qualify an unqualified operation
		// element, or add an empty operation element when the body is empty.
		if (soapBody.getFirstElement() != null) {
			OMElement firstElement = soapBody.getFirstElement();
			// checking if the XML is already with Operation tag
			if (!(firstElement.getLocalName().equals(soapOperation.getQualifiedOperationName().getLocalPart()))) {
				OMElement rootElement = omFactory.createOMElement(soapOperation.getQualifiedOperationName());
				// addChild moves firstElement out of the body into the new root. Only the first
				// element is wrapped, and any later siblings stay directly in the body.
				rootElement.addChild(firstElement);
				soapBody.addChild(rootElement);
			} else if (firstElement.getNamespace() == null){
					OMNamespace omNamespace = omFactory.createOMNamespace(soapOperation.getQualifiedOperationName().getNamespaceURI(), soapOperation.getQualifiedOperationName().getPrefix());
					firstElement.setNamespace(omNamespace);
				
			} else {
				if (!firstElement.getNamespace().getNamespaceURI().equals(soapOperation.getQualifiedOperationName().getNamespaceURI())){
					OMNamespace omNamespace = omFactory.createOMNamespace(soapOperation.getQualifiedOperationName().getNamespaceURI(), soapOperation.getQualifiedOperationName().getPrefix());
					firstElement.setNamespace(omNamespace);
				}
			}
		} else {
			// This is a corner case, where the application/xml is empty and
			// query params are present.

			// User will still explicitly set application/xml, even if there is
			// no message payload.
			OMElement rootElement = omFactory.createOMElement(soapOperation.getQualifiedOperationName());
			soapBody.addChild(rootElement);
		}

	}

	/**
	 * These custom type names are checked by ContentTypesManager against the type configured for a
	 * content type.
	 */
	public List<String> getCustomTypes() {
		List<String> returnTypes = new ArrayList<String>();
		returnTypes.add(JaxbContentTypesEnum.XML.value());
		returnTypes.add(JaxbContentTypesEnum.TEXT.value());
		return returnTypes;
	}

}
