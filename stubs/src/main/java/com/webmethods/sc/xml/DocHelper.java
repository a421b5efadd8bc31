// Stand-in for the maker's shared XML component (com.webmethods.sc.xml.DocHelper); hands on to JAXP.
package com.webmethods.sc.xml;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Parses XML into a namespace-aware DOM.
 */
public class DocHelper {

	/**
	 * The document in bytes; a parse failure is thrown as an IllegalArgumentException.
	 */
	public Document parseDocument(byte[] bytes) {
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
		} catch (Exception e) {
			throw new IllegalArgumentException("XML document cannot be parsed: " + e.getMessage(), e);
		}
	}
}
