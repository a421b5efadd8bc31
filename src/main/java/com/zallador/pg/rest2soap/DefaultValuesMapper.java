/*
 * Adds child elements that a request leaves out, taking their values from the defaults map stored
 * on the message context. That map is keyed by a parent's local name, and each entry maps a child
 * name to its default text. Present children are removed from a copy of the entry and each is
 * visited recursively. Each remaining name is then parsed as "<name>value</name>", given the
 * namespace found in namespacesMap if any, and appended, so appended elements are not revisited.
 */
package com.zallador.pg.rest2soap;

import com.zallador.pg.rest2soap.contentTypes.json.XMLNamespaces;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.impl.dom.NamespaceImpl;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.axis2.context.MessageContext;

public class DefaultValuesMapper {

	public static String DEFAULT_VALUES = "defaultValues";
	
	
	public void setDefaultValues(OMElement parent, MessageContext msgCtx, Map<String, XMLNamespaces> namespacesMap) {
		
		@SuppressWarnings("unchecked")
		Map<String, Map<String, Object>> defaultValuesMap = (Map<String, Map<String, Object>>) msgCtx.getProperty(DEFAULT_VALUES);
		if (defaultValuesMap == null) {
			return;
		}
		
		String localName = parent.getLocalName();
		Map<String, Object> stringObjectMap = defaultValuesMap.get(localName);
		if (stringObjectMap == null) {
			return;
		}

		// Works on a copy so that crossing off present children never changes the shared defaults
		// map. Example: defaults {qty:"1", note:"x"} for a parent that already has qty leaves only
		// note to add.
		Map<String, Object> tempMap = new HashMap<String, Object>(stringObjectMap);

		Iterator<OMElement> childElements = parent.getChildElements();
		while (childElements.hasNext()) {
			OMElement next = childElements.next();
			tempMap.remove(next.getLocalName());
			setDefaultValues(next, msgCtx, namespacesMap);
		}

		if (!tempMap.isEmpty()) {
			for (String entry : tempMap.keySet()) {
				// Values are cast to String, so a non-String default would fail here. A value that
				// does not parse is printed, and only that element is skipped.
				String defaultValue = (String) tempMap.get(entry);
				
				String xmlElement = "<"+ entry +">" + defaultValue + "</" + entry + ">";
				
				try {
					OMElement omElement = AXIOMUtil.stringToOM(xmlElement);					
					if (namespacesMap != null) {
						XMLNamespaces xmlNamespaces = namespacesMap.get(entry);
						if (xmlNamespaces != null) {
							OMNamespace ns = new NamespaceImpl(xmlNamespaces.getUri(), xmlNamespaces.getPrefix());
							omElement.setNamespace(ns);
						}
					}
					parent.addChild(omElement);
				} catch (XMLStreamException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
