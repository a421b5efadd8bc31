// Stands in for the host server's com.wm.app.b2b.server.auth.ISCredentials: the credentials a user signs in with.
package com.wm.app.b2b.server.auth;

import com.wm.util.Values;

/**
 * User name, password, domain and Kerberos data of a sign-in.
 */
public class ISCredentials {

	private String userName;

	private char[] password;

	private String domainName;

	private byte[] kerberosTicket;

	private Values kerberosSettings;

	public static ISCredentials create(String userName, char[] password) {
		ISCredentials credentials = new ISCredentials();
		credentials.setUserName(userName);
		credentials.setPassword(password);
		return credentials;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public char[] getPassword() {
		return password;
	}

	public void setPassword(char[] password) {
		this.password = password;
	}

	public String getDomainName() {
		return domainName;
	}

	public void setDomainName(String domainName) {
		this.domainName = domainName;
	}

	public byte[] getKerberosTicket() {
		return kerberosTicket;
	}

	public void setKerberosTicket(byte[] kerberosTicket) {
		this.kerberosTicket = kerberosTicket;
	}

	public Values getKerberosSettings() {
		return kerberosSettings;
	}

	public void setKerberosSettings(Values kerberosSettings) {
		this.kerberosSettings = kerberosSettings;
	}
}
