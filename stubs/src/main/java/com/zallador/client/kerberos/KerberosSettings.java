/*
 * Stand-in for the host Kerberos client's settings: the client principal and its password.
 */
package com.zallador.client.kerberos;

public class KerberosSettings {

	private String principal;
	private String password;

	public String getPrincipal() {
		return principal;
	}

	public void setPrincipal(String principal) {
		this.principal = principal;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}
}
