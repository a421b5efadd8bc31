/*
 * Carries one error as a flat set of string fields about the API, the operation, the response, the
 * calling application and the request. It has no logic: each field is set and read on its own, and
 * all start as null. Even the HTTP method and response code are strings, so values are recorded as
 * given and never parsed here.
 */
package com.zallador.apigateway.api.model.event;

import com.zallador.apigateway.api.model.Event;

/**
 * An error event as sent to the gateway destination.
 */
public class ErrorEvent extends Event {

	/**
	 * apiId, apiName and apiVersion are free text; no format is checked here.
	 */
	private String apiId;
	private String apiName;
	private String apiVersion;
	private String operationName;
	private String httpMethod;
	/**
	 * Kept as a String, so a code such as 500 is stored as "500" and must be compared as text, not
	 * as a number.
	 */
	private String responseCode;
	private String errorDesc;
	/**
	 * Typed String, not ErrorOrigin, so any text is accepted here.
	 */
	private String eventSource;
	private String applicationId;
	private String applicationName;
	/**
	 * Stored as the address string given, with no format check.
	 */
	private String applicationIp;
	private String sessionId;
	/**
	 * Unlike the other ids this name ends in capital ID, and its getter and setter follow it, so a
	 * bean mapper derives the property name correlationID.
	 */
	private String correlationID;
	private String sourceGatewayNode;
	private String userAgent;

	public String getApiId() {
		return apiId;
	}

	public void setApiId(String apiId) {
		this.apiId = apiId;
	}

	public String getApiName() {
		return apiName;
	}

	public void setApiName(String apiName) {
		this.apiName = apiName;
	}

	public String getApiVersion() {
		return apiVersion;
	}

	public void setApiVersion(String apiVersion) {
		this.apiVersion = apiVersion;
	}

	public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String operationName) {
		this.operationName = operationName;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getErrorDesc() {
		return errorDesc;
	}

	public void setErrorDesc(String errorDesc) {
		this.errorDesc = errorDesc;
	}

	public String getEventSource() {
		return eventSource;
	}

	public void setEventSource(String eventSource) {
		this.eventSource = eventSource;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String applicationId) {
		this.applicationId = applicationId;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName(String applicationName) {
		this.applicationName = applicationName;
	}

	public String getApplicationIp() {
		return applicationIp;
	}

	public void setApplicationIp(String applicationIp) {
		this.applicationIp = applicationIp;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getCorrelationID() {
		return correlationID;
	}

	public void setCorrelationID(String correlationID) {
		this.correlationID = correlationID;
	}

	public String getSourceGatewayNode() {
		return sourceGatewayNode;
	}

	public void setSourceGatewayNode(String sourceGatewayNode) {
		this.sourceGatewayNode = sourceGatewayNode;
	}

	public String getUserAgent() {
		return userAgent;
	}

	public void setUserAgent(String userAgent) {
		this.userAgent = userAgent;
	}

	/**
	 * Under Java serialization this fixed value lets data from builds with other fields still be
	 * read, as long as it stays 1.
	 */
	private static final long serialVersionUID = 1L;
}
