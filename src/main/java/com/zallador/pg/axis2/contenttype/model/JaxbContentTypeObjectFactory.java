/*
 * JAXB registry that creates the model objects and declares the root element "content-types" in
 * NAMESPACE. A JAXBContext built from it can then marshal a JaxbContentTypes wrapped under that
 * element name.
 */
package com.zallador.pg.axis2.contenttype.model;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

@XmlRegistry
public class JaxbContentTypeObjectFactory {

	private static final String NAMESPACE = "http://contentTypes.mediator.zallador";
	private final static QName CONTENT_TYPES_QNAME = new QName(NAMESPACE, "content-types");

	public JaxbContentTypeObjectFactory() {
	}

	public JaxbContentType createJaxbContentType() {
		return new JaxbContentType();
	}

	public JaxbContentTypes createContentTypes() {
		return new JaxbContentTypes();
	}

	@XmlElementDecl(namespace = NAMESPACE, name = "content-types")
	public JAXBElement<JaxbContentTypes> createContentTypes(JaxbContentTypes value) {
		// A null scope makes this a global element declaration rather than one local to another
		// type.
		return new JAXBElement<JaxbContentTypes>(CONTENT_TYPES_QNAME, JaxbContentTypes.class, null, value);
	}
}
