package com.zallador.pg.aliases;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlTransient;

/**
 * What every alias has: the name services refer to it by, a description and the key it was
 * deployed under. The class is transient to JAXB, so its properties belong to each alias type and
 * can be named in that type's propOrder ("name", "description"); the key is written as an
 * attribute.
 */
@XmlTransient
@XmlAccessorType(XmlAccessType.NONE)
public abstract class AbstractAlias
{
	@XmlAttribute(name = "key")
	String key;

	@XmlElement(name = "name")
	String name;

	@XmlElement(name = "description")
	String description;

	public String getKey()
	{
		return key;
	}

	public void setKey(String key)
	{
		this.key = key;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getDescription()
	{
		return description;
	}

	public void setDescription(String description)
	{
		this.description = description;
	}
}
