package com.zallador.apigateway.api.model.application;

import com.zallador.apigateway.api.model.PassmanSecret;

/**
 * The API key of an application and when it expires (milliseconds since the epoch; null for never).
 */
public class APIAccessKey {

	private PassmanSecret apiAccessKey;
	private Long expirationDate;

	public PassmanSecret getApiAccessKey() {
		return apiAccessKey;
	}

	public void setApiAccessKey(PassmanSecret apiAccessKey) {
		this.apiAccessKey = apiAccessKey;
	}

	public Long getExpirationDate() {
		return expirationDate;
	}

	public void setExpirationDate(Long expirationDate) {
		this.expirationDate = expirationDate;
	}
}
