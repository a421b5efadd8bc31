package com.zallador.pg.mediators;

/**
 *
 * Configuration of a mediator for outbound Kerberos authentication.
 * 
 */
public interface IOutboundKerberosMediator {
	/**
	 * Only the alias name can be read; the principal settings are write-only.
	 */
	public String getAliasName();
	public void setServicePrincipalName(String servicePrincipalName);
	public void setServicePrincipalNameForm(
			String servicePrincipalNameForm);
	public void setClientPrincipalName(String clientPrincipalName);
}
