/*
 * Maps each kind of content to the string used in the XML type attribute; JAXB converts using
 * @XmlEnumValue, and value() returns the same string.
 */
package com.zallador.pg.axis2.contenttype.model;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "JaxbContentTypesEnum")
@XmlEnum
public enum JaxbContentTypesEnum {

	@XmlEnumValue("text")
	TEXT("text"),
	@XmlEnumValue("xml")
	XML("xml"),
	@XmlEnumValue("soap")
	SOAP("soap"),
	@XmlEnumValue("json")
	JSON("json"),
	@XmlEnumValue("binary")
	BINARY("binary"),
	@XmlEnumValue("url-encoded")
	URLENCODED("url-encoded"),
	@XmlEnumValue("multipart")
	MULTIPART("multipart"),
	/**
	 * The constant name differs from its XML string here and for URLENCODED, so use value(), not
	 * name(), to get the XML form.
	 */
	@XmlEnumValue("json-badgerfish")
	BADGERFISH("json-badgerfish");

	private final String value;

	JaxbContentTypesEnum(String v) {
		value = v;
	}

	public String value() {
		return value;
	}
}
