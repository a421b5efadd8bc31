package com.zallador.pg.rest2soap.contentTypes;

import com.zallador.pg.axis2.contenttype.model.JaxbContentTypesEnum;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.rest2soap.PGSoapOperation;
import com.zallador.pg.rest2soap.RESTToSOAPContentTypeConvertor;
import com.zallador.pg.rest2soap.contentTypes.json.JSONToXMLBuilder;
import com.zallador.pg.rest2soap.contentTypes.multipart.DiskItemWrapper;
import com.zallador.pg.util.ConfigUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.commons.fileupload.FileUploadException;
import org.codehaus.jettison.json.JSONException;

/**
 * Content-Type Convertor for multipart message
 * 
 */
public class MultipartFormDataConvertor implements RESTToSOAPContentTypeConvertor {

	private List<String> bodyContentTypes;

	/**
	 * Method to get the Content-Type
	 * 
	 * @return String as Content-Type
	 */
	public String getContentType() {
		return "multipart/form-data";
	}

	/**
	 * Method to convert the multipart message in input to SOAP XML message
	 * 
	 * @param axisOutMsgCtx
	 * @param soapOperation
	 * @param allProperties
	 */
	@SuppressWarnings("unchecked")
	public void convertToXML(MessageContext axisOutMsgCtx, PGSoapOperation soapOperation,
			Map allProperties) throws PGException {
		Collection<DiskItemWrapper> allAttachmentsItems = null;
		DiskItemWrapper suitableXMLItem = null;
		DiskItemWrapper suitableJSONItem = null;
		String optimization = null;

		// Get the list of attachments from allProperties
		Object attachments = allProperties.get("pg.multipart.attachment");
		// Attachments are used only when the property holds a Collection; any other value leaves
		// the list null, and no attachments are added at the end.
		if (attachments instanceof Collection<?>) {
			allAttachmentsItems = (Collection<DiskItemWrapper>) attachments;
		}
		// Get the Optimization type
		optimization = (String) allProperties.get("pg.optimization");

		// Check the properties for xml or json payloads
		suitableXMLItem = (DiskItemWrapper) allProperties.get("pg.multipart.xml.body");
		// When both an XML and a JSON body are present, only the XML body is used, because it is
		// tested first below.
		suitableJSONItem = (DiskItemWrapper) allProperties.get("pg.multipart.json.body");

		SOAPBody body = axisOutMsgCtx.getEnvelope().getBody();
		// Based on the type of optimization enable MTOM or SwA
		if ("enableMTOM".equals(optimization)) {
			// The message property is keyed by the optimization name itself, for example
			// "enableMTOM" set to "true".
			axisOutMsgCtx.setProperty(optimization, "true");
			axisOutMsgCtx.setDoingMTOM(true);
		} else if ("enableSwA".equals(optimization)) {
			axisOutMsgCtx.setProperty(optimization, "true");
			axisOutMsgCtx.setDoingSwA(true);

			// remove all children of the first body element, expected to be
			// the operation name element
			OMElement operationElement = body.getFirstElement();
			// For SwA, the existing operation element is emptied so that its children can be
			// rebuilt from the payload. This assumes the body already holds an element.
			Iterator<OMElement> childElements = operationElement.getChildElements();
			while (childElements.hasNext()) {
				childElements.next();
				childElements.remove();
			}
		}

		ContentTypesManager ctypeManager = (ContentTypesManager) ConfigUtil.getInstance()
				.getBean("contentTypesManager");
		// If Suitable XML body exist
		if (suitableXMLItem != null) {
			try {
				// Get the content of the item as the payload
				String textParameter = suitableXMLItem.getTextParameter(suitableXMLItem.getDskFileItem(),
						"UTF-8");

				// Get the XML Element from the payload
				OMElement xmlElementFromAttachment = getXMLElementFromXMLAttachment(textParameter);
				// attach the element obtained to the SOAP Envelope
				attachElementToSOAPEnvelope(xmlElementFromAttachment, axisOutMsgCtx);

				// Get the XML convertor to take processing of the
				// conversion
				RESTToSOAPContentTypeConvertor contentTypeConvertor = ctypeManager
						.getContentTypeConvertor("application/xml");
				// Only the XML path hands off to the application/xml convertor after the payload
				// children are moved. The JSON path stops after attaching.
				contentTypeConvertor.convertToXML(axisOutMsgCtx, soapOperation, allProperties);

			} catch (XMLStreamException e) {
				throw new PGException(MultipartFormDataConvertor.class, "0050.0679", e.getLocalizedMessage());
			} catch (Exception e) {
				// Any other failure, including a PGException from the delegated convertor, is
				// rethrown with the same code 0050.0679.
				throw new PGException(MultipartFormDataConvertor.class, "0050.0679", e.getLocalizedMessage());
			}

		} else if (suitableJSONItem != null) {// if suitable JSON Item exists
			// This is declared outside the try so the error can report the payload text. It is
			// null if reading the item failed.
			String textParameter = null;
			try {
				String contentType = suitableJSONItem.getDskFileItem().getContentType();
				// This needs an exact match, ignoring case. "application/json/badgerfish;
				// charset=UTF-8" is therefore treated as plain JSON.
				boolean isBadgerFish = "application/json/badgerfish".equalsIgnoreCase(contentType);

				// Get the content of the item as the payload
				textParameter = suitableJSONItem.getTextParameter(suitableJSONItem.getDskFileItem(),
						"UTF-8");

				// Get the XML Element from the json payload
				OMElement xmlElementFromAttachment = getXMLElementFromJSONAttachment(textParameter,
						soapOperation.getRequestParts(), isBadgerFish);
				// attach the element obtained to the SOAP
				// Envelope
				attachElementToSOAPEnvelope(xmlElementFromAttachment, axisOutMsgCtx);

			} catch (Exception e) {
				throw new PGException(MultipartFormDataConvertor.class, "0050.0680",
						new Object[] { textParameter, e.getLocalizedMessage() });
			}
		} else {
			// Case when no xml / json payload is present, for eg
			// multipart message can contain attachments with any of the
			// content types by in a custom way.
			OMElement operationElement = OMAbstractFactory.getSOAP12Factory().createOMElement(
					soapOperation.getQualifiedOperationName());
			// With no XML or JSON body, an empty operation element is added so that attachments
			// still have a request to travel with.
			axisOutMsgCtx.getEnvelope().getBody().addChild(operationElement);
		}

		// add the attachments to the attachment map, if any
		if (allAttachmentsItems != null) {
			Iterator<DiskItemWrapper> diskItem = allAttachmentsItems.iterator();
			while (diskItem.hasNext()) {
				DiskItemWrapper next = diskItem.next();
				try {
					Object diskItemValue = next.getDiskItemValue("UTF-8");
					// Only items whose value is a DataHandler become attachments, keyed by their
					// form field name. All other items are skipped without error.
					if (diskItemValue instanceof DataHandler) {
						axisOutMsgCtx.addAttachment(next.getDskFileItem().getFieldName(), (DataHandler) diskItemValue);
					}
				} catch (FileUploadException e) {
					throw new PGException(MultipartFormDataConvertor.class, "0050.0679", e.getLocalizedMessage());
				}
			}

		}
	}

