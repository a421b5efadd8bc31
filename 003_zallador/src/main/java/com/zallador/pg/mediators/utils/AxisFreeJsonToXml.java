/*
 * Converts JSON text to XML and XML back to JSON using Jettison and StAX. convertJsonToXml wraps
 * the parsed input under a fixed root key, and a top-level array under a second fixed key, so the
 * mapped reader yields one root element; it then copies that reader's events into a StAX writer.
 * convertXmlToJson streams XML through Jettison's mapped event writer, parses the resulting JSON
 * text, and getJSONObjectAsString removes those same wrapper keys again, so both methods depend on
 * the two constants matching.
 */
package com.zallador.pg.mediators.utils;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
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

import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.codehaus.jettison.json.JSONTokener;
import org.codehaus.jettison.mapped.MappedNamespaceConvention;
import org.codehaus.jettison.mapped.MappedXMLOutputFactory;
import org.codehaus.jettison.mapped.MappedXMLStreamReader;

public class AxisFreeJsonToXml {

	/**
	 * Key that holds a top-level JSON array, since the mapped reader only accepts an object.
	 */
	private static final String FAKE_MAIN_ARRAY = "fake-main-Array";

	/**
	 * Key of the wrapper object that becomes the single root element of the XML.
	 */
	private static final String FAKE_MAIN_NODE = "fake-main-node";

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(AxisFreeJsonToXml.class, ILoggerProvider.LoggingFacility.PAYLOAD_PROCESSING);

	private static PGLogger logger = LOG_RES.logger();

	public static String convertJsonToXml(String jsonStr) {

		// Counts open elements so that an end tag is written only while a matching start tag is
		// still open.
		int tagsCount = 0;

		if(jsonStr == null) {
			return null;
		}

		StringWriter strWriter = new StringWriter();

		MappedXMLStreamReader reader = null;
		XMLStreamWriter xsw = null;

		try {

			XMLOutputFactory xof = XMLOutputFactory.newInstance();
			xsw = xof.createXMLStreamWriter(strWriter);
			JSONObject jo = null;
			// The first token decides how the input is wrapped; a value that is neither an object
			// nor an array leaves jo null.
			Object jsonType = new JSONTokener(jsonStr).nextValue();

			if (jsonType instanceof JSONObject) {

				jo = new JSONObject(jsonStr);

			} else if (jsonType instanceof JSONArray) {

				jo = new JSONObject();

				JSONArray ja = new JSONArray(jsonStr);
				jo.put(FAKE_MAIN_ARRAY, ja);
			}

			JSONObject jsonObj = new JSONObject();
			jsonObj.put(FAKE_MAIN_NODE, jo);

			MappedNamespaceConvention convention = new MappedNamespaceConvention();
			reader = new MappedXMLStreamReader(jsonObj, convention);

			xsw.writeStartDocument(); // <?xml version="1.0"?>

			int event;
			while (reader.hasNext()) {

				event = reader.next();
				if (event == XMLStreamConstants.START_ELEMENT) {
					tagsCount++;
					xsw.writeStartElement(reader.getLocalName());

					for (int i = 0; i < reader.getAttributeCount(); i++) {
						xsw.writeAttribute(reader.getAttributeLocalName(i),
								reader.getAttributeValue(i));
					}

				}

				// Text that is empty after trimming is skipped, so whitespace between elements
				// never becomes character content.
				if (event == XMLStreamConstants.CHARACTERS
						&& reader.getText() != null
						&& !"".equals(reader.getText().trim())) {
					xsw.writeCharacters(reader.getText());
				}

				if (event == XMLStreamConstants.CDATA
						&& reader.getText() != null
						&& !"".equals(reader.getText().trim())) {
					xsw.writeCData(reader.getText());
				}
				if (event == XMLStreamConstants.END_ELEMENT) {
					if (tagsCount > 0) {
						xsw.writeEndElement();
						tagsCount--;
					}
				}
			}
			xsw.writeEndDocument();

		} catch (XMLStreamException | JSONException ex) {
			// After a failure the method still returns whatever text already reached strWriter,
			// which may be incomplete XML.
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

		return strWriter.toString();
	}


	public static String convertXmlToJson(String xmlString) {

		// xmlString must not be null; line breaks are removed everywhere, including inside text
		// values, so formatting cannot show up as text in the JSON.
		xmlString = xmlString.replace("\n", "").replace("\r", "");

		String retString = null;

		StringWriter buffer = new StringWriter();

		XMLEventReader reader = null;

		XMLEventWriter writer = null;

		try {

			// DTDs and external entities are disabled to prevent XXE attacks
			XMLInputFactory inputFactory = XMLInputFactory.newInstance();
			inputFactory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
			inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, false);
			reader = inputFactory
					.createXMLEventReader(new StringReader(xmlString));

			// An empty namespace map means namespace URIs are not mapped to JSON prefixes.
			writer = new MappedXMLOutputFactory(new HashMap<String, String>())
					.createXMLEventWriter(buffer);

			// Copies every event from the reader into the JSON writer, which fills buffer with
			// JSON text once closed.
			writer.add(reader);

			writer.close();

			reader.close();

		} catch (XMLStreamException | FactoryConfigurationError e) {

			// On error the reader and writer are closed and null is returned, so partial output is
			// not parsed.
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
			return null;
		}

		JSONObject jsonObject = null;

		try {

			// A failure here is only logged, so the method returns null in that case too.
			jsonObject = new JSONObject(buffer.toString());

			retString = getJSONObjectAsString(jsonObject);

		} catch (JSONException ex) {

			logger.error("0070.0174", ex.getMessage());

		}

		return retString;

	}

	/**
	 * Returns the whole object unless a wrapper key is found. For
	 * {"fake-main-node":{"fake-main-Array":[1,2]}} the object under the root key is searched
	 * recursively and its array key yields "[1,2]"; for {"fake-main-node":{"a":1}} the result is
	 * {"a":1}. If several keys match, the last one iterated wins.
	 */
	private static String getJSONObjectAsString(JSONObject jsonObject)
			throws JSONException {

		String retString = jsonObject.toString();

		Iterator<?> keys = jsonObject.keys();

		while (keys.hasNext()) {

			String key = (String) keys.next();

			Object keyvalue = jsonObject.get(key);

			// Objects under any other key are left inside the returned text and are not unwrapped.
			if (jsonObject.get(key) instanceof JSONObject) {

				if (FAKE_MAIN_NODE.equals(key)) {
					retString = getJSONObjectAsString((JSONObject) keyvalue);
				}

			} else if (jsonObject.get(key) instanceof JSONArray) {

				JSONArray jsonArray = jsonObject.getJSONArray(key);

				if (FAKE_MAIN_ARRAY.equals(key)) {
					retString = jsonArray.toString();
				}
			}

		}

		return retString;
	}
}
