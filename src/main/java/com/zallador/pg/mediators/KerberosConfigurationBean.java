/*
 * Holds Kerberos settings: client and service principal names, the principal name form, the
 * password mode, the alias, the service name and the password manager.
 * KerberosConfigurationGenerator reads these values to build policy elements and look up the
 * client password.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.security.IPasswordManager;

public class KerberosConfigurationBean implements ConfigurationBean{
	/**
	 * Password store queried by the generator; stays null until setPassMan is called.
	 */
	IPasswordManager passman;
	/**
	 * Chooses which key the generator uses for the password lookup; it must be non-null before
	 * generation.
	 */
	AuthMode mode;
	/**
	 * Password lookup key used only in ALIAS mode.
	 */
	String aliasName =null;
	String clientPrincipalName;
	private String spn;
	private String spnForm;
	/**
	 * Combined with a fixed suffix to build the lookup key in NEW and INCOMING modes.
	 */
	private String serviceName;
	
	public String getServicePrincipalName() {
		return spn;
	}
	public String getServicePrincipalNameForm() {
		return spnForm;
	}

	public void setPassMan(IPasswordManager passman) {
		this.passman = passman;
	}

	public void setClientPrincipalName(String user) {
		this.clientPrincipalName = user;
	}

	public String getClientPrincipalName() {
		return clientPrincipalName;
	}
	public AuthMode getMode() {
		return mode;
	}

	public void setMode(AuthMode mode) {
		this.mode = mode;
	}

	public String getAliasName() {
		return aliasName;
	}

	public void setAliasName(String aliasName) {
		this.aliasName = aliasName;
	}
	
	public void setServicePrincipalName(String servicePrincipalName) {
		this.spn = servicePrincipalName;
	}
	
	public void setServicePrincipalNameForm(String servicePrincipalNameForm) {
		this.spnForm  = servicePrincipalNameForm;
		
	}
	
	public IPasswordManager getPassman() {
		return passman;
	}
	public void setServiceName(String serviceName) {
		this.serviceName=serviceName;
		
	}
	public String getServiceName() {
		return this.serviceName;
	}
	
	

}
