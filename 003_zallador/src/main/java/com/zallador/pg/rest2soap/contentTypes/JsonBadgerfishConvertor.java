/*
 * Converts between badgerfish-style JSON and XML, reusing the JSON converter's wrapping and
 * post-processing. For requests, the "jsonString" message property is wrapped under fakeNode,
 * built into an envelope and reshaped around the operation element. For responses, the XML element
 * is serialized to JSON and handed to RESTUtil.putToCache. Multipart handling is inherited
 * unchanged from JsonConvertor.
 */
package com.zallador.pg.rest2soap.contentTypes;

import com.zallador.pg.config.NativeContentTypesEnum;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.mediators.utils.RESTUtil;
import com.zallador.pg.rest2soap.OperationWSDLData;
import com.zallador.pg.rest2soap.RESTToSOAPContentTypeConvertor;
import com.zallador.pg.rest2soap.contentTypes.json.JSONToXMLBuilder;
import com.zallador.pg.rest2soap.contentTypes.json.XMLToJSONBuilder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

public class JsonBadgerfishConvertor extends JsonConvertor implements RESTToSOAPContentTypeConvertor {

	public static final String CONTENT_TYPE = "application/json/badgerfish";
	
	@Override
	public String getContentType() {
		return CONTENT_TYPE;
	}

	@Override
	public void convertToXML(MessageContext axisOutMsgCtx, OperationWSDLData soapOperation, Map<?, ?> properties)
			throws PGException {
		String jsonString = (String) axisOutMsgCtx.getProperty("jsonString");
		// Without the raw JSON on the message there is nothing to convert, so the request fails
		// with PGException.
		if (jsonString == null) {
			throw new PGException(JsonBadgerfishConvertor.class, "0050.0677");
		}
		
		// The builder is created with true, where JsonConvertor passes false, and without the
		// request-part namespaces that JsonConvertor sets.
		JSONToXMLBuilder builder = new JSONToXMLBuilder(true);
		try {
			String localPart = soapOperation.getQualifiedOperationName().getLocalPart();
			jsonString =  getWrappedJSONPayload(jsonString, "fakeNode");
			ByteArrayInputStream inputStream = new ByteArrayInputStream(jsonString.getBytes(Charset.forName("UTF-8"))); 
			OMElement returnOMElement = builder.processJSONString(inputStream,axisOutMsgCtx); 
			// When the builder returns something other than an envelope, the message envelope is
			// left as it was.
			if(returnOMElement instanceof SOAPEnvelope){
				SOAPEnvelope env = (SOAPEnvelope) returnOMElement;
				postProcessXMLElement(env, localPart, soapOperation);
				axisOutMsgCtx.setEnvelope((SOAPEnvelope) returnOMElement);
			}
		} catch (AxisFault e){
			// The reported payload is the wrapped string, for example {"fakeNode":...}, not the
			// original text.
			throw new PGException(JsonConvertor.class, "0050.0678", jsonString, e.getLocalizedMessage());
		}
		
	}

	@Override
	public void handleResponse(MessageContext toClient, OMElement responseElement) throws AxisFault {
		if(responseElement != null){
			// Unlike JsonConvertor, no WSDL schema data or configurations are given to the
			// builder.
			XMLToJSONBuilder xmlToJSONBuilder = new XMLToJSONBuilder(true);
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
		// This is a substring match, so the badgerfish type with parameters appended still
		// qualifies; null throws NullPointerException.
		return contentType.contains(CONTENT_TYPE);
	}
	@Override
	public List<String> getCustomTypes() {
		List<String> returnTypes = new ArrayList<String>();
		returnTypes.add(NativeContentTypesEnum.BADGERFISH.contentType());
		return returnTypes;
	}
	
}
