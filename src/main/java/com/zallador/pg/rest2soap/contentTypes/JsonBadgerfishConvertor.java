/*
 * Converts between Badgerfish-style JSON and SOAP XML, reusing JsonConvertor's wrapping and body
 * post-processing. On the request path, the raw JSON in the jsonString property is wrapped under a
 * fakeNode key. It is then parsed by a JSONToXMLBuilder built with true, where JsonConvertor
 * passes false, and reshaped so that the operation element is a direct child of the body. The
 * result replaces the message envelope. Unlike JsonConvertor, it sets no request-part namespaces
 * on the builder. On the response path, it turns the XML element into JSON and caches the string
 * on the message context through RESTUtil.
 */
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
import java.util.List;
import java.util.Map;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

/**
 * Implements {@link RESTToSOAPContentTypeConvertor} to handle content type
 * application/json/badgerfish
 *
 */
public class JsonBadgerfishConvertor extends JsonConvertor implements RESTToSOAPContentTypeConvertor {


    /**
     * Plain "application/json" does not contain this string, so it fails this class's check, while
     * JsonConvertor's check excludes this exact type.
     */
    public static final String CONTENT_TYPE = "application/json/badgerfish";


	public JsonBadgerfishConvertor() {

	}

	public String getContentType() {
		return CONTENT_TYPE;
	}

	/**
	 *
	 * @param axisOutMsgCtx
	 *            message context containing the json message as String
	 * @param soapOperation
	 *            - operation whose name becomes the root element
	 * @param properties
	 *            - not used
	 * @throws PGException
	 */
	@SuppressWarnings("rawtypes")
	public void convertToXML(MessageContext axisOutMsgCtx, PGSoapOperation soapOperation, Map properties) throws PGException {
		// The property must already be set; null fails with 0050.0677 before any parsing, while an
		// empty string is wrapped as {"fakeNode":""}.
		String jsonString = (String) axisOutMsgCtx.getProperty("jsonString");
		if (jsonString == null){
			throw new PGException(JsonBadgerfishConvertor.class, "0050.0677");
		}

		JSONToXMLBuilder builder = new JSONToXMLBuilder(true);
		try {
			String localPart = soapOperation.getQualifiedOperationName().getLocalPart();
			
			// Example: [{"a":1}] becomes {"fakeNode":[{"a":1}]}, giving the builder one root
			// object whether the payload is an array or an object.
			jsonString = getWrappedJSONPayload(jsonString,"fakeNode");
			// getBytes uses the platform default charset here, while the response side decodes
			// with UTF-8.
			ByteArrayInputStream inputStream = new ByteArrayInputStream(jsonString.getBytes());
			OMElement returnOMElement = builder.processJSONString(inputStream, axisOutMsgCtx);
			// If the builder returns anything other than an envelope, the context's envelope is
			// left unchanged and no error is raised.
			if (returnOMElement instanceof SOAPEnvelope) {
				SOAPEnvelope env = (SOAPEnvelope) returnOMElement;
				// If fakeNode's first child already has the operation's local name, for example
				// {"getQuote":{...}} for getQuote, that child moves straight into the body.
				// Otherwise all children move under a new operation element. fakeNode is then
				// detached.
				postProcessXMLElement(env, localPart, soapOperation);
				axisOutMsgCtx.setEnvelope((SOAPEnvelope) returnOMElement);
			}
		} catch (AxisFault e) {
			// jsonString has been reassigned by now, so the message shows the fakeNode-wrapped
			// payload.
			throw new PGException(JsonConvertor.class, "0050.0678", new Object[] { jsonString,
					e.getLocalizedMessage() });
		}
	}

	/**
	 * This method handles the conversion of the {@link OMElement} to JSON
	 * 
	 * @param responseElement
	 *            - XML payload element from the back-end
	 * @throws AxisFault
	 */
	public void handleResponse(MessageContext toClient, OMElement responseElement) throws AxisFault {
		// A null response element leaves nothing converted or cached.
		if (responseElement != null) {
			XMLToJSONBuilder xmlToJSONBuilder = new XMLToJSONBuilder(true);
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
	 * Substring test, so "application/json/badgerfish; charset=UTF-8" also matches.
	 */
	public boolean isApplicableContentType(String contentType) {
		return contentType.contains(CONTENT_TYPE);
	}

	@Override
	public List<String> getCustomTypes() {
		List<String> returnTypes = new ArrayList<String>();
		// This list is what ContentTypesManager.isCustomContentTypeSOAPConvertor checks a mapped
		// custom type against; a new list is built on each call.
		returnTypes.add(JaxbContentTypesEnum.BADGERFISH.value());
		return returnTypes;
	}
}
