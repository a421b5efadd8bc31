package com.zallador.pg.pgmen.events;

import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.collectors.Accumulator;

import java.io.Serializable;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.Set;

/**
 * Defines a schema for some data collection event
 * 
 **/
public abstract class DCEvent extends Event implements Serializable {

	/**
	 * Static and shared by all events; the instance fields below only copy its bundle name and
	 * loader.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			DCEvent.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	/**
	 * Transient, so after deserialization this field is null while BUNDLE_NAME travels with the
	 * event.
	 */
	protected final transient ClassLoader CLASS_LOADER = LOG_RES.loader();
	/**
	 * Serialized form is versioned by this value; incompatible field changes need a new number.
	 */
	private static final long serialVersionUID = 2;

	/** The time and date of this event. */
	protected Calendar _timestamp = null;

	/** Description of the event. */
	protected String _description = null;

	/** The role of the service in this report. */
	protected String _serviceName = null;
	/** A Display name for the Service. */
	protected String _serviceDisplayName = null;
	/** The version of the service. */
	protected String _serviceVersion = null;
	/** The role of the operation in this report. */
	protected String _operationName = null;
	/** A service key */
	protected String _serviceKey = null;
	/** A the session id for authenticated calls, where applicable */
	protected String _sessionId = null;
	/** Name of the SOA client */
	protected String _consumerName = null;
	/** The IP address of the message */
	protected String _consumerIP = null;
	/** ID of the SOA client */
	protected String _consumerId = null;
	/**
	 * The name of the user associated with this report.
	 */
	protected String _eventUsername = null;
	/** Defines where this event originated */
	protected String _eventSource = null;
	protected String _collectionKey = null;
	protected Set<ClientDetails> _clientDetails = null;

	protected EventMarker _eventMarker = null;
	protected String _targetEPR = null;

	/**
	 * Every event starts stamped with the current time and an empty client-details set, so
	 * addClientDetails and init(ServiceInvokeEvent) can add to it.
	 */
	public DCEvent() {
		super();
		_timestamp = GregorianCalendar.getInstance();
		_clientDetails = new HashSet<ClientDetails>();
	}

	/** Create an event from an Accumulator. */
	public DCEvent(Accumulator acc) {
		// this() must run first so the timestamp and set exist before init copies values in.
		this();
		init(acc);
	}

	/** Create an event from a ServiceInvokeEvent. */
	public DCEvent(ServiceInvokeEvent sie) {
		// init(ServiceInvokeEvent) adds to _clientDetails, which needs the set created by this().
		this();
		init(sie);
	}

	/**
	 * @return the correct type for this Event
	 */
	@Override
	public abstract EventType getEventType();

	/**
	 * @return the name of the service
	 */
	public String getServiceName() {
		return _serviceName;
	}

	public void setServiceName(String serviceName) {
		_serviceName = serviceName;
	}

	/**
	 * @return the friendlier display name of the service
	 */
	public String getServiceDisplayName() {
		return _serviceDisplayName;
	}

	public void setServiceDisplayName(String serviceDisplayName) {
		_serviceDisplayName = serviceDisplayName;
	}

	/**
	 * @return the version of this service
	 */
	public String getServiceVersion() {
		return _serviceVersion;
	}

	public void setServiceVersion(String version) {
		_serviceVersion = version;
	}

	/**
	 * @return the name of the operation
	 */
	public String getOperationName() {
		return _operationName;
	}

	public void setOperationName(String operationName) {
		_operationName = operationName;
	}

	public String getServiceKey() {
		return _serviceKey;
	}

