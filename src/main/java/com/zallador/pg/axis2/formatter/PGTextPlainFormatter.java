/*
 * Formats an outgoing message as plain text. getBytes buffers what writeTo writes. writeTo
 * concatenates, with no separators, the text of each direct body child whose local name is "text",
 * encoded in the output format's charset. getContentType builds the header from the message's
 * content type, falling back to its message type, then appends the charset.
 */
package com.zallador.pg.axis2.formatter;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMOutputFormat;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.http.util.URLTemplatingUtil;

/*
 * Message formatter that writes the text of the body's "text" elements
 * using the character encoding of the output format.
 */

public class PGTextPlainFormatter implements MessageFormatter {

	@Override
	public byte[] getBytes(MessageContext messageContext, OMOutputFormat omOutputFormat) throws AxisFault {
		ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
		writeTo(messageContext, omOutputFormat, bytesOut, false);
		return bytesOut.toByteArray();
	}

	public void writeTo(MessageContext messageContext, OMOutputFormat omOutputFormat, OutputStream outputStream,
			boolean preserve) throws AxisFault {
		SOAPEnvelope envelope = messageContext.getEnvelope();
		SOAPBody body = envelope.getBody();
		// Matching is by local name only, so "text" children match whatever their namespace.
		Iterator<OMElement> it = body.getChildrenWithLocalName("text");
		boolean processed = false;

		while (it.hasNext()) {
			OMElement element = it.next();
			String textValue = element.getText();

			if (textValue != null) {
				try {
					// An unknown charset name raises UnsupportedEncodingException, an IOException,
					// so it surfaces as an AxisFault.
					outputStream.write(textValue.getBytes(omOutputFormat.getCharSetEncoding()));
				} catch (IOException e) {
					throw new AxisFault(e.getMessage());
				}
			}
			// This flag records that a matching element was found, not that bytes were written;
			// the fault below fires only when the body has no "text" child at all.
			processed = true;
		}
		if (!processed) {
			throw new AxisFault("Processing text-plain content failed.");
		}
	}

	public String getContentType(MessageContext msgCtxt, OMOutputFormat format, String soapActionString) {
		String contentType = (String) msgCtxt.getProperty(org.apache.axis2.Constants.Configuration.CONTENT_TYPE);
		String encoding = format.getCharSetEncoding();
		// MESSAGE_TYPE is the fallback when no content type was set.
		if (contentType == null) {
			contentType = (String) msgCtxt.getProperty(org.apache.axis2.Constants.Configuration.MESSAGE_TYPE);
		}
		// The charset is appended after whatever parameters are already present; for example,
		// "text/plain" with UTF-8 gives "text/plain; charset=UTF-8".
		if (encoding != null) {
			contentType += ("; charset=" + encoding);
		}
		return contentType;
	}

	public URL getTargetAddress(MessageContext messageContext, OMOutputFormat omOutputFormat, URL url)
			throws AxisFault {
		url = URLTemplatingUtil.getTemplatedURL(url, messageContext, false);
		return url;
	}

	public String formatSOAPAction(MessageContext messageContext, OMOutputFormat omOutputFormat, String soapAction) {
		// No SOAP action is supplied for plain-text output.
		return null;
	}
}
