/*
 * Records one transaction through the gateway as a mutable bean on top of Event. It holds the API
 * and operation called, the calling application, the package and plan, the request and response in
 * both plain and native form, headers, query parameters, custom fields, external calls and
 * timings. Setters store their argument and getters return it as is, with no copying, checks or
 * derived values. Strings and collections start as null, the boolean as false and the numbers as 0
 * until set.
 */
package com.zallador.apigateway.api.model.event;

import com.zallador.apigateway.api.model.Event;
import java.util.List;
import java.util.Map;

/**
 * One transaction through the gateway as sent to the gateway destination.
 */
public class TransactionEvent extends Event {

	/**
	 * The API identity fields are independent strings; nothing checks that apiId matches apiName
	 * or apiVersion.
	 */
	private String apiId;
	private String apiName;
	private String apiVersion;
	private String operationName;
	/**
	 * httpMethod and nativeHttpMethod are separate fields with no link between them, so they may
	 * hold different values.
	 */
	private String httpMethod;
	private String nativeHttpMethod;
	private String nativeURL;
	/**
	 * responseCode and status are both text and are set independently; status is not derived from
	 * the code.
	 */
	private String responseCode;
	private String status;
	/**
	 * origin and errorOrigin are separate; changing one neither sets nor clears the other.
	 */
	private String origin;
	private String errorOrigin;
	/**
	 * The application fields are stored as given and may each be null.
	 */
	private String applicationId;
	private String applicationName;
	private String applicationIp;
	private String packageId;
	private String packageName;
	/**
	 * packageId, packageName, planId and planName are four separate strings; setting an id does
	 * not fill in its name.
	 */
	private String planId;
	private String planName;
	private String sessionId;
	private String correlationID;
	private String serverID;
	private String sourceGatewayNode;
	private String messageType;
	/**
	 * cachedResponse is a string rather than a boolean, so whatever text the caller sets is kept
	 * as is.
	 */
	private String cachedResponse;
	/**
	 * The five payload fields hold whole bodies as strings with no size limit here, so a large
	 * body stays in memory in full for as long as the event does.
	 */
	private String reqPayload;
	private String resPayload;
	private String nativeReqPayload;
	private String nativeResPayload;
	private String messagePayload;
	/**
	 * Each header map keeps one value per name, so a header that appears more than once can be
	 * held only once. The setter stores the caller's map itself, so later changes to that map show
	 * through this event.
	 */
	private Map<String, String> requestHeaders;
	private Map<String, String> responseHeaders;
	private Map<String, String> nativeRequestHeaders;
	private Map<String, String> nativeResponseHeaders;
	private Map<String, String> queryParameters;
	/**
	 * customFields follows the same rule: the map that is passed in is stored, not copied.
	 */
	private Map<String, String> customFields;
	/**
	 * The external call list is stored by reference and may be null or empty; this class never
	 * adds to it.
	 */
	private List<ExternalCallData> externalCalls;
	/**
	 * Defaults to false; its getter is isCallbackRequest, following the bean rule for booleans.
	 */
	private boolean callbackRequest;
	/**
	 * totalTime, providerTime and gatewayTime are set separately, and this class fixes no unit for
	 * them. Nothing requires total to equal provider plus gateway, so 120, 80 and 30 are stored as
	 * given.
	 */
	private long totalTime;
	private long providerTime;
	private long gatewayTime;
	/**
	 * An int, so it holds at most 2,147,483,647.
	 */
	private int totalDataSize;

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

	public String getNativeHttpMethod() {
		return nativeHttpMethod;
	}

	public void setNativeHttpMethod(String nativeHttpMethod) {
		this.nativeHttpMethod = nativeHttpMethod;
	}

	public String getNativeURL() {
		return nativeURL;
	}

	public void setNativeURL(String nativeURL) {
		this.nativeURL = nativeURL;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getErrorOrigin() {
		return errorOrigin;
	}

	public void setErrorOrigin(String errorOrigin) {
		this.errorOrigin = errorOrigin;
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

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPlanId() {
		return planId;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}

	public String getPlanName() {
		return planName;
	}

	public void setPlanName(String planName) {
		this.planName = planName;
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

	public String getServerID() {
		return serverID;
	}

	public void setServerID(String serverID) {
		this.serverID = serverID;
	}

	public String getSourceGatewayNode() {
		return sourceGatewayNode;
	}

	public void setSourceGatewayNode(String sourceGatewayNode) {
		this.sourceGatewayNode = sourceGatewayNode;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getCachedResponse() {
		return cachedResponse;
	}

	public void setCachedResponse(String cachedResponse) {
		this.cachedResponse = cachedResponse;
	}

	public String getReqPayload() {
		return reqPayload;
	}

	public void setReqPayload(String reqPayload) {
		this.reqPayload = reqPayload;
	}

	public String getResPayload() {
		return resPayload;
	}

	public void setResPayload(String resPayload) {
		this.resPayload = resPayload;
	}

	public String getNativeReqPayload() {
		return nativeReqPayload;
	}

	public void setNativeReqPayload(String nativeReqPayload) {
		this.nativeReqPayload = nativeReqPayload;
	}

	public String getNativeResPayload() {
		return nativeResPayload;
	}

	public void setNativeResPayload(String nativeResPayload) {
		this.nativeResPayload = nativeResPayload;
	}

	public String getMessagePayload() {
		return messagePayload;
	}

	public void setMessagePayload(String messagePayload) {
		this.messagePayload = messagePayload;
	}

	public Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}

	public void setRequestHeaders(Map<String, String> requestHeaders) {
		this.requestHeaders = requestHeaders;
	}

	public Map<String, String> getResponseHeaders() {
		return responseHeaders;
	}

	public void setResponseHeaders(Map<String, String> responseHeaders) {
		this.responseHeaders = responseHeaders;
	}

	public Map<String, String> getNativeRequestHeaders() {
		return nativeRequestHeaders;
	}

	public void setNativeRequestHeaders(Map<String, String> nativeRequestHeaders) {
		this.nativeRequestHeaders = nativeRequestHeaders;
	}

	public Map<String, String> getNativeResponseHeaders() {
		return nativeResponseHeaders;
	}

	public void setNativeResponseHeaders(Map<String, String> nativeResponseHeaders) {
		this.nativeResponseHeaders = nativeResponseHeaders;
	}

	public Map<String, String> getQueryParameters() {
		return queryParameters;
	}

	public void setQueryParameters(Map<String, String> queryParameters) {
		this.queryParameters = queryParameters;
	}

	public Map<String, String> getCustomFields() {
		return customFields;
	}

	public void setCustomFields(Map<String, String> customFields) {
		this.customFields = customFields;
	}

	public List<ExternalCallData> getExternalCalls() {
		return externalCalls;
	}

	public void setExternalCalls(List<ExternalCallData> externalCalls) {
		this.externalCalls = externalCalls;
	}

	public boolean isCallbackRequest() {
		return callbackRequest;
	}

	public void setCallbackRequest(boolean callbackRequest) {
		this.callbackRequest = callbackRequest;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public long getProviderTime() {
		return providerTime;
	}

	public void setProviderTime(long providerTime) {
		this.providerTime = providerTime;
	}

	public int getTotalDataSize() {
		return totalDataSize;
	}

	public void setTotalDataSize(int totalDataSize) {
		this.totalDataSize = totalDataSize;
	}

	public long getGatewayTime() {
		return gatewayTime;
	}

	public void setGatewayTime(long gatewayTime) {
		this.gatewayTime = gatewayTime;
	}

	/**
	 * Fixed serialization id.
	 */
	private static final long serialVersionUID = 1L;
}
