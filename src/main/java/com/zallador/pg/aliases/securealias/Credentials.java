/*
 * Holds a secure alias's user name and domain; with FIELD access JAXB writes both fields as
 * username and domain elements and uses the public no-arg constructor to rebuild the object.
 */
package com.zallador.pg.aliases.securealias;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents the Credentials for secure protocol aliases
 */
@XmlRootElement(name = "credentials")
@XmlAccessorType(XmlAccessType.FIELD)
public class Credentials {

	public Credentials() {		
	}
	
	@XmlElement
	String username;

	@XmlElement
	String domain;

	public String getUsername() {
		return username;
	}

	public void setUsername(String name) {
		this.username = name;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}

}
