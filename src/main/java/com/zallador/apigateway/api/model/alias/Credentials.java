package com.zallador.apigateway.api.model.alias;

/**
 * A user name and the domain it belongs to.
 */
public class Credentials {

	private String userName;
	private String domain;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getDomain() {
		return domain;
	}

	public void setDomain(String domain) {
		this.domain = domain;
	}
}
