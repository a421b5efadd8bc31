/*
 * JAXB model of one content-type entry. Only members annotated for XML are bound: name is written
 * as a required child element and type as an attribute. nativeContentType and hasMultipleParts are
 * plain Java state that never reaches the XML.
 */
package com.zallador.pg.axis2.contenttype.model;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

@XmlRootElement
@XmlType(name = "JaxbContentType", propOrder = { "name" })
@XmlAccessorType(XmlAccessType.NONE)
public class JaxbContentType {

	@XmlElement(required = true)
	protected String name;
	// Holds the enum's XML spelling, for example type="url-encoded" for URLENCODED.
	@XmlAttribute
	protected JaxbContentTypesEnum type;
	private String nativeContentType;
	private boolean hasMultipleParts;

	public JaxbContentType() {
		super();
	}

	public String getName() {
		return name;
	}

	public void setName(String value) {
		this.name = value;
	}

	public JaxbContentTypesEnum getType() {
		return type;
	}

	public void setType(JaxbContentTypesEnum value) {
		this.type = value;
	}

	public void setNativeContentType(String nativeContentType) {
		this.nativeContentType = nativeContentType;
	}

	public String getNativeContentType() {
		return nativeContentType;
	}

	public void setHasMultipleParts(boolean hasMultipleParts) {
		this.hasMultipleParts = hasMultipleParts;
	}

	public boolean isHasMultipleParts() {
		return hasMultipleParts;
	}
}
