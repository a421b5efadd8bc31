/*
 * JAXB container that groups five alias kinds under one "aliases" root element, each kind written
 * as repeated child elements in propOrder sequence. Each getter replaces a null collection with an
 * empty ArrayList and returns the holder's own collection, so callers can add to it directly. Each
 * setter replaces the collection with the argument, which may be null.
 */
package com.zallador.pg.aliases;

import com.zallador.pg.aliases.esbalias.ESBServiceAlias;
import com.zallador.pg.aliases.securealias.SecureAlias;
import com.zallador.pg.aliases.xsltalias.XSLTAlias;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder refers to the field names, so renaming any of the five fields means updating this
 * list, or JAXB rejects the class when it builds its context.
 */
@XmlType (name = "AliasesType", propOrder =
{ "alias", "endpointAlias", "secureAlias", "esbServiceAlias", "xsltAlias" })
@XmlRootElement (name = "aliases")
public class AliasesHolder
{
	@XmlElement (name = "alias")
	private Collection<Alias> alias;
	
	@XmlElement (name = "endpointAlias")
	private Collection<EndpointAlias> endpointAlias;
	
	@XmlElement (name = "secureAlias")
	private Collection<SecureAlias> secureAlias;
	
	@XmlElement (name = "esbServiceAlias")
	private Collection<ESBServiceAlias> esbServiceAlias;

	@XmlElement (name = "xsltAlias")
	private Collection<XSLTAlias> xsltAlias;
	
	public AliasesHolder()
	{
	}
	
	public Collection<Alias> getAlias()
    {
    	// The collection is returned as held, not copied, so anything the caller adds stays in the
    	// holder and is marshalled.
    	ensureAliasesNotNull();
    	return alias;
    }
	
	public Collection<EndpointAlias> getEndpointAlias()
    {
    	ensureEndpointAliasesNotNull();
    	return endpointAlias;
    }
	
	public Collection<SecureAlias> getSecureAlias()
    {
    	ensureSecureAliasesNotNull();
    	return secureAlias;
    }
	
	public Collection<ESBServiceAlias> getESBServiceAlias()
    {
    	ensureESBServiceAliasesNotNull();
    	return esbServiceAlias;
    }
	
	public Collection<XSLTAlias> getXSLTAlias()
    {
    	ensureXSLTAliasesNotNull();
    	return xsltAlias;
    }
	
	public void setSimpleAliases(Collection<Alias> allSimpleAliases)
	{
		ensureAliasesNotNull();
		// The argument replaces the list just created, so passing null leaves the field null until
		// the next getAlias call recreates an empty list.
		alias = allSimpleAliases;
	}
	
	public void setEndpointAliases(Collection<EndpointAlias> endpointAliases)
    {
    	ensureEndpointAliasesNotNull();
    	endpointAlias = endpointAliases;
    }
	
	public void setSecureAliases(Collection<SecureAlias> secureAlias)
    {
		ensureSecureAliasesNotNull();
		this.secureAlias = secureAlias;
    }
	
	public void setESBServiceAliases(Collection<ESBServiceAlias> esbServiceAliases)
    {
    	// No empty-list check runs here; a null argument is stored as is and only replaced by the
    	// next getESBServiceAlias call.
    	this.esbServiceAlias = esbServiceAliases;
    }
	
	public void setXSLTAliases(Collection<XSLTAlias> xsltAliases)
    {
    	this.xsltAlias = xsltAliases;
    }
	
	private void ensureAliasesNotNull()
	{
		if(null == alias)
		{
			alias = new ArrayList<>();
		}
	}
	
	private void ensureEndpointAliasesNotNull()
	{
		if(null == endpointAlias)
		{
			endpointAlias = new ArrayList<>();
		}
	}
	
	private void ensureSecureAliasesNotNull()
	{
		if(null == secureAlias)
		{
			secureAlias = new ArrayList<>();
		}
	}
	
	private void ensureESBServiceAliasesNotNull()
	{
		if(null == esbServiceAlias)
		{
			esbServiceAlias = new ArrayList<>();
		}
	}
	
	private void ensureXSLTAliasesNotNull()
	{
		if(null == xsltAlias)
		{
			xsltAlias = new ArrayList<>();
		}
	}
	
}
