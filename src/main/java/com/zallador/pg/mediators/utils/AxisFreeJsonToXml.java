/*
 * Converts between JSON and XML text with Jettison and StAX, and builds an OMElement from JSON
 * through a builder chosen by content type. The JSON-to-XML path wraps the input under a root
 * node, and a top-level array under an extra array key, because the mapped reader needs a single
 * object. It then copies the reader's events into a StAX writer. The XML-to-JSON path streams XML
 * events into a Jettison mapped writer, then strips those wrapper keys again in
 * getJSONObjectAsString, so a document made with the default root converts back to its original
 * shape.
 */
package com.zallador.pg.mediators.utils;

import com.zallador.pg.axisfree.builder.AxisFreeBuilder;
import com.zallador.pg.axisfree.builder.JsonBadgerfishMutliRootBuilderAxisFree;
import com.zallador.pg.axisfree.builder.JsonMultiRootBuilderAxisFree;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Iterator;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.axiom.om.OMElement;
import org.apache.commons.io.IOUtils;
import org.apache.synapse.MessageContext;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;
import org.codehaus.jettison.mapped.MappedNamespaceConvention;
import org.codehaus.jettison.mapped.MappedXMLOutputFactory;
import org.codehaus.jettison.mapped.MappedXMLStreamReader;

public class AxisFreeJsonToXml {

	/**
	 * Key that holds a top-level JSON array inside a wrapping object; getJSONObjectAsString
	 * returns only the array when it finds this key.
	 */
	public static final String FAKE_MAIN_ARRAY = "fake-main-Array";
	public static final String FAKE_MAIN_NODE = "fake-main-node";
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(AxisFreeJsonToXml.class,
			PGLoggingResources.LoggingFacility.MEDIATORS);
	private static WmJournalLogger logger = LOG_RES.logger();

	/**
	 * Convert a JSON string to XML document. THe returned XML will have the
	 * fake main node {@value #FAKE_MAIN_NODE}
	 * 
	 * @param jsonStr the json string
	 * @return the xml
	 */
	public static String convertJsonToXml(String jsonStr) {
		// Uses FAKE_MAIN_NODE as the root, the only root name that convertXmlToJson later unwraps.
		return convertJsonToXml(jsonStr, FAKE_MAIN_NODE);
	}

