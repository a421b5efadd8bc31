/*
 * Carries the data of one service invocation: payloads, headers and query parameters for both
 * sides, native-side request data, external calls, correlation id, custom fields and error origin.
 * Callers set all of these after construction, and the timestamp is taken from the request time.
 * Getters for payloads, headers, query parameters and native values turn null into "" or a new
 * empty map. Origin, message fields, correlation id, custom fields, external calls and error
 * origin come back as stored, possibly null. Helpers format the timestamp, derive SUCCESS or
 * FAILURE from the invocation's fault flags, build a localized description and normalize strings
 * for logging.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.apigateway.api.model.event.ExternalCallData;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class PGTransactionEvent extends DCEvent {

	/**
	 * Resolved once at class load through the config provider for the MEN facility;
	 * formattedDescription reads its messages from it.
	 */
	protected static final ILoggingResources LOG_RES = 
		ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(PGTransactionEvent.class, 
			ILoggerProvider.LoggingFacility.MEN);

	protected ServiceInvokeEvent _sie = null;
	protected String _requestPayload = null;
	protected String _responsePayload = null;
	/**
	 * Returned by normalizeForLog for null or empty input.
	 */
	protected static final String UNK_LITERAL = "unknown";
	protected String origin = null;
	protected String messagePayload = null;
	protected String messageType = null;
	/**
	 * Set only by callers; stays 0 when never set.
	 */
	protected int _totalDataSize = 0;
	
	private static final long serialVersionUID = 2L;
	private Map<String, String> requestHeaders;
	private Map<String, String> responseHeaders;
	private Map<String, String> queryParameters;
	private String correlationID;
	private Map<String, String> customFields;
	private String errorOrigin;
	private String nativeRequestPayload;
	private String nativeResponsePayload;
	private Map<String, String> nativeRequestHeaders;
	private Map<String, String> nativeResponseHeaders;
	private String nativeHttpMethod;
	private String nativeURL;
	private ArrayList<ExternalCallData> externalCalls;

	public Map<String, String> getNativeRequestHeaders() {
		// When unset, each call returns a new empty HashMap, so entries put into that map are not
		// kept by the event; the other map getters behave the same way.
		return handleNull(nativeRequestHeaders);
	}

	public void setNativeRequestHeaders(Map<String, String> nativeRequestHeaders) {
		this.nativeRequestHeaders = nativeRequestHeaders;
	}

	public String getNativeRequestPayload() {
		return handleNull(nativeRequestPayload);
	}

	public void setNativeRequestPayload(String nativeRequestPayload) {
		this.nativeRequestPayload = nativeRequestPayload;
	}

	public Map<String, String> getNativeResponseHeaders() {
		return handleNull(nativeResponseHeaders);
	}

	public void setNativeResponseHeaders(Map<String, String> nativeResponseHeaders) {
		this.nativeResponseHeaders = nativeResponseHeaders;
	}

	public String getNativeResponsePayload() {
		return handleNull(nativeResponsePayload);
	}

	public void setNativeResponsePayload(String nativeResponsePayload) {
		this.nativeResponsePayload = nativeResponsePayload;
	}

	public String getNativeHttpMethod() {
		// Same null-to-"" rule as handleNull(String), written inline.
		return (nativeHttpMethod != null) ? nativeHttpMethod : "";
	}

	public void setNativeHttpMethod(String nativeHttpMethod) {
		this.nativeHttpMethod = nativeHttpMethod;
	}

	public String getNativeURL() {
		return (nativeURL != null) ? nativeURL : "";
	}

	public void setNativeURL(String nativeURL) {
		this.nativeURL = nativeURL;
	}

	public ArrayList<ExternalCallData> getExternalCalls() {
		// Returned as stored; unlike the header getters this can be null.
		return externalCalls;
	}

	public void setExternalCalls(ArrayList<ExternalCallData> externalCalls) {
		this.externalCalls = externalCalls;
	}

	public PGTransactionEvent(ServiceInvokeEvent sie) {
		super(sie);
		_sie = sie;
		_timestamp = Calendar.getInstance();
		// A request time of 0 or less keeps the creation time as the timestamp.
		if (sie.getRequestInMillis() > 0) {
			_timestamp.setTimeInMillis(_sie.getRequestInMillis());
		}
	}

	@Override
	public EventType getEventType() {
		return EventType.Transactional;
	}

	public ServiceInvokeEvent getServiceInvokeEvent() {
		return _sie;
	}

	public String getRequestPayload() {
		return handleNull(_requestPayload);
	}

	public void setRequestPayload(String payload) {
		_requestPayload = payload;
	}

	public void setResponsePayload(String payload) {
		_responsePayload = payload;
	}

	public String getResponsePayload() {
		return handleNull(_responsePayload);
	}

	public int getTotalDataSize() {
		return _totalDataSize;
	}

	public void setTotalDataSize(int totalDataSize) {
		this._totalDataSize = totalDataSize;

	}

	public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

	public String getMessagePayload() {
		return messagePayload;
	}

	public void setMessagePayload(String messagePayload) {
		this.messagePayload = messagePayload;
	}

	public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String timestampToString() {
		Calendar tm = getTimestamp();
		// A null timestamp falls back to the current time, formatted by the default DateFormat
		// instance (short date and time style, default locale).
		Date evtDate = (tm == null) ? new Date() : tm.getTime();
		return DateFormat.getInstance().format(evtDate);
	}

	public String formattedEventStatus() {
		// Either a service fault or a processing fault counts as failure; relies on _sie, which
		// the constructor always sets.
		boolean isError = _sie.isServiceFault() || _sie.isProcessingFault();
		if (!isError) {
			return "SUCCESS";
		}
		return "FAILURE";
	}
	
	public String formattedDescription() {
		// The formatted timestamp is the message's single argument.
		return LOG_RES.getLocalizedMessage("0205.0035", new Object[]{timestampToString()});
	}
	
	public static String normalizeForLog(String inStr) {
		// null or "" gives "unknown" and "  abc " gives "abc", but "   " passes the length check
		// and trims to "".
		return nullOrEmpty(inStr) ? UNK_LITERAL : inStr.trim();
	}	
	
	protected static boolean nullOrEmpty(String inStr) {
		return (inStr == null || inStr.length() == 0);
	}
	
	public Map<String, String> getRequestHeaders() {
		return handleNull(requestHeaders);
	}
	
	public Map<String, String> handleNull(Map<String, String> inputMap){
		// Builds a fresh map on each null input, so callers never share one empty map.
		return (inputMap != null) ? inputMap : new HashMap<String, String>();
	}
	
	public String handleNull(String inputString){
		return (inputString != null) ? inputString : "";
	}
	
	public void setRequestHeaders(Map<String, String> requestHeaders){
		this.requestHeaders = requestHeaders;
	}

	public Map<String, String> getResponseHeaders() {
		return handleNull(responseHeaders);
	}
	
	public void setResponseHeaders(Map<String, String> responseHeaders){
		this.responseHeaders = responseHeaders;
	}

	public Map<String, String> getQueryParameters() {
		return handleNull(queryParameters);
	}
	
	public void setQueryParameters(Map<String, String> queryParameters){
		this.queryParameters = queryParameters;
	}

	public String getCorrelationID() {
		// No null handling here, unlike the payload and header getters.
		return correlationID;
	}
	
	public void setCorrelationID(String correlationID){
		this.correlationID = correlationID;
	}

	public Map<String, String> getCustomFields() {
		// Returned as stored and may be null, unlike the other map getters.
		return customFields;
	}
	
	public void setCustomFields(Map<String, String> customFields){
		this.customFields = customFields;
	}
	
	public void setErrorOrigin(String errorOrigin) {
		this.errorOrigin = errorOrigin;
	}
	
	public String getErrorOrigin(){
		return this.errorOrigin;
	}
		
}