	public void setServiceKey(String serviceKey) {
		_serviceKey = serviceKey;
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

	public void setConsumerIP(String ip) {
		_consumerIP = ip;
	}

	public String getConsumerIP() {
		return _consumerIP;
	}

	public void setConsumerName(String cName) {
		_consumerName = cName;
	}

	public String getConsumerName() {
		return _consumerName;
	}

	public void setConsumerId(String id) {
		_consumerId = id;
	}

	public String getConsumerId() {
		return _consumerId;
	}

	public String getEventSource() {
		return _eventSource;
	}

	public void setEventSource(String eventSource) {
		this._eventSource = eventSource;
	}

	public Set<ClientDetails> getClientDetails() {
		return this._clientDetails;
	}

	public void setClientDetails(Set<ClientDetails> clientDetails) {
		this._clientDetails = clientDetails;
	}

	/**
	 * Null details are ignored. The set itself must be non-null; the constructor ensures that
	 * unless setClientDetails or init(Accumulator) replaced it.
	 */
	public void addClientDetails(ClientDetails details) {
		if (details != null)
			this._clientDetails.add(details);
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
		_eventUsername = username;
	}

	public EventMarker getEventMarker() {
		return this._eventMarker;
	}

	public void setEventMarker(EventMarker eventMarker) {
		this._eventMarker = eventMarker;
	}

	public String getTargetEPR() {
		return _targetEPR;
	}

	public void setTargetEPR(String targetEPR) {
		_targetEPR = targetEPR;
	}

	/** Copy the values of this accumulator into this object. */
	protected void init(Accumulator acc) {
		_serviceName = acc.getServiceName();
		_serviceDisplayName = acc.getServiceDisplayName();
		_serviceKey = acc.getServiceName();
		_eventSource = acc.getEventSource();
		_operationName = acc.getOperationName();
		_serviceVersion = acc.getServiceVersion();
		// Replaces the set created by the constructor with the accumulator's set rather than
		// adding to it.
		_clientDetails = acc.getClientDetails();
		_targetEPR = acc.getTargetEPR();
	}

	/** Copy the values of this service invoke event into this object. */
	protected void init(ServiceInvokeEvent sie) {
		_serviceName = sie.getServiceDisplayName();
		_serviceDisplayName = sie.getServiceDisplayName();
		_serviceKey = sie.getServiceName();
		_serviceVersion = sie.getServiceVersion();
		_operationName = sie.getOperationName();
		_eventUsername = sie.getUsername();
		_sessionId = sie.getSessionId();
		_consumerName = sie.getConsumerName();
		_consumerIP = sie.getConsumerIP();
		// Unlike the accumulator path, this adds the single details object to the existing set and
		// skips it when null.
		if (sie.getClientDetails() != null)
			_clientDetails.add(sie.getClientDetails());
		_targetEPR = sie.getTargetEPR();
		_consumerId = sie.getConsumerId();
	}

	/**
	 * @param _version
	 *            the _version to set
	 */
	public void set_version(String _version) {
		// Alias of setServiceVersion; both names write the same field.
		this._serviceVersion = _version;
	}

	/**
	 * @return the _version
	 */
	public String get_version() {
		return _serviceVersion;
	}

	protected String _responseCode = null;
	protected String sourceGatewayNode;
	/**
	 * Defaults to "post"; set from the caller's scope where the invoke event has one.
	 */
	private String httpMethod = "post";

	public String getSourceGatewayNode() {
		// Never returns null; an unset node reads as an empty string.
		return sourceGatewayNode==null?"":sourceGatewayNode;
	}

	public void setSourceGatewayNode(String sourceGatewayNode) {
		this.sourceGatewayNode = sourceGatewayNode;
	}

	public String getResponseCode() {
		return _responseCode;
	}

	public void setResponseCode(String responseCode) {
		this._responseCode = responseCode;
	}

	/** The API's id: the same field as the service key. */
	public String getApiId() {
		return _serviceKey;
	}

	public void setApiId(String apiId) {
		_serviceKey = apiId;
	}

	/** The API's name: the same field as the service name. */
	public String getApiName() {
		return _serviceName;
	}

	public void setApiName(String apiName) {
		_serviceName = apiName;
	}

	/** The API's version: the same field as the service version. */
	public String getApiVersion() {
		return _serviceVersion;
	}

	public void setApiVersion(String version) {
		_serviceVersion = version;
	}

	/** The application's IP: the same field as the consumer IP. */
	public void setApplicationIP(String ip) {
		_consumerIP = ip;
	}

	public String getApplicationIP() {
		return _consumerIP;
	}

	/** The application's name: the same field as the consumer name. */
	public void setApplicationName(String cName) {
		_consumerName = cName;
	}

	public String getApplicationName() {
		return _consumerName;
	}

	/** The application's id: the same field as the consumer id. */
	public void setApplicationId(String id) {
		_consumerId = id;
	}

	public String getApplicationId() {
		return _consumerId;
	}

	public String getHttpMethod() {
		return httpMethod;
	}

	public void setHttpMethod(String httpMethod) {
		this.httpMethod = httpMethod;
	}
}
