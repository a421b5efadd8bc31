package com.zallador.pg.rest2soap.contentTypes.json.parser;

import com.zallador.apigateway.api.model.soap.SOAPToRestConfigurations;
import com.zallador.pg.rest2soap.ElementSchemaData;

import java.io.Writer;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.codehaus.jettison.mapped.MappedNamespaceConvention;
import org.codehaus.jettison.mapped.MappedXMLStreamWriter;

/**
 * Mapped JSON writer that follows the schema of the SOAP message being converted: an element the
 * schema declares as repeating (keyed by its local name) is always written as a JSON array, even
 * when the message holds it once. Values are converted by the given convention. Removing the root
 * element is left to the builder that drives this writer.
 */
public class SchemaBasedMappedXMLStreamWriter extends MappedXMLStreamWriter {

	/**
	 * The element being written: one marker object per open element, null outside the root.
	 * Subclasses read it by reflection as this class's declared field "current".
	 */
	private Object current = null;
	private final Deque<Object> openElements = new ArrayDeque<Object>();

	/**
	 * @param convention the mapped convention that makes the JSON keys and values
	 * @param writer where the JSON goes
	 * @param schemaDataMap schema facts per element local name; may be null
	 * @param configurations the operation's SOAP to REST settings
	 */
	public SchemaBasedMappedXMLStreamWriter(MappedNamespaceConvention convention, Writer writer,
			Map<String, ElementSchemaData> schemaDataMap, SOAPToRestConfigurations configurations) {
		super(convention, writer);
		if (schemaDataMap != null) {
			for (Map.Entry<String, ElementSchemaData> entry : schemaDataMap.entrySet()) {
				// Entries without a name (wildcards, nested groups) cannot be matched to a key.
				if (entry.getKey() != null && entry.getValue() != null && entry.getValue().getCardinality()) {
					serializeAsArray(entry.getKey());
				}
			}
		}
	}

	@Override
	public void writeStartElement(String prefix, String local, String ns) throws XMLStreamException {
		super.writeStartElement(prefix, local, ns);
		current = new Object();
		openElements.push(current);
	}

	@Override
	public void writeEndElement() throws XMLStreamException {
		super.writeEndElement();
		if (!openElements.isEmpty()) {
			openElements.pop();
		}
		current = openElements.peek();
	}
}
