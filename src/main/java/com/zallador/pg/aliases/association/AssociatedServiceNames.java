package com.zallador.pg.aliases.association;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * This class represents the list of all service names who are using a particular alias. 
 * @see AliasServiceAssociationManager   
 */
@XmlRootElement (name = "associatedServiceNames")
@XmlType (name = "AssociatedServicesType")
@XmlAccessorType (XmlAccessType.NONE)
public class AssociatedServiceNames implements Serializable
{
	// modified and aliasName are written as XML attributes. Services are written as
	// <serviceNames><serviceName>...</serviceName></serviceNames>.
	@XmlAttribute
	protected XMLGregorianCalendar modified;
	@XmlAttribute	
	protected String aliasName;
	@XmlElementWrapper (name = "serviceNames")
	@XmlElement (name = "serviceName")
	protected Collection<String> serviceNames;
	
	/**Construct a new instance.
	 * Service names collection is set to an empty collection.
	 */
	public AssociatedServiceNames()
	{
		this(null);
	}
	
	/**Construct a new instance.
	 * Service names collection is set to an empty collection.
	 * @param name The name of alias with which services are associated.
	 */
	public AssociatedServiceNames(String name)
	{
		this.aliasName = name;
		// A HashSet: duplicate service names collapse into one and order is not kept.
		this.serviceNames = new HashSet<String>();
	}
	
	/**
	 * Returns a list of service names using the alias. 
	 * @return list of service names.
	 */
	public Collection<String> getAllServices()
	{
		// Returns the stored collection itself. The manager removes services from it in place.
		ensure();
		return this.serviceNames;
	}
	
	/**
	 * Returns the name of alias.
	 * @return String alias name
	 */
	public String getAliasName()
	{
		return this.aliasName;
	}
	
	/**
	 * Sets the name of alias.
	 * @param aliasN String alias name.
	 */
	public void setAliasName(String aliasN)
	{
		this.aliasName = aliasN;
	}
	
	/**
	 * Sets associated service names.
	 * @param inSvc The service names.
	 */
	public void setAllServices(Collection<String> inSvc)
	{
		// Stores the caller's collection itself, so later changes by the caller show here. A List
		// keeps duplicates. A null is replaced by an empty HashSet on the next access.
		this.serviceNames = inSvc;
	}
	
	/**
	 * Registers service names associated with alias.
	 * @param inNames  The service names.
	 */
	public void addServiceNames(Collection<String> inNames)
	{
		ensure();
		// The lock is the current collection object, so only calls locking that same object are
		// serialized with this addAll.
		synchronized(this.serviceNames)
		{
			this.serviceNames.addAll(inNames);
		}
	}
	
	private void ensure()
	{
		if(serviceNames == null)
		{
			this.serviceNames = new HashSet<String>();
		}
	}
}
