package com.zallador.pg.rest2soap.contentTypes;

import com.zallador.pg.axis2.contenttype.model.JaxbContentTypesEnum;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.rest2soap.PGSoapOperation;
import com.zallador.pg.rest2soap.RESTToSOAPContentTypeConvertor;
import com.zallador.pg.rest2soap.contentTypes.json.JSONToXMLBuilder;
import com.zallador.pg.rest2soap.contentTypes.json.XMLToJSONBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

/**
 * Implements {@link RESTToSOAPContentTypeConvertor} to handle content type
 * application/json.
 *
 *
 */
public class JsonConvertor implements RESTToSOAPContentTypeConvertor {


    public static final String CONTENT_TYPE = "application/json";
	
	/**
	 * Used by getWrappedJSONPayload to build the single-key wrapper object.
	 */
	protected static final String JSON_START = "{";
	
	protected static final String JSON_END = "}";

	public JsonConvertor() {

	}

	public String getContentType() {
		return CONTENT_TYPE;
	}

	/**
	 *
	 * @param axisOutMsgCtx
	 *            message context containing the json message as String
	 * @param soapOperation
	 *            - operation whose name and request parts shape the XML
	 * @param properties
	 *            - not used
	 * @throws PGException
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void convertToXML(MessageContext axisOutMsgCtx, PGSoapOperation soapOperation, Map properties) throws PGException {
		String jsonString = (String) axisOutMsgCtx.getProperty("jsonString");
		if (jsonString == null){
			throw new PGException(JsonConvertor.class, "0050.0677");
		}

		JSONToXMLBuilder builder = new JSONToXMLBuilder(false);
		// keep the original payload for the error message
		String tempStringToLog = new String(jsonString);
		try {
			String localPart = soapOperation.getQualifiedOperationName().getLocalPart();
			// wrap the payload so arrays and objects both get a single root
			jsonString = getWrappedJSONPayload(jsonString,"fakeNode");
			ByteArrayInputStream inputStream = new ByteArrayInputStream(jsonString.getBytes());
			// getting the request parts and setting at the JSON builder base
			// namespace
			builder.setAllNamespaces(soapOperation.getRequestParts());
			OMElement returnOMElement = builder.processJSONString(inputStream, axisOutMsgCtx);
			if (returnOMElement instanceof SOAPEnvelope) {
				SOAPEnvelope env = (SOAPEnvelope) returnOMElement;
				postProcessXMLElement(env, localPart, soapOperation);
				axisOutMsgCtx.setEnvelope((SOAPEnvelope) returnOMElement);
			}
		} catch (AxisFault e) {
			throw new PGException(JsonConvertor.class, "0050.0678", new Object[] { tempStringToLog,
					e.getLocalizedMessage() });
		}
	}
	
	
	
	
	/**
	 * Removes the fakeNode wrapper. If its first child already has the operation's local name,
	 * only that child is moved into the body, and the wrapper's other children are discarded with
	 * it. Otherwise all children are moved under a new operation element. Detaching the wrapper
	 * last leaves the body holding only the result.
	 */
	protected void postProcessXMLElement(SOAPEnvelope env, String localPart, PGSoapOperation soapOperation) {
		// Assumes the body's first element is the fakeNode wrapper added by getWrappedJSONPayload.
		OMElement fakeNodeElement = env.getBody().getFirstElement();
		OMElement firstElement = fakeNodeElement.getFirstElement();
		if (firstElement != null && localPart.equals(firstElement.getLocalName())){
			env.getBody().addChild(firstElement);
		} else {
			
			OMElement rootElement = OMAbstractFactory.getOMFactory().createOMElement(soapOperation.getQualifiedOperationName());
			for (Iterator<OMElement> childElements = fakeNodeElement.getChildElements(); childElements.hasNext();){
				OMElement next = childElements.next();
				// Detaching through the iterator first lets the loop keep going while each node
				// moves to its new parent.
				childElements.remove();
				rootElement.addChild(next);
			}
			env.getBody().addChild(rootElement);
		}
		fakeNodeElement.detach();
	}

	/**
	 * This method handles the conversion of the {@link OMElement} to JSON
	 * 
	 * @param responseElement
	 *            - XML payload element from the back-end
	 * @throws AxisFault
	 */
	public void handleResponse(MessageContext toClient, OMElement responseElement) throws AxisFault {
		if (responseElement != null) {
			// Plain mapping mode, as opposed to Badgerfish mode in the subclass.
			XMLToJSONBuilder xmlToJSONBuilder = new XMLToJSONBuilder(false);
			// convert the xml to json
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try {
				xmlToJSONBuilder.convertXMLToJson(responseElement, stream);
				String jsonString = new String(stream.toByteArray(), StandardCharsets.UTF_8);
				//Store the response JSON for later use
				RESTUtil.putToCache(toClient, jsonString);
			} catch (AxisFault e) {
				throw e;
			}
		}
	}

	/**
	 * Substring match, so "application/json; charset=UTF-8" is accepted.
	 */
	public boolean isApplicableContentType(String contentType) {
		// Badgerfish also contains application/json; exclude it so the order
		// of the convertor list does not matter
		if (!JsonBadgerfishConvertor.CONTENT_TYPE.equalsIgnoreCase(contentType.split(";")[0].trim()))
			return contentType.contains(CONTENT_TYPE);
		return false;
	}

	/**
	 * Method which will wrap a JSON (Array/Object) in a root element. This is
	 * the root element to be wrapped in SOAP BODY.
	 *
	 * @{input} [{"FirstName":"John","LastName":"Doe"},{"FirstName":"John","LastName":"Doe"}]
	 * @{output} {"FakeNode":[{"FirstName":"John","LastName":"Doe"},{"FirstName":"John","LastName":"Doe"}]}
	 *
	 * @param originalJson
	 *            - input JSON
	 *
	 * @param wrapper
	 *            - root element name
	 * @return wrapped JSON.
	 */
	public static String getWrappedJSONPayload(String originalJson, String wrapper) {
		StringBuilder payload = null;

		// The result is always one object with one key, and the wrapper name is used exactly as
		// given. An empty input becomes an empty string value: "" with wrapper fakeNode gives
		// {"fakeNode":""}. Other input is inserted unchecked, and originalJson must not be null.
		if (originalJson.isEmpty()) {
			payload = new StringBuilder(JSON_START).append("\"").append(wrapper).append("\":").append("\"\"").append(JSON_END);
		} else {
			payload = new StringBuilder(JSON_START).append("\"").append(wrapper).append("\":").append(originalJson).append(JSON_END);
		}
		originalJson = payload.toString();
		return originalJson;
	}

	/**
	 * Custom type name that ContentTypesManager matches for this convertor.
	 */
	public List<String> getCustomTypes() {
		List<String> returnTypes = new ArrayList<String>();
		returnTypes.add(JaxbContentTypesEnum.JSON.value());
		return returnTypes;
	}

	private void attachElementToSOAPEnvelope(OMElement ele, MessageContext msgCtx) {
		for (Iterator<OMElement> childElements = ele.getChildElements(); childElements.hasNext();) {
			OMElement next = childElements.next();
			childElements.remove();
			msgCtx.getEnvelope().getBody().getFirstElement().addChild(next);
		} 
	}
}
