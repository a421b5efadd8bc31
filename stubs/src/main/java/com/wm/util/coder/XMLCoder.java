// Stands in for the host server's com.wm.util.coder.XMLCoder: reads the server's XML form of Values.
package com.wm.util.coder;

import com.wm.util.Values;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads Values written as XML: a root element holding "value" (text), "record" (nested Values), "array" (of
 * values or records), "number" and "boolean" (as text) and "null" elements, each with a "name" attribute.
 */
public class XMLCoder {

	public Values decode(InputStream in) throws IOException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return record(factory.newDocumentBuilder().parse(in).getDocumentElement());
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	private static Values record(Element element) {
		Values values = new Values();
		for (Element child : children(element)) {
			values.put(child.getAttribute("name"), value(child));
		}
		return values;
	}

	private static Object value(Element element) {
		String kind = element.getTagName();
		if ("record".equals(kind)) {
			return record(element);
		}
		if ("null".equals(kind)) {
			return null;
		}
		if ("array".equals(kind)) {
			List<Element> items = children(element);
			boolean records = "record".equals(element.getAttribute("type"));
			Object[] array = records ? new Values[items.size()] : new String[items.size()];
			for (int i = 0; i < items.size(); i++) {
				array[i] = records ? record(items.get(i)) : items.get(i).getTextContent();
			}
			return array;
		}
		return element.getTextContent();
	}

	private static List<Element> children(Element element) {
		List<Element> list = new ArrayList<Element>();
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element) {
				list.add((Element) node);
			}
		}
		return list;
	}
}
