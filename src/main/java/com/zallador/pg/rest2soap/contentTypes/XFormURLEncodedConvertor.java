/*
 * Converts a form-urlencoded REST request into a SOAP request body, taking the parameters from the
 * query string of the URL held in the "resttoSoap:url" property. convertToXML empties the SOAP
 * body and splits and URL-decodes the name/value pairs into a map. createSOAPRequest then turns
 * each pair into a child of an element named after the operation. With no "?" in the URL the body
 * gets only the empty operation element. With no URL the body is not touched at all. Responses are
 * left unchanged.
 */
package com.zallador.pg.rest2soap.contentTypes;

import com.zallador.pg.axis2.contenttype.model.JaxbContentTypesEnum;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.rest2soap.PGSoapOperation;
import com.zallador.pg.rest2soap.RESTToSOAPContentTypeConvertor;
import com.zallador.pg.rest2soap.contentTypes.json.XMLNamespaces;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;

public class XFormURLEncodedConvertor implements RESTToSOAPContentTypeConvertor {
	public static final String CONTENT_TYPE = "application/x-www-form-urlencoded";

	public String getContentType() {
		return CONTENT_TYPE;
	}

	public void convertToXML(MessageContext axisOutMsgCtx, PGSoapOperation soapOperation, Map allProperties)
			throws PGException {
		String requestURL = (String) allProperties.get("resttoSoap:url");
		Map<String, String> allQueryParams = new HashMap<String, String>();
		if (requestURL != null) {
			int indexOf = requestURL.indexOf("?");
			SOAPBody soapBody = axisOutMsgCtx.getEnvelope().getBody();
			// The body is emptied before either branch, so the new operation element replaces any
			// earlier content rather than being appended to it.
			cleanAllChildren(soapBody);
			if (indexOf != -1) {
				// Everything after the first "?" is the query: for "op?a=1&b=x%20y" this is
				// "a=1&b=x%20y", which gives a mapped to "1" and b mapped to "x y".
				String substring = requestURL.substring(indexOf + 1);

				String[] queryParams = substring.split("&");
				if (queryParams != null && queryParams.length > 0) {
					for (int i = 0; i < queryParams.length; i++) {
						// Names and values are URL-decoded. "a=" yields a single piece, so it maps to
						// "". "a=1=2" yields three pieces and is dropped. A repeated name keeps
						// its last value.
						String[] nameValuePair = queryParams[i].split("=");
						if (nameValuePair != null && nameValuePair.length == 2) {
							allQueryParams.put(decode(nameValuePair[0]), decode(nameValuePair[1]));
						} else if (nameValuePair != null && nameValuePair.length == 1) {
							allQueryParams.put(decode(nameValuePair[0]), "");
						}

					}
				}
				// The operation element is added even when every pair was dropped, in which case
				// it has no children.
				OMElement bodyContent = createSOAPRequest(allQueryParams, soapOperation);
				soapBody.addChild(bodyContent);
			} else {
				OMFactory omFactory = OMAbstractFactory.getOMFactory();
				OMElement rootElement = omFactory.createOMElement(soapOperation.getQualifiedOperationName());
				soapBody.addChild(rootElement);
			}
		}
	}

	/**
	 * URLDecoder throws IllegalArgumentException on a malformed escape such as "%zz"; returning
	 * the raw text keeps one bad parameter from stopping the whole conversion.
	 */
	private String decode(String text) {
		try {
			return URLDecoder.decode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return text;
		} catch (IllegalArgumentException e) {
			return text;
		}
	}

	private void cleanAllChildren(SOAPBody soapBody) {
		Iterator allChildren = soapBody.getChildren();
		while (allChildren.hasNext()) {
			allChildren.next();
			allChildren.remove();
		}
	}

	public void handleResponse(MessageContext axisOutMsgCtx, OMElement responseElement) throws AxisFault {

	}

	/**
	 * This is a substring match, so a header like "application/x-www-form-urlencoded;
	 * charset=UTF-8" also qualifies.
	 */
	public boolean isApplicableContentType(String contentTypeHeader) {
		return contentTypeHeader.contains(CONTENT_TYPE);
	}

	/**
	 * Children follow HashMap iteration order, not their order in the URL. A name that matches a
	 * request part gets that part's namespace URI and prefix; any other name becomes an
	 * unqualified element.
	 */
	private OMElement createSOAPRequest(Map<String, String> allQueryParams, PGSoapOperation soapOperation) {
		Map<String, XMLNamespaces> requestParts = soapOperation.getRequestParts();
		OMFactory omFactory = OMAbstractFactory.getOMFactory();
		OMElement rootElement = omFactory.createOMElement(soapOperation.getQualifiedOperationName());

		Iterator<Map.Entry<String, String>> iterator = allQueryParams.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<String, String> element = iterator.next();
			String key = element.getKey();
			String value = element.getValue();
			QName qname = null;
			if (requestParts != null) {
				XMLNamespaces xmlNamespaces = requestParts.get(key);
				if (xmlNamespaces != null) {
					qname = new QName(xmlNamespaces.getUri(), key, xmlNamespaces.getPrefix());
				} else {
					qname = new QName(key);
				}
			} else {
				qname = new QName(key);
			}

			OMElement createOMElement = omFactory.createOMElement(qname);
			createOMElement.setText(value);
			rootElement.addChild(createOMElement);
		}

		return rootElement;

	}

	@Override
	public List<String> getCustomTypes() {
		List<String> returnTypes = new ArrayList<String>();
		returnTypes.add(JaxbContentTypesEnum.URLENCODED.value());
		return returnTypes;
	}
}
