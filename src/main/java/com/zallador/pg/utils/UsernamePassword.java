package com.zallador.pg.utils;

/**
 * The credentials read from an HTTP Authorization header: user name, password and, where the user name names
 * one ("DOMAIN\\user"), the domain.
 */
public class UsernamePassword {

	private final String userName;

	private final String password;

	private final String domainName;

	public UsernamePassword(String userName, String password, String domainName) {
		this.userName = userName;
		this.password = password;
		this.domainName = domainName;
	}

	public String getUserName() {
		return userName;
	}

	public String getPassword() {
		return password;
	}

	public String getDomainName() {
		return domainName;
	}
}
