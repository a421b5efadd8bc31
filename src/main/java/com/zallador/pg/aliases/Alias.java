/*
 * A simple alias whose XML form holds name, description and then value in that order, with the key
 * as an attribute; only the annotated fields are bound, never the getters.
 */
package com.zallador.pg.aliases;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A simple alias: a name that stands for a plain value.
 */
@XmlRootElement
@XmlType (name = "AliasType", propOrder =
{ "name", "description", "value" })
@XmlAccessorType (XmlAccessType.NONE)
public class Alias extends AbstractAlias
{
	@XmlElement (name = "value")
	String value;

	// JAXB needs this no-argument constructor to create the alias when unmarshalling.
	public Alias()
	{
	}

	public String getValue()
	{
		return value;
	}

	public void setValue(String value)
	{
		this.value = value;
	}
}
