/*
 * Parses an application/xml request body into an Axiom element without going through Axis2 message
 * handling. The stream is wrapped so it can be detached and stored on the message context. It is
 * then peeked for a first byte and handed to the POX builder with the context's character
 * encoding, or UTF-8. A null, empty or unparsable body yields null, and parse and read failures
 * are logged.
 */
package com.zallador.pg.axisfree.builder;

import com.zallador.pg.rest.RestMessageContext;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXBuilder;
import org.apache.axiom.om.util.DetachableInputStream;
import org.apache.axis2.builder.BuilderUtil;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;

/**
 * Equivalent builder for application/xml - this is Axis-free
 */
public class ApplicationXMLAxisFreeBuilder implements AxisFreeBuilder {
	private static final Log LOG = LogFactory.getLog(ApplicationXMLAxisFreeBuilder.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.pg.axisfree.builder.AxisFreeBuilder#processDocument(java.io.InputStream,
	 * java.lang.String, org.apache.synapse.MessageContext)
	 */
	@Override
	public OMElement processDocument(final InputStream inputStream, final String contentType,
			final MessageContext messageContext) {
		OMElement documentElement = null;
		if (inputStream != null) {
			try {
				final DetachableInputStream is = new DetachableInputStream(inputStream);

				// The detachable wrapper is stored on the context under its own class name.
				messageContext.setProperty("org.apache.axiom.om.util.DetachableInputStream", is);

				final RestMessageContext rmc = (RestMessageContext) messageContext;

				final PushbackInputStream pushbackInputStream = new PushbackInputStream(is);
				final int b;
				// Parsing only starts if the first byte is above zero, so an empty body (read
				// returns -1) leaves the result null.
				if ((b = pushbackInputStream.read()) > 0) {
					// Unreading returns the peeked byte so the parser sees the whole document from
					// its start.
					pushbackInputStream.unread(b);
					String encoding = (String) messageContext.getProperty("CHARACTER_SET_ENCODING");
					if (encoding == null) {
						encoding = "UTF-8";
					}
					final StAXBuilder builder = BuilderUtil.getPOXBuilder(pushbackInputStream, encoding);
					documentElement = builder.getDocumentElement(true);
				}
			} catch (XMLStreamException e) {
				// The document element stays null, so the caller keeps the body as it is.
				LOG.error("Unable to parse the application/xml body", e);
			} catch (IOException e) {
				LOG.error("Unable to read the application/xml body", e);
			}
		}
		return documentElement;
	}
}
