/*
 * Turns a message body into application/x-www-form-urlencoded data or, for GET and DELETE, into
 * query parameters on the target URL. getOmElement reads the request or response body, converting
 * JSON or parsing XML, and getBytes joins its child elements as name=value pairs while skipping
 * pairs the request query already carries. getTargetAddress instead uses appendQueryParameters,
 * which first removes an APIKey element through handleApiKey and then appends each child not
 * already named in the URL query.
 */
package com.zallador.pg.axisfree.formatter;

import com.zallador.pg.mediators.utils.AxisFreeJsonToXml;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.ServiceFinderMatch;
import com.zallador.pg.util.MessageContextUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.description.WSDL20DefaultValueHolder;
import org.apache.axis2.util.JavaUtils;
import org.apache.synapse.MessageContext;

public class PGXFormURLEncodedFormatterAxisFree implements AxisFreeMessageFormatter {

	/**
	 * Names only, in order and with duplicates kept: 'a=1&b&a=2' gives [a, b, a]; a null query
	 * gives an empty list.
	 */
	private static Collection<String> queryParameterNames(String query) {
		List<String> params = new ArrayList<String>();
		if (query == null) {
			return params;
		}
		String[] fullParams = query.split("&");
		for (int i=0; i<fullParams.length; i++) {
			String param = fullParams[i];
			int index = param.indexOf('=');
			if (index!=-1) {
				params.add(param.substring(0, index));
			} else {
				params.add(param);
			}
		}
		return params;
	}

	/**
	 * Reads the query option of the client request URL parts and drops its first character before
	 * splitting on '&'. Pieces without '=' are skipped and a later duplicate name overwrites an
	 * earlier one, so '?a=1&b&a=2' gives {a=2}.
	 */
	private static HashMap<String, String> queryParameters(MessageContext messageContext) {
		ServiceFinderMatch requestUrl = (ServiceFinderMatch) messageContext.getProperty("client.request.url-parts");
		HashMap<String, String> params = new HashMap<String, String>();
		if (requestUrl==null || requestUrl.getQueryOption()==null) {
			return params;
		}
		String query = requestUrl.getQueryOption().substring(1);
		String[] fullParams = query.split("&");
		for (int i=0; i<fullParams.length; i++) {
			String param = fullParams[i];
			int index = param.indexOf('=');
			if (index!=-1) {
				params.put(param.substring(0, index), param.substring(index+1));
			}
		}
		return params;
	}
	
	/**
	 * Acts only when the pg.apiKey.headerParam property is set: the request XML is parsed, a
	 * wrapping fake-main-node is unwrapped, and the first child named APIKey in any letter case is
	 * detached, with the shortened body stored back in the context. Unparseable XML leaves the
	 * body string as it was.
	 */
	private static String handleApiKey(RestMessageContext messageContext) {
		String requestBodyString = messageContext.getRequestBodyAsXml();
		String keyValue = (String) MessageContextUtils.getProperty(messageContext, "pg.apiKey.headerParam");
		if (keyValue!=null) {
			OMElement firstElement = null;
			try {
				firstElement = AXIOMUtil.stringToOM(requestBodyString);
			} catch(Exception e) {
				// swallow
			}
			if (firstElement!=null) {
				if (firstElement.getLocalName().equals("fake-main-node")) {
					firstElement = firstElement.getFirstElement();
				}
				@SuppressWarnings("rawtypes")
				Iterator iter = firstElement.getChildElements();
				while (iter.hasNext()) {
					OMElement element = (OMElement) iter.next();
					if ("APIKey".equalsIgnoreCase(element.getLocalName())) {
						element.detach();
						requestBodyString = firstElement.toString();
						messageContext.updateRequestBodyAsXml(requestBodyString);
						// Stopping after the first match avoids continuing an iteration over
						// children that detach has just changed.
						break;
					}
				}
			}
		}
		return requestBodyString;
	}

