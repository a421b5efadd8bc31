package com.zallador.apigateway.api.model;

/**
 * Result of an API lookup: the API found, or why none was returned.
 */
public class APIResponse {

	private GatewayAPI api;
	private String apiId;
	private String errorReason;
	private ResponseStatus responseStatus;

	public GatewayAPI getApi() {
		return api;
	}

	public void setApi(GatewayAPI api) {
		this.api = api;
	}

	public String getApiId() {
		return apiId;
	}

	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	public String getErrorReason() {
		return errorReason;
	}

	public void setErrorReason(String errorReason) {
		this.errorReason = errorReason;
	}

	public ResponseStatus getResponseStatus() {
		return responseStatus;
	}

	public void setResponseStatus(ResponseStatus responseStatus) {
		this.responseStatus = responseStatus;
	}

	/**
	 * Outcome of the lookup.
	 */
	public enum ResponseStatus {
		SUCCESS, NOT_FOUND
	}
}
