/*
 * Converts between plain JSON and SOAP XML and is the base class for the badgerfish converter. A
 * request's JSON, read from the "jsonString" message property, is wrapped under a fakeNode key and
 * built into a SOAP envelope using namespaces from the operation's WSDL data. The envelope is then
 * reshaped so the body holds the operation element. Responses are serialized back to JSON, using
 * schema data when the inbound operation carries it, and stored through RESTUtil.putToCache.
 * Multipart parts are converted one at a time and appended under the existing operation element.
 */
package com.zallador.pg.rest2soap.contentTypes;

import com.zallador.pg.config.NativeContentTypesEnum;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.rest2soap.OperationWSDLData;
import com.zallador.pg.rest2soap.RESTToSOAPContentTypeConvertor;
import com.zallador.pg.rest2soap.contentTypes.json.JSONToXMLBuilder;
import com.zallador.pg.rest2soap.contentTypes.json.XMLToJSONBuilder;
import com.zallador.pg.rest2soap.contentTypes.multipart.DiskItemWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.AxisOperation;
import org.apache.axis2.description.Parameter;

public class JsonConvertor implements RESTToSOAPContentTypeConvertor {
	
	public static final String CONTENT_TYPE = "application/json";
	protected static final String JSON_START = "{";
	protected static final String JSON_END = "}";
	
	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}
	
	@Override
	public void convertToXML(MessageContext axisOutMsgCtx, OperationWSDLData soapOperation, Map<?, ?> properties)
			throws PGException {
		
		String jsonString = (String) axisOutMsgCtx.getProperty("jsonString");
		
		if (jsonString == null) {
			throw new PGException(JsonConvertor.class, "0104.0070");
		}
		
		JSONToXMLBuilder builder = new JSONToXMLBuilder(false);
		// Keeps the unwrapped payload for the error message, because jsonString is replaced by its
		// wrapped form below.
		String tempStringToLog = jsonString;
		
		try {
			String localPart = soapOperation.getQualifiedOperationName().getLocalPart();
			// wrap the payload in a temporary root node
			jsonString = getWrappedJSONPayload(jsonString, "fakeNode");
			
			ByteArrayInputStream inputStream = new ByteArrayInputStream(jsonString.getBytes(Charset.forName("UTF-8"))); 
			
			//For Element Namespace support
			builder.setAllNamespaces(soapOperation.getRequestParts());
			//For Attribute Namespace support
			builder.setAllAttributeNameSpaces(soapOperation.getAttributeParts());
			OMElement returnOMElement = builder.processJSONString(inputStream,axisOutMsgCtx);
			
			// When the builder returns something other than an envelope, the message is left
			// unchanged.
			if(returnOMElement instanceof SOAPEnvelope){
				SOAPEnvelope env = (SOAPEnvelope) returnOMElement;
				postProcessXMLElement(env, localPart, soapOperation);
				axisOutMsgCtx.setEnvelope((SOAPEnvelope) returnOMElement);
			}
		} catch (AxisFault e){
			throw new PGException(JsonConvertor.class, "0104.0071", tempStringToLog, e.getLocalizedMessage());
		}
		
	}
	
	/**
	 * Expects the body's first element to be fakeNode. With operation GetUser,
	 * {"GetUser":{"id":1}} gives fakeNode/GetUser, and GetUser is moved straight into the body.
	 * {"id":1} gives fakeNode/id, and id ends up under a new GetUser element. In both cases
	 * fakeNode is detached at the end.
	 */
	protected void postProcessXMLElement(SOAPEnvelope env, String localPart, OperationWSDLData soapOperation) {
		OMElement fakeNodeElement = env.getBody().getFirstElement();
		OMElement firstElement = fakeNodeElement.getFirstElement();
		// In this branch only the first child element is moved; any sibling elements are removed
		// along with fakeNode.
		if(firstElement != null && localPart.equals(firstElement.getLocalName())){
			env.getBody().addChild(firstElement);
		} else {
			OMElement rootElement = OMAbstractFactory.getOMFactory().createOMElement(soapOperation.getQualifiedOperationName());
			// Only element children are collected, so text directly under fakeNode is dropped.
			// Each child is removed through the iterator before addChild, which keeps the
			// iteration valid.
			Iterator<OMElement> childElements = fakeNodeElement.getChildElements();
			while (childElements.hasNext()) {
				OMElement next = childElements.next();
				childElements.remove();
				rootElement.addChild(next);
			}
			env.getBody().addChild(rootElement);
		}
		fakeNodeElement.detach();
	}
	
	@Override
	public void handleResponse(MessageContext toClient, OMElement responseElement) throws AxisFault {
		if(responseElement != null){
			// Schema data comes from the inbound request's operation parameter "pg:wsdlData". If
			// the inbound context, its operation or the parameter is missing, conversion goes
			// ahead without schema information.
			MessageContext incomingCtx = (MessageContext) toClient.getProperty("InboundMessageContext");
			OperationWSDLData soapOperation = null;
			if (incomingCtx != null) {
				AxisOperation axisOperation = incomingCtx.getAxisOperation();
				if (axisOperation != null) {
					Parameter parameter = axisOperation.getParameter("pg:wsdlData");
					if(parameter != null) {
						soapOperation = (OperationWSDLData) parameter.getValue();
					}
				}
			}
			XMLToJSONBuilder xmlToJSONBuilder = new XMLToJSONBuilder(false);
			//set all schema information to xmlToJSONBuilder
			if(soapOperation != null ) {
				xmlToJSONBuilder.setElementSchemaDataMap(soapOperation.getAllSchemaData());
				xmlToJSONBuilder.setConfigurations(soapOperation.getConfigurations());
			}
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			try {
				xmlToJSONBuilder.convertXMLToJson(responseElement, stream);	
				String jsonString = stream.toString("UTF-8");
				RESTUtil.putToCache(toClient, jsonString);
			} catch (AxisFault e){
				throw e; 
			} catch (UnsupportedEncodingException e) {
				throw new AxisFault(e.getMessage());
			}
		}
		
	}

	@Override
	public boolean isApplicableContentType(String contentType) {
		// The badgerfish exclusion is an exact, case-insensitive match, while the JSON check is a
		// substring match. So "application/json; charset=UTF-8" qualifies and
		// "application/json/badgerfish" does not.
		return !(JsonBadgerfishConvertor.CONTENT_TYPE.equalsIgnoreCase(contentType)) && contentType.contains(CONTENT_TYPE);
	}
	
	/**
	 * Builds a one-key object around the payload. "[1,2]" with wrapper "fakeNode" gives
	 * {"fakeNode":[1,2]}. An empty payload gives {"fakeNode":""}, so the result stays valid JSON.
	 * The payload is inserted as it is, without escaping.
	 */
	public static String getWrappedJSONPayload(String originalJson, String wrapper) {
		StringBuilder payload = null;
		if (originalJson.isEmpty() ){
			 payload =  new StringBuilder(JSON_START)
					  	.append("\"").append(wrapper).append("\":")
					  	.append("\"\"").append(JSON_END);
		}else {
			 payload =  new StringBuilder(JSON_START)
					  	.append("\"").append(wrapper).append("\":")
					  	.append(originalJson).append(JSON_END);
		}
	return payload.toString();
	}
	@Override
	public List<String> getCustomTypes() {
		List<String> returnTypes = new ArrayList<String>();
		returnTypes.add(NativeContentTypesEnum.JSON.contentType());
		return returnTypes;
	}

	@Override
	public void handleMultipart(DiskItemWrapper suitableXMLItem, SOAPBody soapBody, OperationWSDLData soapOperation) throws Exception {
		String inputAsString = suitableXMLItem.getTextParameter(suitableXMLItem.getDskFileItem(), "UTF-8");
		// The part name becomes the JSON key, so part "user" holding {"id":1} becomes
		// {"user":{"id":1}} and the built element is named after the part.
		String wrappedJSONPayload = getWrappedJSONPayload(inputAsString,getPartName(suitableXMLItem));
		JSONToXMLBuilder builder = new JSONToXMLBuilder(false);
		builder.setAllNamespaces(soapOperation.getRequestParts());
		OMElement childElement = builder.parse(wrappedJSONPayload);
		// The body must already hold a first element, the operation element, to receive the
		// converted part.
		soapBody.getFirstElement().addChild(childElement);
	}
}
