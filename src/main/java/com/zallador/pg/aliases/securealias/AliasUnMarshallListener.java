package com.zallador.pg.aliases.securealias;

import com.zallador.pg.aliases.xsltalias.XSLTAlias;

import javax.xml.bind.Unmarshaller;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Reads back the values that JAXB does not map, which {@link AliasMarshallListener} adds as extra
 * child elements under the first child of the document: "secure-string" of a secure alias and
 * "xsltFileContent" of an XSLT alias.
 */
public class AliasUnMarshallListener extends Unmarshaller.Listener {

	Document source;

	public AliasUnMarshallListener(Document doc) {
		source = doc;
	}

	@Override
	public void afterUnmarshal(Object target, Object parent) {
		if (target instanceof SecureAlias) {
			String secureString = childText("secure-string");
			if (secureString != null) {
				((SecureAlias) target).setSecureString(secureString);
			}
		} else if (target instanceof XSLTAlias) {
			String xsltContent = childText("xsltFileContent");
			if (xsltContent != null) {
				((XSLTAlias) target).setXsltFileContent(xsltContent);
			}
		}
	}

	/**
	 * @return the text of the first child element with the name under the document's first child,
	 *         or null if there is none
	 */
	private String childText(String elementName) {
		if (source == null || source.getFirstChild() == null) {
			return null;
		}
		for (Node child = source.getFirstChild().getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child.getNodeType() == Node.ELEMENT_NODE
					&& (elementName.equals(child.getLocalName()) || elementName.equals(child.getNodeName()))) {
				return child.getTextContent();
			}
		}
		return null;
	}
}