	/**
	 * Do nothing Method
	 * 
	 * @param axisOutMsgCtx
	 * @param responseElement
	 */
	public void handleResponse(MessageContext axisOutMsgCtx, OMElement responseElement) throws AxisFault {
	}

	/**
	 * Method to return whether the content type is handled by the convertor
	 * 
	 * @param contentTypeHeader
	 * @return boolean value whether the content type is handled by the convertor
	 */
	public boolean isApplicableContentType(String contentTypeHeader) {
		// This is a substring test, so any multipart subtype such as "multipart/mixed" is
		// accepted. The header must not be null.
		return contentTypeHeader.contains("multipart");
	}

	// Setter and getter for content types handled by the convertor
	public void setBodyContentTypes(List<String> bodyContentTypes) {
		this.bodyContentTypes = bodyContentTypes;
	}

	public List<String> getBodyContentTypes() {
		return bodyContentTypes;
	}

	/**
	 * Method to return the configured body content type contained in the given
	 * content type
	 * 
	 * @param contentType
	 * @return String Value with the ContentType match
	 */
	public String getContentType(String contentType) {
		// The first configured type contained in the header wins, so list order matters. With
		// ["application/json", "application/json/badgerfish"], the header
		// "application/json/badgerfish" returns "application/json". Null entries are skipped.
		// Returns null when nothing matches.
		Iterator<String> contentTypeIterator = bodyContentTypes.iterator();
		while (contentTypeIterator.hasNext()) {
			String contentTypesSupported = contentTypeIterator.next();
			if (contentTypesSupported != null && contentType.contains(contentTypesSupported)) {
				return contentTypesSupported;
			}
		}
		return null;
	}

