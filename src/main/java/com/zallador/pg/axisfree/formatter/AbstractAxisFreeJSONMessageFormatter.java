package com.zallador.pg.axisfree.formatter;

import com.zallador.pg.rest.RestMessageContext;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.nio.charset.Charset;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMDataSource;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.om.OMSourcedElement;
import org.apache.axis2.AxisFault;
import org.apache.synapse.MessageContext;

/**
 * Base for JSON formatters. Subclasses supply the streaming JSON writer and, optionally, a
 * complete JSON string already held by the element's data source.
 */
public abstract class AbstractAxisFreeJSONMessageFormatter implements AxisFreeMessageFormatter {

	/**
	 * Method get bytes
	 * 
	 * @param messageContext
	 *            is the MessageContext
	 * @param format
	 *            is OMOutputFormat
	 * @return byte[]
	 * 
	 */
	@Override
	public byte[] getBytes(MessageContext messageContext, OMOutputFormat format) {
		// this will get the response OMElement in case it is a response,
		// else will get the request
		RestMessageContext rmc = ((RestMessageContext) messageContext);
		OMElement element = null;
		if (rmc.isResponse())
			element = rmc.getResponseBodyAsOMElement();
		else
			element = rmc.getRequestBodyAsOMElement();
		if (element == null) {
			return null;
		}
		// When the data source already holds the complete JSON text, it is written as is and no
		// streaming happens. getStringToWrite is called twice, so it must give the same answer for
		// the same source.
		if (element instanceof OMSourcedElement && getStringToWrite(((OMSourcedElement) element).getDataSource()) != null) {
			String jsonToWrite = getStringToWrite(((OMSourcedElement) element).getDataSource());
			return jsonToWrite.getBytes(Charset.forName(format.getCharSetEncoding()));
		} else {
			ByteArrayOutputStream bytesOut = null;
			try {
				bytesOut = new ByteArrayOutputStream();
				XMLStreamWriter jsonWriter = getJSONWriter(bytesOut, format);
				// serializeAndConsume consumes the element, so it cannot be serialized again
				// afterwards.
				element.serializeAndConsume(jsonWriter);
				jsonWriter.writeEndDocument();
				return bytesOut.toByteArray();
			} catch (XMLStreamException e) {
				e.printStackTrace();
			} catch (FactoryConfigurationError e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (AxisFault e) {
				e.printStackTrace();
			} finally {
				if (bytesOut != null) {
					try {
						bytesOut.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		// Reached only after serialization threw; the caller gets null, just as when there is no
		// body.
		return null;
	}

	/**
	 * Returns the complete JSON text of the source, or null when the source is not of the
	 * subclass's kind, which makes the callers fall back to streaming.
	 */
	protected abstract String getStringToWrite(OMDataSource dataSource);

	/**
	 * Wraps the writer in a streaming writer that emits JSON in the subclass's convention.
	 */
	protected abstract XMLStreamWriter getJSONWriter(Writer writer);

	/**
	 * Encodes with the format's charset. An unknown charset name is rethrown as an AxisFault.
	 */
	private XMLStreamWriter getJSONWriter(OutputStream outStream, OMOutputFormat format) throws AxisFault {
		try {
			return getJSONWriter(new OutputStreamWriter(outStream, format.getCharSetEncoding()));
		} catch (UnsupportedEncodingException ex) {
			throw AxisFault.makeFault(ex);
		}
	}

	/**
	 * Method write messages to output streams
	 * 
	 * @param messageContext
	 *            is MessageContext
	 * @param format
	 *            is OMOutputFormat
	 * @param outputStream
	 *            is OutputStream
	 * @param preserve
	 *            is boolean
	 */
	@Override
	public void writeTo(MessageContext messageContext, OMOutputFormat format, OutputStream outputStream, boolean preserve) {
		// this will get the response OMElement in case it is a response,
		// else will get the request
		RestMessageContext rmc = ((RestMessageContext) messageContext);
		OMElement element = null;
		if (rmc.isResponse())
			element = rmc.getResponseBodyAsOMElement();
		else
			element = rmc.getRequestBodyAsOMElement();
		// With no body, nothing is written to the stream.
		if (element == null) {
			return;
		}
		try {
			if (element instanceof OMSourcedElement 
					&& getStringToWrite(((OMSourcedElement) element).getDataSource()) != null) {
				String jsonToWrite = getStringToWrite(((OMSourcedElement) element).getDataSource());
				outputStream.write(jsonToWrite.getBytes(format.getCharSetEncoding()));
			} else {

				XMLStreamWriter jsonWriter = getJSONWriter(outputStream, format);
				jsonWriter.writeStartDocument();
				element.serializeAndConsume(jsonWriter);
				jsonWriter.writeEndDocument();

			}

		} catch (IOException e) {
			e.printStackTrace();
		} catch (XMLStreamException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Method getContentType
	 * 
	 * @param msgCtxt
	 *            is MessageContext
	 * @param encoding
	 *            is String
	 * @return String
	 * 
	 */
	@Override
	public String getContentType(MessageContext msgCtxt, String encoding) {
		// The "ContentType" property takes precedence, with "messageType" as the fallback. A given
		// encoding is appended, so "application/json" and "UTF-8" give "application/json;
		// charset=UTF-8".
		String contentType = (String) msgCtxt.getProperty("ContentType");
		if (contentType == null) {
			contentType = (String) msgCtxt.getProperty("messageType");
		}
		if (encoding != null) {
			contentType += "; charset=" + encoding;
		}
		return contentType;
	}

	/**
	 * Always returns null; this formatter does not change the target address.
	 * 
	 * @param messageContext
	 *            is MessageContext
	 * @param format
	 *            is OMOutputFormat
	 * @param targetURL
	 *            is URL
	 * @return URL is return type
	 */
	@Override
	public URL getTargetAddress(MessageContext messageContext, OMOutputFormat format, URL targetURL) {
		return null;
	}

}
