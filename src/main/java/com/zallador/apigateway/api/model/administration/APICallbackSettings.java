/*
 * Holds two callback flags, both false until set because they are primitive booleans; the class
 * only stores them and applies no rule between them.
 */
package com.zallador.apigateway.api.model.administration;

/**
 * How callback requests of APIs are handled.
 */
public class APICallbackSettings {

	private boolean processCallbackRequests;
	/**
	 * Set on its own; nothing here ties it to processCallbackRequests.
	 */
	private boolean allowCallBackRequestsHTTPsAccessOnly;

	public boolean isProcessCallbackRequests() {
		return processCallbackRequests;
	}

	public void setProcessCallbackRequests(boolean processCallbackRequests) {
		this.processCallbackRequests = processCallbackRequests;
	}

	public boolean isAllowCallBackRequestsHTTPsAccessOnly() {
		return allowCallBackRequestsHTTPsAccessOnly;
	}

	public void setAllowCallBackRequestsHTTPsAccessOnly(boolean allowCallBackRequestsHTTPsAccessOnly) {
		this.allowCallBackRequestsHTTPsAccessOnly = allowCallBackRequestsHTTPsAccessOnly;
	}
}