	@Override
	public List<String> getCustomTypes() {
		List<String> returnTypes = new ArrayList<String>();
		returnTypes.add(JaxbContentTypesEnum.MULTIPART.value());
		returnTypes.add(JaxbContentTypesEnum.BINARY.value());
		return returnTypes;
	}

	/******************* START HELPER METHODS ************************************/

	// private method to wrap the input payload into a xml node item. This business
	// rule is in place based
	// on assumption that the body part payload without any parent node is not
	// allowed.
	// Eventually this wrapping node is stripped off when the content is parsed.

	/**
	 * 
	 * @param inputXML
	 * @return OMElement representing the inputXML wrapped in a fakeNode element
	 * @throws XMLStreamException
	 */
	private OMElement getXMLElementFromXMLAttachment(final String inputXML) throws XMLStreamException {
		// The wrapper lets a payload with several top-level elements parse. For example,
		// "<a/><b/>" becomes "<fakeNode><a/><b/></fakeNode>". Only its children are moved into the
		// body later.
		String wrappedXML = "<fakeNode>".concat(inputXML).concat("</fakeNode>");
		OMElement omElement = AXIOMUtil.stringToOM(wrappedXML);
		return omElement;
	}

	// private method to get the JSON payload as a XML element

	/**
	 * 
	 * @param inputJSON
	 * @param nameSpaceMap
	 * @param isBadgerFish
	 * @return OMElement representing the inputJSON wrapped in a fakeNode element
	 * @throws XMLStreamException
	 * @throws JSONException
	 * @throws IOException
	 */
	private OMElement getXMLElementFromJSONAttachment(final String inputJSON, Map nameSpaceMap,
			final boolean isBadgerFish) throws XMLStreamException, JSONException, IOException {
		// The JSON is wrapped under the same fakeNode name, so the root is dropped the same way as
		// for XML.
		String wrappedJSON = JsonConvertor.getWrappedJSONPayload(inputJSON, "fakeNode");

		JSONToXMLBuilder builder = new JSONToXMLBuilder(isBadgerFish);
		builder.setAllNamespaces(nameSpaceMap);

		OMElement omElement = builder.parse(wrappedJSON);
		return omElement;
	}

	/**
	 * Moves the children of the given element into the first element of the SOAP
	 * body.
	 * 
	 * @param ele
	 * @param msgCtx
	 */
	private void attachElementToSOAPEnvelope(OMElement ele, MessageContext msgCtx) {
		// Each child is removed from the wrapper before being added to the first body element. The
		// body must already contain an element.
		Iterator<OMElement> childElements = ele.getChildElements();
		while (childElements.hasNext()) {
			OMElement next = childElements.next();
			childElements.remove();
			msgCtx.getEnvelope().getBody().getFirstElement().addChild(next);
		}
	}
	/******************* END HELPER METHODS ************************************/
}
