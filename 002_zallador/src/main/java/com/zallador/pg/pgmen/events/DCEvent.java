/*
 * Holds the common data of a monitoring event about one API call. The data is filled either from
 * an Accumulator or from a ServiceInvokeEvent, and otherwise through plain setters. Both filling
 * constructors first chain to the no-argument constructor, so the timestamp is set before init
 * copies the source's fields. Subclasses supply the event type through getEventType. The version
 * is reachable both as apiVersion and through set_version/get_version, which share one field.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.collectors.Accumulator;

import java.util.Calendar;
import java.util.GregorianCalendar;

public abstract class DCEvent extends Event {

	private static final long serialVersionUID = 2L;
	/**
	 * Set to the current time in the default time zone by the no-argument constructor, so every
	 * constructor path stamps the creation moment unless setTimestamp replaces it.
	 */
	protected Calendar _timestamp = null;
	protected String _description = null;
	protected String _apiId = null;
	protected String _apiName = null;
	protected String _apiVersion = null;
	protected String _operationName = null;
	protected String _sessionId = null;
	protected String _applicationName = null;
	protected String _applicationIP = null;
	protected String _applicationId = null;
	protected String _eventUsername = null;
	protected String _eventSource = null;

	protected String _collectionKey = null;
	protected String _targetEPR = null;
	protected EventMarker _eventMarker;

	protected String _responseCode = null;
	protected String sourceGatewayNode;
	public String getSourceGatewayNode() {
		// Never returns null: a node that was never set, or a ServiceInvokeEvent that supplied
		// none, yields the empty string.
		return sourceGatewayNode==null?"":sourceGatewayNode;
	}

	public void setSourceGatewayNode(String sourceGatewayNode) {
		this.sourceGatewayNode = sourceGatewayNode;
	}

	/**
	 * Keeps "post" unless init from a ServiceInvokeEvent finds a scope with a non-null method, or
	 * setHttpMethod overwrites it; the Accumulator path never changes it.
	 */
	private String httpMethod = "post";

	public String getResponseCode() {
		return _responseCode;
	}

	public void setResponseCode(String responseCode) {
		this._responseCode = responseCode;
	}

	public DCEvent() {
		_timestamp = GregorianCalendar.getInstance();
	}

	public DCEvent(Accumulator acc) {
		this();
		init(acc);
	}

	public DCEvent(ServiceInvokeEvent sie) {
		this();
		init(sie);
	}

	@Override
	public abstract EventType getEventType();

	public String getApiId() {
		return _apiId;
	}

	public void setApiId(String apiId) {
		_apiId = apiId;
	}

	public String getApiName() {
		return _apiName;
	}

	public void setApiName(String apiName) {
		_apiName = apiName;
	}

	public String getApiVersion() {
		return _apiVersion;
	}

	public void setApiVersion(String version) {
		_apiVersion = version;
	}

	public String getOperationName() {
		return _operationName;
	}

	public void setOperationName(String operationName) {
		_operationName = operationName;
	}

	public String getDescription() {
		return _description;
	}

	public void setDescription(String descr) {
		_description = descr;
	}

	public Calendar getTimestamp() {
		return _timestamp;
	}

	public void setTimestamp(Calendar ts) {
		_timestamp = ts;
	}

	public void setSessionId(String sessionId) {
		_sessionId = sessionId;
	}

	public String getSessionId() {
		return _sessionId;
	}

	public void setApplicationIP(String ip) {
		_applicationIP = ip;
	}

	public String getApplicationIP() {
		return _applicationIP;
	}

	public void setApplicationName(String cName) {
		_applicationName = cName;
	}

	public String getApplicationName() {
		return _applicationName;
	}

	public void setApplicationId(String id) {
		_applicationId = id;
	}

	public String getApplicationId() {
		return _applicationId;
	}

	public String getEventSource() {
		return _eventSource;
	}

	public void setEventSource(String eventSource) {
		this._eventSource = eventSource;
	}

	public String getCollectionKey() {
		return _collectionKey;
	}

	public void setCollectionKey(String collectionKey) {
		this._collectionKey = collectionKey;
	}

	public String getEventUsername() {
		return _eventUsername;
	}

	public void setEventUsername(String username) {
		this._eventUsername = username;
	}

	public String getTargetEPR() {
		return _targetEPR;
	}

	public void setTargetEPR(String targetEPR) {
		this._targetEPR = targetEPR;
	}

	public EventMarker getEventMarker() {
		return _eventMarker;
	}

	public void setEventMarker(EventMarker eventMarker) {
		this._eventMarker = eventMarker;
	}

	/**
	 * Copies only API id, name, version, operation, event source and target EPR; session,
	 * application, user and response code stay null on this path. Being final, subclasses cannot
	 * change what the Accumulator constructor copies.
	 */
	protected final void init(Accumulator acc) {
		_apiId = acc.getApiId();
		_apiName = acc.getApiName();
		_eventSource = acc.getEventSource();
		_operationName = acc.getOperationName();
		_apiVersion = acc.getApiVersion();
		_targetEPR = acc.getTargetEPR();
	}

	/**
	 * Copies the caller and API details of the invocation. Unlike the Accumulator path, it leaves
	 * the event source null and adds user, session, application, response code and gateway node.
	 */
	private void init(ServiceInvokeEvent sie) {
		_apiId = sie.getApiId();
		_apiName = sie.getApiName();
		_apiVersion = sie.getApiVersion();
		_operationName = sie.getOperationName();
		_eventUsername = sie.getUsername();
		_sessionId = sie.getSessionId();
		_applicationName = sie.getApplicationName();
		_applicationIP = sie.getApplicationIP();
		_targetEPR = sie.getTargetEPR();
		_applicationId = sie.getApplicationId();
		_responseCode = sie.getResponseCode();

		// Both checks are needed because getScope may return null; with a null scope or method the
		// default stays in place.
		if (sie.getScope() != null && sie.getScope().getMethod() != null) {
			httpMethod = sie.getScope().getMethod();
		}
		// Stored as given, possibly null; the getter turns null into an empty string.
		this.sourceGatewayNode=sie.getSourceGatewayNode();
	}
	//Invoking set_version to set the version of Service or Object
	public void set_version(String _version) {
		_apiVersion = _version;

	}
	//Invoking get_version to get the version of Service or Object
	public String get_version() {
		return _apiVersion;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}
}
