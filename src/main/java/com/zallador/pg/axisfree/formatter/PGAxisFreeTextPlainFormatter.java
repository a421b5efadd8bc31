package com.zallador.pg.axisfree.formatter;

import java.io.OutputStream;
import java.net.URL;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.synapse.MessageContext;

/**
 * Produces nothing. No bytes, no content type and no target address are given, and writeTo writes
 * nothing to the stream.
 */
public class PGAxisFreeTextPlainFormatter implements AxisFreeMessageFormatter {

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
		// Returns null rather than an empty array, so callers must handle null.
		return null;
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
	}

	/**
	 * Method getContentType
	 * 
	 * @param messageContext
	 *            is MessageContext
	 * @param encoding
	 *            is String
	 * @return String
	 * 
	 */
	@Override
	public String getContentType(MessageContext messageContext, String encoding) {
		return null;
	}

	/**
	 * Method getTargetAddress
	 * 
	 * @param messageContext
	 *            is MessageContext
	 * @param format
	 *            is OMOutputFormat
	 * @param targetURL
	 *            is URL
	 * @return URL
	 * 
	 */
	@Override
	public URL getTargetAddress(MessageContext messageContext, OMOutputFormat format, URL targetURL) {
		return null;
	}
}
