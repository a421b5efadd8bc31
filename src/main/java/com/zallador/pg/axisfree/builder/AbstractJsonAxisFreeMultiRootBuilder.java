package com.zallador.pg.axisfree.builder;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Iterator;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.synapse.MessageContext;
import org.codehaus.jettison.json.JSONException;

/**
 * Parses JSON that may have several top-level members. The payload is wrapped as
 * {"fakeroot":{"fakenode":<payload>}}, converted to XML through the reader the subclass supplies,
 * then unwrapped so that one element holds every child of fakenode.
 */
public abstract class AbstractJsonAxisFreeMultiRootBuilder implements AxisFreeBuilder {
	private static final Log LOG = LogFactory.getLog(AbstractJsonAxisFreeMultiRootBuilder.class);

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zallador.pg.axisfree.builder.AxisFreeBuilder#processDocument(java.io.InputStream, java.lang.String,
	 * org.apache.synapse.MessageContext)
	 */
	@Override
	public OMElement processDocument(InputStream inputStream, String contentType, MessageContext messageContext) {
		OMElement payloadElement = null;
		// Get the encoding
		String charSetEncoding = (String) messageContext.getProperty("CHARACTER_SET_ENCODING");
		// A missing or blank encoding property falls back to UTF-8 for decoding the body.
		if (StringUtils.isBlank(charSetEncoding)) {
			charSetEncoding = "UTF-8";
		}
		// 1. Convert payload contents to string
		String jsonString = null;
		if (inputStream != null) {
			try {
				jsonString = IOUtils.toString(inputStream, charSetEncoding);
			} catch (IOException e) {// unlikely
				LOG.error("Unable to read the message body", e);
				return null;
			}
		}
		// 2. Surround in "fakeroot" and "fakenode"
		try {
			// For example, {"a":1,"b":2} becomes {"fakeroot":{"fakenode":{"a":1,"b":2}}}, so both
			// a and b turn into children of one fakenode element. A null body appends the literal
			// text null.
			final StringBuilder payload = new StringBuilder();
			payload.append("{").append("\"").append("fakeroot").append("\"").append(":{").append("\"")
					.append("fakenode").append("\"").append(":").append(jsonString).append("}").append("}");
			jsonString = payload.toString();
			payloadElement = parse(jsonString);
			// 3. Dig somewhat further, moving all children of fakenodes to new parent
			payloadElement = removeFakeNodes(payloadElement, false, messageContext);
		} catch (Exception e) {
			LOG.error("Unable to convert the JSON payload", e);
		}

		// This is null whenever reading, parsing or unwrapping throws, because every exception
		// above is logged and not rethrown.
		return payloadElement;
	}

	/**
	 * Convert the wrapped JSON payload into an OMElement by copying the reader's events to an XML writer
	 * 
	 * @param payload
	 *            JSON string to be parsed
	 * @return the document containing the nested hierarchy
	 */
	private OMElement parse(final String payload) throws JSONException, XMLStreamException, IOException {
		// The XML is first written as text and then parsed again by Axiom, so the tree built here
		// never shares state with the JSON reader.
		final StringWriter sw = new StringWriter();
		XMLStreamReader reader = getJSONReader(payload);
		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		final XMLStreamWriter xmlStreamWriter = factory.createXMLStreamWriter(sw);
		xmlStreamWriter.writeStartDocument();
		while (reader.hasNext()) {
			final int x = reader.next();
			switch (x) {
			case XMLStreamReader.CDATA: {
				xmlStreamWriter.writeCData(reader.getText());
				continue;
			}
			case XMLStreamReader.CHARACTERS: {
				xmlStreamWriter.writeCharacters(reader.getText());
				continue;
			}
			case XMLStreamReader.COMMENT: {
				xmlStreamWriter.writeComment(reader.getText());
				continue;
			}
			// Whitespace-only events are dropped. The document start and end events are skipped
			// because the writer emits its own around the loop.
			case XMLStreamReader.SPACE: {
				continue;
			}
			case XMLStreamReader.START_DOCUMENT: {
				continue;
			}
			case XMLStreamReader.END_DOCUMENT: {
				continue;
			}
			case XMLStreamReader.END_ELEMENT: {
				xmlStreamWriter.writeEndElement();
				continue;
			}
			case XMLStreamReader.ENTITY_REFERENCE: {
				xmlStreamWriter.writeEntityRef(reader.getLocalName());
				continue;
			}
			case XMLStreamReader.DTD: {
				xmlStreamWriter.writeDTD(reader.getText());
				continue;
			}
			case XMLStreamReader.PROCESSING_INSTRUCTION: {
				xmlStreamWriter.writeProcessingInstruction(reader.getPITarget(), reader.getPIData());
				continue;
			}
			case XMLStreamReader.START_ELEMENT: {
				xmlStreamWriter.writeStartElement(reader.getPrefix(), reader.getLocalName(), reader.getNamespaceURI());
				// Add the namespaces before adding the attributes...
				final int namespaceCount = reader.getNamespaceCount();
				for (int i = namespaceCount - 1; i >= 0; i--) {
					xmlStreamWriter.writeNamespace(reader.getNamespacePrefix(i), reader.getNamespaceURI(i));
				}
				// So that the ordering is correct, ie, namespace is declared before attribute is filled.
				final int attributeCount = reader.getAttributeCount();
				for (int i = 0; i < attributeCount; i++) {
					xmlStreamWriter.writeAttribute(reader.getAttributePrefix(i), reader.getAttributeNamespace(i),
							reader.getAttributeLocalName(i), reader.getAttributeValue(i));
				}
				continue;
			}
			// Any event type not listed above, such as a standalone ATTRIBUTE or NAMESPACE event,
			// aborts the conversion. The caller swallows the exception and returns null.
			default: {
				throw new RuntimeException("Error in converting JSON to XML");
			}
			}
		}
		xmlStreamWriter.writeEndDocument();
		xmlStreamWriter.flush();
		xmlStreamWriter.close();
		// The root here is the fakeroot element, which removeFakeNodes expects.
		final OMElement element = AXIOMUtil.stringToOM(sw.toString());
		return element;
	}

	/**
	 * Remove the fake nodes introduced to support multi-root dataset
	 * 
	 * @param payload
	 *            document containing the dig-in structure
	 * @param preserveRoot
	 *            not used
	 * @param msgContext
	 *            not used
	 * @return the first child of the fake nodes with all further children appended to it, or null if there is none
	 * @see #parse(String)
	 */
	private OMElement removeFakeNodes(final OMElement payload, final boolean preserveRoot,
			final MessageContext msgContext) {
		OMElement retOmEl = null;
		// Only a fakeroot root is unwrapped. Any other root gives null.
		if ("fakeroot".equals(payload.getLocalName())) {
			final Iterator<OMElement> fakenodes = payload.getChildElements();
			OMElement fakenode;
			int roots = 0;
			while (fakenodes.hasNext()) {
				fakenode = fakenodes.next();
				roots++;
				if ("fakenode".equals(fakenode.getLocalName())) {
					final Iterator<OMElement> children = fakenode.getChildElements();
					OMElement e;
					while (children.hasNext()) {
						e = children.next();
						// Each child is detached before it is reparented. The first child becomes
						// the result and the rest nest inside it. For example, children a, b and c
						// give a, with b and c appended after a's own children.
						children.remove();
						if (retOmEl == null) {
							retOmEl = e;
						} else {
							retOmEl.addChild(e);
						}
					}
				}
			}
		}
		return retOmEl;
	}

	/**
	 * Get the reader that will parse the payload and convert to XML
	 * 
	 * @param payload
	 *            to be parsed
	 * @return the reader
	 */
	protected abstract XMLStreamReader getJSONReader(final String payload) throws JSONException, XMLStreamException;
}