	public static URL appendQueryParameters(RestMessageContext messageContext, URL url) throws MalformedURLException {
		String urlString = url.toString();
		Collection<String> paramNames = queryParameterNames(url.getQuery());
		OMElement firstElement = null;
		String queryParameterSeparator = (String) messageContext.getProperty(
				"whttp:queryParameterSeparator");
		if (queryParameterSeparator == null) {
			queryParameterSeparator = WSDL20DefaultValueHolder.getDefaultValue(
					"whttp:queryParameterSeparator");
		}
		// With no request body the URL is rebuilt from its own string and nothing is appended.
		if (messageContext.getHttpRequestBody() == null
			|| messageContext.getHttpRequestBody().length==0) {
			return new URL(urlString);
		}
		String requestBodyString = handleApiKey(messageContext);
		try{
			firstElement = AXIOMUtil.stringToOM(requestBodyString);
		}catch(Exception e){
			// ignored
		}
		String params = "";
		if (firstElement!=null) {
			if (firstElement.getLocalName().equals("fake-main-node")) {
				firstElement = firstElement.getFirstElement();
			}
			@SuppressWarnings("rawtypes")
			Iterator iter = firstElement.getChildElements();
			"-._~!$'()*+,;=:@/?".replaceAll(queryParameterSeparator, "");
			while (iter.hasNext()) {
				OMElement element = (OMElement) iter.next();
				String elementText = element.getText();
				try {
					try {
						elementText = URLDecoder.decode(element.getText(), "UTF-8");
					} catch (IllegalArgumentException e) {
						// text that cannot be decoded is still encoded below
					}
					// The appended value is the UTF-8 URL encoding of the element's raw text, so
					// 'a b' is sent as 'a+b'.
					elementText = URLEncoder.encode(element.getText(), "UTF-8");
				} catch (UnsupportedEncodingException e) {
				}
				// Children whose name already appears in the URL query are left out, whatever
				// their value.
				if (!paramNames.contains(element.getLocalName())) {
					params += element.getLocalName() + "=" + elementText + queryParameterSeparator;
				}
			}
		}
		if (!"".equals(params)) {
			int index = urlString.indexOf("?");
			if (index == -1) {
				urlString = urlString + "?" + params.substring(0, params.length()-1);
			} else if (index==(urlString.length()-1)) {
				urlString = urlString + params.substring(0, params.length()-1);
			} else {
				urlString = urlString + queryParameterSeparator + params.substring(0, params.length()-1);
			}
			return new URL(urlString);
		} else {
			return url;
		}
	}

	
	/**
	 * A non-JSON body is parsed as XML; a parse error, or a missing body with a non-JSON type,
	 * leaves the result null.
	 */
	private  OMElement getOmElement(MessageContext messageContext){

		OMElement omElement = null;
		RestMessageContext rmc = ((RestMessageContext) messageContext);		
		byte[] body = null;

		// this will get the response OMElement in case it is a response, else will get the request
		if (rmc.isResponse()) {
			body = rmc.getHttpResponseBody();
		} else {
			body = rmc.getHttpRequestBody();
		}

		String content = null;
		if (body != null) {
			try {
				content = new String(body, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		String contentType = "";

		if (rmc.isResponse()) {
			contentType = rmc.getResponseContentType();
		} else {
			contentType = rmc.getContentType();
		}

		if (contentType.startsWith("application/json")) {			
			omElement = AxisFreeJsonToXml.convertJsonToXml(messageContext, contentType, content);
		} else if (content != null) {
			try {
				omElement = AXIOMUtil.stringToOM(content);
			} catch (XMLStreamException e) {
				e.printStackTrace();
			}
		} 

		return omElement;
	}

	/**
	 * Pairs are joined with '&' and neither names nor values are encoded here; a child is dropped
	 * only when the query has the same name with an equal value. With query '?a=1' and children
	 * a=1, b=2 the result is 'b=2'; with a=3 instead it is 'a=3&b=2'.
	 */
	@Override
	public byte[] getBytes(MessageContext messageContext, OMOutputFormat format) {
		HashMap<String, String> queryParameters = queryParameters(messageContext);
		OMElement omElement = getOmElement(messageContext);
		if (omElement!=null) {
			Iterator it = omElement.getChildElements();
			String paraString = "";
			while (it.hasNext()) {
				OMElement elem = (OMElement) it.next();
				String name = elem.getLocalName();
				String value = elem.getText();
				String paramAsString = name + "=" + value;
				String paramValue = queryParameters.get(name);
				if (paramValue==null || !value.equals(paramValue)) {
					paraString = "".equals(paraString)?paramAsString:paraString+"&"+paramAsString;
				} 
			}
			// String.getBytes() with no argument uses the platform default charset.
			return paraString.getBytes();
		} else {
			return new byte[0];
		}

	}

	@Override
	public void writeTo(MessageContext messageContext, OMOutputFormat format, OutputStream outputStream, boolean preserve) {
		try {
			// The whole body is built in memory through getBytes before writing; preserve plays no
			// part.
			outputStream.write(getBytes(messageContext, format));
		} catch (IOException e) {
		}
	}

	@Override
	public String getContentType(MessageContext messageContext, String encoding) {
		// The type is fixed; with encoding UTF-8 the result is 'application/x-www-form-urlencoded;
		// charset=UTF-8'.
		String contentType = "application/x-www-form-urlencoded";
		if (encoding != null) {
			contentType += "; charset=" + encoding;
		}
		return contentType;
	}

	@Override
	public URL getTargetAddress(MessageContext messageContext,
			OMOutputFormat format, URL targetURL) {
		// When whttp:ignoreUncited is explicitly true, the first body element is detached from the
		// envelope and the URL is returned unchanged; otherwise only GET and DELETE get the body
		// appended as query parameters.
		String ignoreUncited = (String) messageContext.getProperty("whttp:ignoreUncited");
		if(ignoreUncited!=null&&JavaUtils.isTrueExplicitly(ignoreUncited))
		{
			messageContext.getEnvelope().getBody().getFirstElement().detach();
		} else {
			String httpMethod = (String) messageContext.getProperty("HTTP_METHOD");
			if ("GET".equals(httpMethod)||"DELETE".equals(httpMethod)) {
				RestMessageContext rmc = ((RestMessageContext) messageContext);
				try {
					targetURL = appendQueryParameters(rmc, targetURL);
				} catch (Exception e) {
					// on failure the original target URL is kept
				}
			}
		}
		return targetURL;
	}
	
	 public String formatSOAPAction(MessageContext messageContext, OMOutputFormat format, String soapAction) { 
		 return soapAction;  
	 }

}