	/**
	 * Builds an OMElement from the JSON source with the builder matching the given content type.
	 * 
	 * @return the element, or null if the content type is not supported
	 */
	public static OMElement convertJsonToXml(MessageContext messageContext,String builderType, String source) {
		AxisFreeBuilder builder = null;
		OMElement omElement = null;
		// If the UTF-8 conversion fails, is stays null and that null is what the builder receives.
		InputStream is = null;
		try {
			is = IOUtils.toInputStream(source, "UTF-8");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Exact string match, so a value with parameters such as "application/json; charset=UTF-8"
		// selects no builder and the method returns null.
		if ("application/json".equals(builderType)) {
			builder = new JsonMultiRootBuilderAxisFree();
		} else if ("application/json/badgerfish".equals(builderType)) {
			builder = new JsonBadgerfishMutliRootBuilderAxisFree();
		}
		if (builder != null)
			omElement = builder.processDocument(is,
					builderType, messageContext);

		// The stream is closed after processing, whether or not a builder ran.
		try {
			if (is != null) {
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

		return omElement;
	}

	/**
	 * Convert a JSON string to XML document
	 * 
	 * @param jsonStr the json string
	 * @param mainNode the main node of the document xml
	 * @return the xml
	 */
	public static String convertJsonToXml(String jsonStr, String mainNode) {

		// Null input yields null rather than an empty document.
		if (jsonStr == null) {
			return null;
		}

		StringWriter strWriter = new StringWriter();
		MappedXMLStreamReader reader = null;
		XMLOutputFactory xof;
		XMLStreamWriter xsw = null;
		// Counts elements opened on the writer, so END_ELEMENT events never close more elements
		// than were started.
		int tagsCount = 0;
		try {
			xof = XMLOutputFactory.newInstance();
			xsw = xof.createXMLStreamWriter(strWriter);
			JSONObject jo = null;

			// Check the type
			Object jsonType = new JSONTokener(jsonStr).nextValue();
			if (jsonType instanceof JSONObject) {
				jo = new JSONObject(jsonStr);
			} else if (jsonType instanceof JSONArray) {
				jo = new JSONObject();
				JSONArray ja = new JSONArray(jsonStr);
				jo.put(FAKE_MAIN_ARRAY, ja);
			}

			// wrap the message with a fake root element
			JSONObject jsonObj = new JSONObject();
			jsonObj.put(mainNode, jo);

			// Default convention with no namespace mappings, so only local names are written.
			MappedNamespaceConvention convention = new MappedNamespaceConvention();
			reader = new MappedXMLStreamReader(jsonObj, convention);

			xsw.writeStartDocument();
			while (reader.hasNext()) {

				int event = reader.next();

				if (event == XMLStreamConstants.START_ELEMENT) {
					tagsCount++;
					xsw.writeStartElement(reader.getLocalName());

					for (int i = 0; i < reader.getAttributeCount(); i++) {
						xsw.writeAttribute(reader.getAttributeLocalName(i), reader.getAttributeValue(i));
					}
				}

				if (event == XMLStreamConstants.CHARACTERS) {
					// Whitespace-only text is dropped.
					if (!(reader.getText() == null) && !("".equals(reader.getText().trim()))) {
						xsw.writeCharacters(reader.getText());
					}
				}

				if (event == XMLStreamConstants.CDATA) {
					if (!(reader.getText() == null) && !("".equals(reader.getText().trim()))) {
						xsw.writeCData(reader.getText());
					}
				}
				if (event == XMLStreamConstants.END_ELEMENT && tagsCount > 0) {
					xsw.writeEndElement();
					tagsCount--;
				}

			}

			xsw.writeEndDocument();
		} catch (XMLStreamException | JSONException ex) {
			// The error is logged, and whatever was written before the failure is still returned
			// below.
			logger.error("0070.0173", ex.getMessage());
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
				if (xsw != null) {
					xsw.close();
				}
				if (strWriter != null) {
					strWriter.close();
				}
			} catch (XMLStreamException | IOException ex) {
				ex.printStackTrace();
			}
		}

		return strWriter != null ? strWriter.toString() : null;

	}

	public static String convertXmlToJson(String xmlString) {
		// Line breaks are removed everywhere, including inside text values, before parsing.
		xmlString = xmlString.replace("\n", "").replace("\r", "");
		String retString = null;
		StringWriter buffer = new StringWriter();
		XMLEventReader reader = null;

		XMLEventWriter writer = null;
		try {

			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			// External entities and DTD processing are turned off before the reader is created.
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, Boolean.FALSE);
			reader = inputFactory.createXMLEventReader(new StringReader(xmlString));

			// An empty namespace map gives the default mapped convention.
			writer = new MappedXMLOutputFactory(new HashMap()).createXMLEventWriter(buffer);

			// Copies every event from the reader to the JSON writer in one call.
			writer.add(reader);

			writer.close();
			reader.close();

		} catch (XMLStreamException | FactoryConfigurationError e) {
			e.printStackTrace();
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (XMLStreamException ex) {
				ex.printStackTrace();
			}
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (XMLStreamException ex) {
				ex.printStackTrace();
			}
			// Any XML read or write failure yields null after both streams are closed.
			return null;
		}
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(buffer.toString());
			retString = getJSONObjectAsString(jsonObject);
		} catch (JSONException ex) {
			// If the written buffer is not a valid JSON object, the error is logged and null is
			// returned.
			logger.error("0070.01743", ex.getMessage());
		}

		return retString;
	}

	/**
	 * Returns the whole object unless a key matches a wrapper. An object under FAKE_MAIN_NODE is
	 * unwrapped recursively, and an array under FAKE_MAIN_ARRAY is returned alone, dropping
	 * sibling keys. For example, {"fake-main-node":{"fake-main-Array":[1,2]}} gives "[1,2]". If
	 * several keys match, the last one visited wins.
	 */
	private static String getJSONObjectAsString(JSONObject jsonObject) throws JSONException {
		String retString = jsonObject.toString();
		Iterator<?> keys = jsonObject.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			Object keyvalue = jsonObject.get(key);
			if (jsonObject.get(key) instanceof JSONObject) {
				if (key.toString().equals(FAKE_MAIN_NODE))
					retString = getJSONObjectAsString((JSONObject) keyvalue);
				continue;
			} else if (jsonObject.get(key) instanceof JSONArray) {
				JSONArray jsonArray = jsonObject.getJSONArray(key);
				if (key.toString().equals(FAKE_MAIN_ARRAY))
					retString = jsonArray.toString();
			}
		}

		return retString;
	}

}
