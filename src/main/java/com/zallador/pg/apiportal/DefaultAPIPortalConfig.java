/*
 * Holds one API portal configuration as the XML root element that the config store marshals and
 * unmarshals; the manager's builder fills the package-private fields directly, and the getters
 * only return them.
 */
package com.zallador.pg.apiportal;

import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * A simple POJO implementation for the API portal integration configuration
 */
@XmlRootElement
(
 name = "APIPortalConfig",
 namespace = "http://com.zallador.mediator.apiportal"
)
public class DefaultAPIPortalConfig implements IAPIPortalConfig
{
	// ID keys the manager's map and names the stored file, so "p1" is saved as p1.xml.
	@XmlElement
	String ID; 
	
	@XmlElement
	String name;
	
	@XmlElement
	String url;
	
	@XmlElement
	String tenant;
	
	@XmlElement
	String userName;
	
	// Holds a password-manager key, not the password; ID "p1" and name "main" give
	// pg.apiportal.pwd.handle.p1.main.
	@XmlElement
	String passwordHandle;
	
	@Override
	public String getID()
	{ 
		return ID; 	
	}
		
	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public String getUrl()
	{
		return url;
	}
	
	@Override
	public String getTenant()
	{
		return tenant;
	}
	
	@Override
	public String getUserName()
	{
		return userName;
	}
	
	@Override
	public String getPasswordHandle()
	{
		return passwordHandle;
	}
}
