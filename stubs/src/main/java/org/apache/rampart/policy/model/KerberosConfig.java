/*
 * Stand-in for the Kerberos settings of the host's Rampart (stock Rampart 1.6.2 has none): the
 * JAAS context and client principal to log in with, the service principal to ask a ticket for,
 * whether to ask the service for credential delegation, and an optional delegated credential to
 * use instead of a login.
 */
package org.apache.rampart.policy.model;

import org.ietf.jgss.GSSCredential;

public class KerberosConfig {

	private String jaasContext;
	private String principalName;
	private String principalPassword;
	private String servicePrincipalName;
	private String servicePrincipalNameForm;
	private GSSCredential delegationCredential;
	private boolean requstCredentialDelegation;

	public String getJaasContext() {
		return jaasContext;
	}

	public void setJaasContext(String jaasContext) {
		this.jaasContext = jaasContext;
	}

	public String getPrincipalName() {
		return principalName;
	}

	public void setPrincipalName(String principalName) {
		this.principalName = principalName;
	}

	public String getPrincipalPassword() {
		return principalPassword;
	}

	public void setPrincipalPassword(String principalPassword) {
		this.principalPassword = principalPassword;
	}

	public String getServicePrincipalName() {
		return servicePrincipalName;
	}

	public void setServicePrincipalName(String servicePrincipalName) {
		this.servicePrincipalName = servicePrincipalName;
	}

	/**
	 * @return "username" for a user name, else a host-based service name
	 */
	public String getServicePrincipalNameForm() {
		return servicePrincipalNameForm;
	}

	public void setServicePrincipalNameForm(String servicePrincipalNameForm) {
		this.servicePrincipalNameForm = servicePrincipalNameForm;
	}

	public GSSCredential getDelegationCredential() {
		return delegationCredential;
	}

	public void setDelegationCredential(GSSCredential delegationCredential) {
		this.delegationCredential = delegationCredential;
	}

	/**
	 * @return true when the ticket asks the service to accept a delegated credential
	 */
	public boolean isRequstCredentialDelegation() {
		return requstCredentialDelegation;
	}

	public void setRequstCredentialDelegation(boolean requstCredentialDelegation) {
		this.requstCredentialDelegation = requstCredentialDelegation;
	}
}
