package com.zallador.pg.axisfree.formatter;

import java.io.OutputStream;
import java.net.URL;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.synapse.MessageContext;

/**
 * Formats a message body for the wire: as bytes or onto a stream, together with its content type
 * and an optional replacement target address.
 */
public interface AxisFreeMessageFormatter {
	
	byte[] getBytes(MessageContext messageContext, OMOutputFormat format);
	
	void writeTo(MessageContext messageContext, OMOutputFormat format, OutputStream outputStream, boolean preserve);
	
	String getContentType(MessageContext messageContext, String encoding);
	
	/**
	 * @param messageContext
	 * 			the current message context in subject
	 * @param format 
	 *  		This is OMOutputFormat type
	 * @param targetURL 
	 * 			url target to consider 
	 * @return URL the target address to use
	 * 
	 */
	
	URL getTargetAddress(MessageContext messageContext, OMOutputFormat format, URL targetURL);
}
