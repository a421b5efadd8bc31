/*
 * Container for the list of entries, each marshalled as a repeated "content-type" element; with
 * FIELD access, JAXB binds the field directly.
 */
package com.zallador.pg.axis2.contenttype.model;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "JaxbContentTypes", propOrder = { "contentType" })
public class JaxbContentTypes {

	@XmlElement(name = "content-type", required = true)
	protected List<JaxbContentType> contentType;

	public JaxbContentTypes() {
		super();
	}

	// Creates the list on first use and never returns null; callers add entries to this live list.
	public List<JaxbContentType> getContentType() {
		if (contentType == null) {
			contentType = new ArrayList<JaxbContentType>();
		}
		return this.contentType;
	}
}
