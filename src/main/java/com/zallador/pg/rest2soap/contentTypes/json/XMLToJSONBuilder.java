package com.zallador.pg.rest2soap.contentTypes.json;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPBody;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axis2.AxisFault;
import org.codehaus.jettison.badgerfish.BadgerFishXMLStreamWriter;
import org.codehaus.jettison.mapped.Configuration;
import org.codehaus.jettison.mapped.MappedNamespaceConvention;
import org.codehaus.jettison.mapped.MappedXMLStreamWriter;

/**
 * Writes the first element of a SOAP body as JSON, in Badgerfish or mapped form.
 */
public class XMLToJSONBuilder {

	private boolean isBadgerfish;

	public XMLToJSONBuilder(boolean isBadgerFsh) {
		isBadgerfish = isBadgerFsh;
	}

	protected XMLStreamWriter getJSONWriter(Writer writer) {
		Configuration configuration = new Configuration();
		// In mapped mode namespaces are ignored, so names are written without prefixes.
		configuration.setIgnoreNamespaces(true);
		MappedNamespaceConvention mnc = new MappedNamespaceConvention(
				configuration);

		return new NoMixedNodesMappedXmlStreamWriter(mnc, writer);
	}

	protected XMLStreamWriter getBadgerfishJSONWriter(Writer writer) {
		return new BadgerFishXMLStreamWriter(writer);
	}

	public void convertXMLToJson(OMElement omelement, OutputStream out)
			throws AxisFault {
		try {
			// Output is always UTF-8, whatever the request encoding.
			OutputStreamWriter writer = new OutputStreamWriter(out, "UTF-8");

			XMLStreamWriter jsonWriter = null;
			if (isBadgerfish)
				jsonWriter = getBadgerfishJSONWriter(writer);
			else
				jsonWriter = getJSONWriter(writer);

			jsonWriter.writeStartDocument();

			SOAPBody body = null;
			if (omelement instanceof SOAPEnvelope) {
				body = ((SOAPEnvelope) omelement).getBody();
			}
			// If the input is not a SOAP envelope or has no body, it returns after
			// writeStartDocument and writes nothing further.
			if (body == null) {
				return;
			}
			// The body must hold at least one element. Only the first is serialized; any siblings
			// are left out.
			OMElement root = body.getFirstElement();

			root.serialize(jsonWriter);

			jsonWriter.writeEndDocument();
		} catch (IOException e) {
			throw AxisFault.makeFault(e);
		} catch (XMLStreamException e) {
			throw AxisFault.makeFault(e);
		} catch (IllegalStateException e) {
			throw new AxisFault(
					"Mapped formatted JSON with namespaces are not supported in Axis2. Make sure that your request doesn't include "
							+ "namespaces or use the Badgerfish convention");
		}
	}

	/*
	 * JSON doesn't allow mixing child elements and text. This writer defers
	 * the characters of an element: they are dropped if a child element
	 * follows, otherwise they are written just before the end of the element.
	 */

	private static class NoMixedNodesMappedXmlStreamWriter extends
			MappedXMLStreamWriter {

		/**
		 * Holds at most one pending text per node, so a later writeCharacters on the same node
		 * replaces the earlier text.
		 */
		Map<Object,String> deferredCharacters = new HashMap<Object,String>();

		public NoMixedNodesMappedXmlStreamWriter(
				MappedNamespaceConvention convention, Writer writer) {
			super(convention, writer);

			// See if we can get the current node so we can keep track of any
			// characters
			// that were written before finding out it is mixed content
			Class superClass = this.getClass().getSuperclass();
			try {
				// A failed lookup only prints a stack trace and construction goes on.
				// getCurrentNode looks the field up again on every call.
				Field field = superClass.getDeclaredField("current");
				if (field != null) {
					field.setAccessible(true);
				}
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			} catch (SecurityException e) {
				e.printStackTrace();
			}
		}

		public void writeCharacters(String text) throws XMLStreamException {
			// We can't write the character to the JSONWriter now because it
			// might be mixed content
			// So, we will keep track of the characters and write it at the end
			// If we find out it is not mixed content
			
			// Characters written while the current node is a property object
			// are not kept.
			if (!"org.codehaus.jettison.mapped.MappedXMLStreamWriter$JSONPropertyObject".equals(getCurrentClassName())) {
				deferredCharacters.put(getCurrentNode(),text);
			}
		}

		public void writeStartElement(String prefix, String local, String ns)
				throws XMLStreamException {

			// Get the current node's object and if it is in the deferred list,
			// then we
			// remove it as we know it is mixed content at this point.
			Object currentNode = getCurrentNode();
			// A child element starting means the current node has mixed content, so its pending
			// text is discarded.
			if (deferredCharacters.containsKey(currentNode)) {
				deferredCharacters.remove(currentNode);
			}

			super.writeStartElement(prefix, local, ns);
		}

		public void writeEndElement() throws XMLStreamException {
			// write any deferred characters of the current node before closing it
			Object currentNode = getCurrentNode();
			String text = deferredCharacters.get(currentNode);
			if (text != null) {
				super.writeCharacters(text);
				// The entry is removed so closed nodes do not stay in the map.
				deferredCharacters.remove(currentNode);
			}
			super.writeEndElement();
		}

		// Reads the superclass's current node via reflection
		private Object getCurrentNode() {

			// This relies on the direct superclass, MappedXMLStreamWriter, having a field named
			// "current". If reflection fails, null is returned and all pending text shares the
			// null key.
			Class superClass = this.getClass().getSuperclass();
			try {
				Field field = superClass.getDeclaredField("current");
				field.setAccessible(true);
				return field.get(this);
			} catch (Exception e) {
				// We will just swallow the exception rather than fail
			}
			return null;

		}
		
		private String getCurrentClassName() {
			Object obj = getCurrentNode();
			if (obj != null) {
				return obj.getClass().getName();
			}
			// With no known node this is null, and writeCharacters then treats the node as not a
			// property object.
			return null;
		}
	}

}
