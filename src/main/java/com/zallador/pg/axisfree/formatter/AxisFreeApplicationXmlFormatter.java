/*
 * Serializes a REST message body as XML, converting it from JSON first when the relevant content
 * type starts with application/json. getOmElement picks the response or request body and content
 * type from RestMessageContext according to isResponse, and both getBytes and writeTo serialize
 * the element it returns. writeTo also marks the response content type as application/xml once
 * serialization and flushing succeed, while getContentType and getTargetAddress work from the
 * context alone.
 */
package com.zallador.pg.axisfree.formatter;

import com.zallador.pg.mediators.utils.AxisFreeJsonToXml;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.ServiceFinderMatch;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.apache.synapse.SynapseException;

public class AxisFreeApplicationXmlFormatter implements AxisFreeMessageFormatter {
	private static final Log log = LogFactory.getLog(AxisFreeApplicationXmlFormatter.class);

	@Override
	public byte[] getBytes(MessageContext messageContext, OMOutputFormat format) {
		return getBytes(messageContext, format, false);
	}

	
	/**
	 * With preserve false the element is consumed while serializing, so it cannot be serialized
	 * again; true keeps it intact. A null element, as for a body whose content type is not JSON,
	 * gives an empty array rather than null.
	 */
	public byte[] getBytes(MessageContext messageContext, OMOutputFormat format, boolean preserve) {
		ByteArrayOutputStream bytesOut = null;
		try {
		
			OMElement omElement = getOmElement(messageContext);
			
			bytesOut = new ByteArrayOutputStream();
			if (omElement != null) {
				try {
					if (preserve) {
						omElement.serialize(bytesOut, format);
					} else {
						omElement.serializeAndConsume(bytesOut, format);
					}
				} catch (XMLStreamException e) {
					log.error("Error serializing the XML body", e);
					// Serialization failures surface as an unchecked SynapseException instead of a
					// partial result.
					throw new SynapseException("Error serializing the XML body", e);
				}
				
				// Only a completely serialized body is returned.
				return bytesOut.toByteArray();
			} else {
				return new byte[0];
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug("end getBytes()");
			}
			try {
				if (bytesOut != null) {
					bytesOut.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void writeTo(MessageContext messageContext, OMOutputFormat format, OutputStream outputStream, boolean preserve) {
			if (log.isDebugEnabled()) {
			log.debug("start writeTo()");
		}
		try {
			OMElement omElement = getOmElement(messageContext);
			if (omElement != null) {
				try {
					if (preserve) {
						omElement.serialize(outputStream, format);
					} else {
						omElement.serializeAndConsume(outputStream, format);
					}
				} catch (XMLStreamException e) {
					log.error("Error serializing the XML body", e);
					throw new SynapseException("Error serializing the XML body", e);
				}
			}          
			// The stream is flushed even when no element was produced, so an empty body still
			// completes the write.
			try {
				outputStream.flush();         
			} catch (IOException e) { 
				log.error("Error flushing the XML body", e);
				throw new SynapseException("Error flushing the XML body", e);
			}
		} finally {
			if (log.isDebugEnabled()) {
				log.debug("end writeTo()");
			}
		}
		
		// Reached only when serialization and flush did not throw, so the content type is set
		// after the body is written.
		RestMessageContext rmc = ((RestMessageContext) messageContext);
		rmc.setResponseContentType("application/xml");
	}

	/**
	 * The body bytes are always decoded as UTF-8, whatever charset the content type names; only a
	 * content type starting with application/json yields an element, and any other type returns
	 * null.
	 */
	private OMElement getOmElement(MessageContext messageContext){
	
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
		} 
		
		return omElement;
		}
	
	/**
	 * Reduces the resource path to its first segment: '/orders/42' loses the leading slash and
	 * becomes 'orders'.
	 */
	private String getRequestedUrlFile(RestMessageContext msgCtx){
		ServiceFinderMatch requestUrl = (ServiceFinderMatch) msgCtx.getProperty("client.request.url-parts");
		String resourcePath = requestUrl.getResourcePath();
		if (resourcePath.startsWith("/")) {
			resourcePath = resourcePath.substring(1);
		}
		if (resourcePath.indexOf("/")>0) {
			resourcePath = resourcePath.substring(0, resourcePath.indexOf("/"));
		}
		return resourcePath;
	}

	@Override
	public String getContentType(MessageContext messageContext, String encoding) {
		String contentType = (String)messageContext.getProperty("ContentType");
		if (log.isDebugEnabled()) {
			log.debug("contentType set from messageContext =" + contentType);
		}
		if (contentType == null) {
			contentType = "application/xml";
		}
		if (encoding != null) {
			contentType += "; charset=" + encoding ;
		}
		if (log.isDebugEnabled()) {
			log.debug("contentType returned =" + contentType); 
		}
		return contentType;
	}
	
	@Override
	public URL getTargetAddress(MessageContext messageContext, OMOutputFormat format, URL targetURL) {
		// Returns null whatever target URL is passed in.
		targetURL = null;
		return targetURL;
	}

}
