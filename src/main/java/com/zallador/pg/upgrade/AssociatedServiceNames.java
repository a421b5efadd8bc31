/*
 * A JAXB-mapped entry that ties one alias to the names of its services. aliasName and modified are
 * written as attributes, and the list is written as serviceName elements inside a serviceNames
 * wrapper. XmlAccessType.NONE limits the mapping to the annotated fields. The constructors create
 * the list, and getAllServices and addServiceNames create it again if it was set to null.
 */
package com.zallador.pg.upgrade;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/** 
 * Purpose of this Class is to hold all service names(Virtual Services) associated with a particular alias.
 * 
*/
@XmlRootElement(name = "associatedServiceNames")
@XmlType(name = "AssociatedServicesType")
@XmlAccessorType(XmlAccessType.NONE)
public class AssociatedServiceNames implements Serializable  {


	
	@XmlAttribute
	protected XMLGregorianCalendar modified;

	@XmlAttribute
	protected String aliasName;

	@XmlElementWrapper(name = "serviceNames")
	@XmlElement(name = "serviceName")
	protected List<String> serviceNames;

	/**
	 * JAXB needs this no-arg constructor; the alias name starts as null.
	 */
	public AssociatedServiceNames(){
		this(null);
	}
	
	public AssociatedServiceNames(String name) {
		aliasName = name;
		this.serviceNames = new ArrayList<String>(); 
	}


	/**
	 * Returns the live list rather than a copy, so a caller that edits it, such as PGMigrator's
	 * rename loop, changes this object directly.
	 */
	public List<String> getAllServices(){
		ensure();
		return this.serviceNames;
	}
	
	public String getAliasName(){
		return aliasName;
	}
	
	public void setAliasName(String aliasN){
		aliasName  = aliasN;
	}
	
	/**
	 * Stores the reference as given; a null list is allowed and becomes a new empty list on the
	 * next getAllServices or addServiceNames call.
	 */
	public void setAllServices(List<String> inSvc){
		serviceNames = inSvc;
	}

	/**
	 * Locks on the list object that is current at the time of the call; a null argument makes
	 * addAll throw NullPointerException.
	 */
	public void addServiceNames(List<String> inNames ){
		ensure();
		synchronized(serviceNames){
			serviceNames.addAll(inNames);
		}
	}
	
	private void ensure(){
		if (serviceNames == null){
			this.serviceNames = new ArrayList<String>(); 
		}
	}
}
