package com.zallador.pg.rest2soap.contentTypes.json.parser;

import com.zallador.apigateway.api.model.soap.SOAPToRestConfigurations;
import com.zallador.pg.rest2soap.ElementSchemaData;

import java.io.Writer;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.codehaus.jettison.mapped.MappedNamespaceConvention;

/**
 * This class is responsible for Json Parsing and hence trying to avoid mixed content.
 */
public class NoMixedNodesMappedXmlStreamWriter extends SchemaBasedMappedXMLStreamWriter {
	
	// HashMap which contains the Object i.e., parent element of the characters
	// to be written and the actual characters.
	Map<Object, String> deferredCharacters = new HashMap<Object, String>();
	// HashMap which Contains the Nullable elements in the XML.
	Map<Object, String> nullableElements = new HashMap<Object, String>();
	private MappedNamespaceConvention convention = null;

	/**
	 * CTOR initializes and constructs the base class and this class.
	 * 
	 * @param convention
	 * @param writer
	 * @param map
	 * @param cfg
	 */
	public NoMixedNodesMappedXmlStreamWriter(MappedNamespaceConvention convention, Writer writer,
			Map<String, ElementSchemaData> map, SOAPToRestConfigurations cfg) {
		super(convention, writer, map, cfg);
		// getDeclaredField only searches the class it is called on, so the field "current" must be
		// declared directly on the superclass taken here and not further up the hierarchy.
		Class<?> c = this.getClass().getSuperclass();
		try {
			Field f = c.getDeclaredField("current");
			if (f != null) {
				f.setAccessible(true);
			}
			this.convention = convention;
		} catch (NoSuchFieldException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Checking and then writing the characters data.
	 * 
	 * @see org.codehaus.jettison.mapped.MappedXMLStreamWriter#writeCharacters(String)
	 */
	@Override
	public void writeCharacters(String text) throws XMLStreamException {
		// Null and empty text are dropped here, so no empty text node is ever written through this
		// method.
		if (text != null) {
			if (!text.isEmpty()) {
				Object current = this.getCurrentNode();
				String existing = deferredCharacters.get(current);
				deferredCharacters.put(current, existing == null ? text : existing + text);
			}
		}
	}

	/*
	 * Beginnning an Element with its Start Tag. Any Characters associated with
	 * the same will be removed if appears.
	 */
	@Override
	public void writeStartElement(String prefix, String local, String ns) throws XMLStreamException {
		// Text still deferred for the parent is discarded once a child starts, so the parent never
		// ends up with both text and child elements.
		Object current = this.getCurrentNode();
		if (deferredCharacters.containsKey(current)) {
			deferredCharacters.remove(current);
		}
		super.writeStartElement(prefix, local, ns);
	}

	/*
	 * Characters data defferred until the End Tag is reached.
	 */
	@Override
	public void writeEndElement() throws XMLStreamException {
		// Deferred text is written just before the end tag, and the entry is removed so the
		// finished node stops being used as a map key.
		Object current = this.getCurrentNode();
		String deferredVal = deferredCharacters.get(current);

		// If deferred characters contain the Respective Characters will write.
		if (deferredVal != null) {
			super.writeCharacters(deferredVal);
			deferredCharacters.remove(current);
		}
		// If Nullable element contains the null value.
		if (nullableElements.containsKey(current)) {
			// Calls the base writer directly with null, which skips this class's filter that drops
			// null text.
			super.writeCharacters(null);
			nullableElements.remove(current);
		}
		super.writeEndElement();
	}
	
	/*
	 * For Nullable Support. 
	 * Any element which contains @nil value considered as Nullable element.
	 */
	@Override
	public void writeAttribute(String prefix, String namespace, String local, String value) throws XMLStreamException {
		// The nil check matches only when the convention turns the name into exactly "@nil". Such
		// an attribute with value "true" (any case) is not written; the current node is marked
		// nullable instead.
		String key = convention.isElement(prefix, namespace, local) ? convention.createKey(prefix, namespace, local)
				: convention.createAttributeKey(prefix, namespace, local);
		if ("@nil".equalsIgnoreCase(key) && "true".equalsIgnoreCase(value)) {
			nullableElements.put(getCurrentNode(), "");
		} else {
			super.writeAttribute(prefix, namespace, local, value);
		}
	}

	/**
	 * Reads the superclass's field "current" on every call. If the field is missing or cannot be
	 * read, this returns null, and both maps then share the null key.
	 */
	private Object getCurrentNode() {
		Class<?> c = this.getClass().getSuperclass();
		try {
			Field f = c.getDeclaredField("current");
			f.setAccessible(true);
			return f.get(this);
		} catch (NoSuchFieldException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		}
	}

}
