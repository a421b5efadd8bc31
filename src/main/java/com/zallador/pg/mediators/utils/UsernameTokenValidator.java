package com.zallador.pg.mediators.utils;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.XMLConstants;
import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.xml.sax.InputSource;

/**
 * Checks that a SOAP header carries a WS-Security username token: a wsse:Security header with a
 * wsse:UsernameToken whose wsse:Username is not empty.
 */
public class UsernameTokenValidator {

	/** The WS-Security 1.0 extension namespace. */
	public static final String WSSE_NS = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd";

	private static final String USERNAME_TOKEN_XPATH = "boolean(//wsse:Security/wsse:UsernameToken/wsse:Username[normalize-space(.) != ''])";

	private final XPathExpression usernameTokenExpr;

	public UsernameTokenValidator() throws XPathExpressionException {
		XPath xpath = XPathFactory.newInstance().newXPath();
		xpath.setNamespaceContext(new NamespaceContext() {
			public String getNamespaceURI(String prefix) {
				return "wsse".equals(prefix) ? WSSE_NS : XMLConstants.NULL_NS_URI;
			}

			public String getPrefix(String namespaceURI) {
				return WSSE_NS.equals(namespaceURI) ? "wsse" : null;
			}

			public Iterator<String> getPrefixes(String namespaceURI) {
				return WSSE_NS.equals(namespaceURI) ? Collections.singletonList("wsse").iterator()
						: Collections.<String> emptyList().iterator();
			}
		});
		usernameTokenExpr = xpath.compile(USERNAME_TOKEN_XPATH);
	}

	/**
	 * @param header the SOAP header as XML
	 * @return true if the header carries a username token with a user name
	 * @throws XPathExpressionException if the header cannot be parsed
	 */
	public synchronized boolean isValid(InputSource header) throws XPathExpressionException {
		return (Boolean) usernameTokenExpr.evaluate(header, XPathConstants.BOOLEAN);
	}
}
