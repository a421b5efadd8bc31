package com.zallador.pg.axis2.formatter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.XFormURLEncodedFormatter;

/**
 * Formatter for application/x-www-form-urlencoded messages on the SOAP stack: the children of the
 * body's first element become name=value pairs joined by "&", names and values encoded as form
 * data in the output character set, the counterpart of {@link com.zallador.pg.axis2.builder.PGXFormURLEncodedBuilder}.
 */
public class PGXFormURLEncodedFormatter extends XFormURLEncodedFormatter {

	@Override
	public byte[] getBytes(MessageContext messageContext, OMOutputFormat format) throws AxisFault {
		String charset = format == null ? null : format.getCharSetEncoding();
		if (charset == null || charset.isEmpty()) {
			charset = "UTF-8";
		}
		OMElement omElement = messageContext.getEnvelope().getBody().getFirstElement();
		if (omElement == null) {
			return new byte[0];
		}
		StringBuilder paraString = new StringBuilder();
		try {
			for (Iterator<?> it = omElement.getChildElements(); it.hasNext();) {
				OMElement elem = (OMElement) it.next();
				if (paraString.length() > 0) {
					paraString.append('&');
				}
				paraString.append(URLEncoder.encode(elem.getLocalName(), charset)).append('=')
						.append(URLEncoder.encode(elem.getText(), charset));
			}
			return paraString.toString().getBytes(charset);
		} catch (UnsupportedEncodingException e) {
			throw AxisFault.makeFault(e);
		}
	}
}
