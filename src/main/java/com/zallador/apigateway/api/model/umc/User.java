package com.zallador.apigateway.api.model.umc;

/**
 * A user of the gateway, known by its user name.
 */
public class User {

	private String userName;

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
