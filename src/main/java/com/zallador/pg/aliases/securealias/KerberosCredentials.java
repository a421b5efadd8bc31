/*
 * Holds a secure alias's Kerberos client principal, service principal and service principal name
 * form. FIELD access maps each field to an element of the same name, so renaming a field changes
 * the XML. Files written before a rename would then load with that value null, and JAXB needs the
 * no-arg constructor to rebuild the object.
 */
package com.zallador.pg.aliases.securealias;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * Represents the Kerberos Credentials for the secure protocol alias
 */
@XmlRootElement(name = "kerberosCredentials")
@XmlAccessorType(XmlAccessType.FIELD)
public class KerberosCredentials {	

	public KerberosCredentials() {		
	}
	
	@XmlElement
	String clientPrincipal;

	@XmlElement
	String servicePrincipal;

	@XmlElement
	String servicePrincipalNameForm;

	public String getClientPrincipal() {
		return clientPrincipal;
	}

	public void setClientPrincipal(String clientPrincipal) {
		this.clientPrincipal = clientPrincipal;
	}

	public String getServicePrincipal() {
		return servicePrincipal;
	}

	public void setServicePrincipal(String servicePrincipal) {
		this.servicePrincipal = servicePrincipal;
	}

	public String getServicePrincipalNameForm() {
		return servicePrincipalNameForm;
	}

	public void setServicePrincipalNameForm(String servicePrincipalNameForm) {
		this.servicePrincipalNameForm = servicePrincipalNameForm;
	}

}
