/*
 * Converts a JSON request body into an XML element inside a SOAP 1.2 envelope. processJSONString
 * reads the body as text and passes it to parse. parse picks a Jettison stream reader for either
 * the Badgerfish or the mapped convention, copies each StAX event from it into an XML string
 * writer, and turns the resulting string into an Axiom element. In mapped mode, element namespaces
 * come from the map given to setAllNamespaces, so that setter must be called before parse.
 */
package com.zallador.pg.rest2soap.contentTypes.json;

import com.zallador.wsstack.json.JsonUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.badgerfish.BadgerFishXMLInputFactory;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONTokener;
import org.codehaus.jettison.mapped.MappedXMLInputFactory;

public class JSONToXMLBuilder {

	/**
	 * Chosen at construction and fixed for the builder's life; it selects the reader in parse and
	 * how start elements get their namespaces.
	 */
	private boolean isBadgerfish;
	/**
	 * Keyed by element local name only, so every element with that local name gets the same prefix
	 * and URI, wherever it appears. Dereferenced in mapped mode, so it must be set before parsing
	 * there.
	 */
	private Map<String, XMLNamespaces> allNamespaces;

	public JSONToXMLBuilder(boolean bdgrFish) {
		isBadgerfish = bdgrFish;
	}

	public OMElement processJSONString(InputStream inputStream,
			MessageContext messageContext) throws AxisFault {
		// The encoding comes from the message context property, and falls back to UTF-8 when it is
		// absent or blank.
		String charSetEncoding = (String) messageContext
				.getProperty("CHARACTER_SET_ENCODING");
		if (StringUtils.isBlank(charSetEncoding)) {
			charSetEncoding = "UTF-8";
		}
		// The default SOAP 1.2 envelope already has an empty body, which receives the converted
		// element; the envelope itself is what the method returns.
		SOAPFactory factory = OMAbstractFactory.getSOAP12Factory();
		SOAPEnvelope envelope = factory.getDefaultEnvelope();
		String jsonString = JsonUtils
				.getJSONContent(inputStream, messageContext, charSetEncoding);
		try {

			OMElement jsonElement = parse(jsonString);
			envelope.getBody().addChild(jsonElement);
			return envelope;
		} catch (JSONException e) {
			// Each checked parse failure is wrapped in an AxisFault, so callers handle a single
			// exception type.
			throw AxisFault.makeFault(e);
		} catch (XMLStreamException e) {
			throw AxisFault.makeFault(e);
		} catch (IOException e) {
			throw AxisFault.makeFault(e);
		}
	}

	public OMElement parse(String payload) throws JSONException,
			XMLStreamException, IOException {
		StringWriter sw = new StringWriter();
		XMLStreamReader reader = null;
		if (isBadgerfish) {
			reader = getBadgerfishReader(payload);
		} else {
			reader = getJSONReader(payload);
		}

		XMLOutputFactory factory = XMLOutputFactory.newInstance();
		// With repairing on, the writer declares any prefix and URI pair it has not yet bound, so
		// the mapped-mode names taken from allNamespaces need no explicit declarations.
		factory.setProperty("javax.xml.stream.isRepairingNamespaces", Boolean.TRUE);
		XMLStreamWriter xmlStreamWriter = factory.createXMLStreamWriter(sw);
		xmlStreamWriter.writeStartDocument();
		while (reader.hasNext()) {
			int x = reader.next();
			switch (x) {
			case XMLStreamReader.START_ELEMENT: {
				// for badgerfish, which uses it's own namespaces
				if (isBadgerfish) {
					xmlStreamWriter.writeStartElement(reader.getPrefix(),
							reader.getLocalName(), reader.getNamespaceURI());
				} else {
					String prefix = "";
					String uri = "";
					String localName = reader.getLocalName();
					// For example, if "order" maps to prefix "p" and URI "urn:x", the element is
					// written as p:order in urn:x. An unmapped name is written with an empty
					// prefix and no namespace.
					XMLNamespaces xmlNamespaces = getAllNamespaces().get(
							localName);
					if (xmlNamespaces != null) {
						prefix = xmlNamespaces.getPrefix();
						uri = xmlNamespaces.getUri();
					}
					xmlStreamWriter.writeStartElement(prefix, localName, uri);
				}

				// write out the namespace declaration
				int namespaceCount = reader.getNamespaceCount();
				// The reader's namespace declarations are written in reverse index order.
				for (int i = namespaceCount - 1; i >= 0; i--) {
					xmlStreamWriter.writeNamespace(reader.getNamespacePrefix(i),
							reader.getNamespaceURI(i));
				}

				// write the attributes
				int attributeCount = reader.getAttributeCount();
				for (int i = 0; i < attributeCount; i++) {
					xmlStreamWriter.writeAttribute(reader.getAttributePrefix(i),
							reader.getAttributeNamespace(i),
							reader.getAttributeLocalName(i),
							reader.getAttributeValue(i));
				}
				break;
			}
			case XMLStreamReader.CHARACTERS:
				xmlStreamWriter.writeCharacters(reader.getText());
				break;
			case XMLStreamReader.CDATA:
				xmlStreamWriter.writeCData(reader.getText());
				break;
			case XMLStreamReader.COMMENT:
				// write out any comments
				xmlStreamWriter.writeComment(reader.getText());
				break;
			case XMLStreamReader.SPACE:
				break;
			case XMLStreamReader.ENTITY_REFERENCE:
				xmlStreamWriter.writeEntityRef(reader.getLocalName());
				break;
			case XMLStreamReader.PROCESSING_INSTRUCTION:
				xmlStreamWriter.writeProcessingInstruction(reader
						.getPITarget(), reader.getPIData());
				break;
			case XMLStreamReader.DTD:
				xmlStreamWriter.writeDTD(reader.getText());
				break;
			case XMLStreamReader.END_ELEMENT:
				xmlStreamWriter.writeEndElement();
				break;
			case XMLStreamReader.START_DOCUMENT:
				break;
			case XMLStreamReader.END_DOCUMENT:
				break;
			default:
				// Event types with no case above, such as standalone attribute or namespace
				// events, stop the conversion.
				throw new RuntimeException("Error in converting JSON to XML");
			}
		}
		xmlStreamWriter.writeEndDocument();
		xmlStreamWriter.flush();
		xmlStreamWriter.close();

		// The XML string is parsed back into an Axiom tree, whose root is the element built from
		// the JSON's top-level key.
		OMElement element = AXIOMUtil.stringToOM(sw.toString());
		return element;
	}

	protected XMLStreamReader getJSONReader(String payload)
			throws JSONException, XMLStreamException {
		final HashMap<String, String> xmlToJSNNamespaceMap = new HashMap<String, String>();
		// Binds the empty namespace to the empty JSON prefix, so plain JSON keys are read as
		// elements in no namespace.
		xmlToJSNNamespaceMap.put("", "");

		final MappedXMLInputFactory inputFactory = new MappedXMLInputFactory(
				xmlToJSNNamespaceMap);
		return inputFactory.createXMLStreamReader(new JSONTokener(payload));
	}

	protected XMLStreamReader getBadgerfishReader(String payload)
			throws JSONException, XMLStreamException {
		final BadgerFishXMLInputFactory inputFactory = new BadgerFishXMLInputFactory();
		return inputFactory.createXMLStreamReader(new JSONTokener(payload));

	}

	public void setAllNamespaces(Map<String, XMLNamespaces> allNamespaces) {
		this.allNamespaces = allNamespaces;
	}

	public Map<String, XMLNamespaces> getAllNamespaces() {
		return allNamespaces;
	}
}
