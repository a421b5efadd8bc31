/*
 * Records one API invocation as it passes through the gateway: API and consumer identity, fault
 * details, payloads, headers, external backend calls and four timestamps. The constructors call
 * reset, and each timing setter then moves a State value forward until setStatePublished freezes
 * it. The elapsed-time getters derive durations from those timestamps, with unset values counting
 * as zero. External calls are appended to a list; the newest entry is completed after sending, and
 * reconcileRequestOut pulls the request-out time back to the first call's start.
 * setLoggingPolicyDetails uses the scope id to look up logging policy actions in a cache and turns
 * on the logging flags.
 */
package com.zallador.pg.pgmen.axis2;

import com.zallador.apigateway.api.model.event.ExternalCallData;
import com.zallador.apigateway.api.model.event.ExternalCallDataHelper;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.pg.cache.APIGatewayCaches;
import com.zallador.pg.cache.CacheManager;
import com.zallador.pg.cache.CacheType;
import com.zallador.pg.cache.ICacheList;
import com.zallador.pg.config.ClientDetails;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.mediators.PayloadMasker;
import com.zallador.pg.pgmen.RuntimeScope;
import com.zallador.pg.pgmen.util.DateRange;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.policy.IPolicy;
import com.zallador.pg.policy.IRuntimePolicyManager;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

public final class ServiceInvokeEvent implements Serializable {
	private static final long serialVersionUID = 2L;
	/**
	 * Only used while clientDetails is null; once client details are attached, the collection key
	 * is read from and written to them instead.
	 */
	private String collectionKey = null;
    private ClientDetails clientDetails = null;
	/**
	 * Public constant; nothing in this class reads it.
	 */
	public static final String CONTEXT_KEY = "com.sag.pg.metrics.event";
	/**
	 * Default consumer name that reset and softReset put into applicationName; the literal
	 * "Unknown" that they put into applicationId has the same value as UNKNOWN_CONSUMER_ID.
	 */
	public static final String UNKNOWN_CONSUMER = "Unknown";
	public static final String UNKNOWN_CONSUMER_ID = "Unknown";
	/**
	 * Sentinel for a timestamp that has not been recorded; filterIncomingMillis maps every
	 * non-positive input to it, and calcElapsedMillis treats it as "no measurement".
	 */
	private static final long DEFAULT_MILLIS = -1; // for unset timings
	private int ntlmHandshakeCount = 0;
	
	public boolean isSubscriptionUser() {
		return isSubscriptionUser;
	}

	public void setSubscriptionUser(boolean subscriptionUser) {
		isSubscriptionUser = subscriptionUser;
	}

	public boolean isCallbackRequest() {
		return isCallbackRequest;
	}

	public void setCallbackRequest(boolean callbackRequest) {
		isCallbackRequest = callbackRequest;
	}

	/**
	 * Listed in lifecycle order: reset gives LIMBO, and setRequestInMillis, setRequestOutMillis,
	 * setResponseInMillis and setResponseOutMillis give the next four states; setStatePublished
	 * gives PUBLISHED, after which setState changes nothing.
	 */
	public enum State {
		LIMBO, REQUEST_RECV, REQUEST_SENT, RESPONSE_RECV, RESPONSE_SENT, PUBLISHED
	};
    
	public String getCachedResponse() {
		return cachedResponse;
	}

	public void setCachedResponse(String cachedResponse) {
		this.cachedResponse = cachedResponse;
	}

	public String getPartnerID() {
		return partnerID;
	}

	public void setPartnerID(String partnerID) {
		this.partnerID = partnerID;
	}

	private String requestPayload = null;
	private String requestContentType= null;
	private String responsePayload = null;
	private String responseContentType = null;
    private boolean contextPayloadMasked = false;
    public boolean isContextPayloadMasked() {
        return contextPayloadMasked;
    }

    public void setContextPayloadMasked(boolean contextPayloadMasked) {
        this.contextPayloadMasked = contextPayloadMasked;
    }

    private int totalDataSize = 0;
	private String targetEPR = null;
	/**
	 * Starts as "200" and is not touched by reset, softReset or the copy constructor, so a new
	 * event reports 200 until a response code is set.
	 */
	private String responseCode = "200";
	private String packageName;
	private String packageId;
	private String planName;
	private String planId;
	private String textMessage;
    /**
     * Transient, so it is null after the event is deserialized, as is faultReason; the fault
     * message and trace strings do survive serialization.
     */
    private transient ByteBuffer binaryMessage; // not to be serialized
    private String origin;
    private String messageType;

    private String apiId;
    private String apiName;
	private String operationName;
    private String sourceName;
	private String applicationName;
	private String applicationIP;
	private String applicationId;
	private String partnerID;
	private String cachedResponse;
    private String apiVersion;
	private String invocationId;
	private String sessionId;
    private String username;
    private boolean serviceFault;
	private boolean processingFault;
	private State state;
	private transient Exception faultReason;
	private String faultCode;
	private String faultMessage;
	private String faultTrace;
	// timings
	private long reqIn;
	private long respIn;
	private long reqOut;
	private long respOut;
    private RuntimeScope scope;
    private Map<String, String> requestHeaders;
    private Map<String, String> responseHeaders;
    private Map<String, String> queryParameters;
    private String correlationID;
    /**
     * Starts as an empty map, but setCustomFields can replace it with any map, including null.
     */
    private Map<String, String> customFields = new HashMap<>();
    private String errorOrigin;

    // NATIVE transaction enhancements
    private Map<String, String> nativeRequestHeaders;
    private String nativeRequestPayload;
    private Map<String, String> nativeResponseHeaders;
    private String nativeResponsePayload;
    private String nativeHttpMethod;
    private String nativeURL;
    /**
     * Declared as ArrayList because setExternalCalls casts to that type; the list is read in
     * order, with index 0 as the first call and the last index as the call still open.
     */
    private ArrayList<ExternalCallData> externalCalls = new ArrayList<>();
    private String sourceGatewayNode;
    private boolean loggingPolicyEnabled = false;
    private boolean storeRequestPayload = false;
    private boolean storeResponsePayload = false;

    private boolean skipExternalCallData = false;

    public boolean isSkipExternalCallData() {
        return skipExternalCallData;
    }

    public void setSkipExternalCallData(boolean skipExternalCallData) {
        this.skipExternalCallData = skipExternalCallData;
    }

    /**
     * returns false if logging policy not attached to the corresponding API scope, true otherwise.
     */
    public boolean isLoggingPolicyEnabled() {
        return loggingPolicyEnabled;
    }

    public void setLoggingPolicyEnabled(boolean loggingPolicyEnabled) {
        this.loggingPolicyEnabled = loggingPolicyEnabled;
    }

    /**
     * Whether the logging policy action "Store Request Payload" is enabled for the API scope.
     */
    public boolean isStoreRequestPayload() {
        return storeRequestPayload;
    }

    public void setStoreRequestPayload(boolean storeRequestPayload) {
        this.storeRequestPayload = storeRequestPayload;
    }

    /**
     * Whether the logging policy action "Store Response Payload" is enabled for the API scope.
     */

    public boolean isStoreResponsePayload() {
        return storeResponsePayload;
    }

    public void setStoreResponsePayload(boolean storeResponsePayload) {
        this.storeResponsePayload = storeResponsePayload;
    }

    public Map<String, String> getNativeRequestHeaders() {
        return nativeRequestHeaders;
    }

    public void setNativeRequestHeaders(Map<String, String> nativeRequestHeaders) {
        this.nativeRequestHeaders = nativeRequestHeaders;
    }

    public String getNativeRequestPayload() {
        return nativeRequestPayload;
    }

    public void setNativeRequestPayload(String nativeRequestPayload) {
        this.nativeRequestPayload = nativeRequestPayload;
    }

    public Map<String, String> getNativeResponseHeaders() {
        return nativeResponseHeaders;
    }

    public void setNativeResponseHeaders(Map<String, String> nativeResponseHeaders) {
        this.nativeResponseHeaders = nativeResponseHeaders;
    }

    public String getNativeResponsePayload() {
        return nativeResponsePayload;
    }

    public void setNativeResponsePayload(String nativeResponsePayload) {
        this.nativeResponsePayload = nativeResponsePayload;
    }

    public String getNativeHttpMethod() {
        // Returns an empty string rather than null when no native method was recorded, so callers
        // can compare or concatenate without a null check.
        return nativeHttpMethod != null ? nativeHttpMethod : "";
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

    public List<ExternalCallData> getExternalCalls() {
        return externalCalls;
    }

    public void setExternalCalls(List<ExternalCallData> externalCalls) {
        // The argument must be an ArrayList or null; any other List implementation makes this cast
        // throw ClassCastException.
        this.externalCalls = (ArrayList<ExternalCallData>) externalCalls;
    }

    public String getSourceGatewayNode() {
        return sourceGatewayNode;
    }

    public void setSourceGatewayNode(String sourceGatewayNode) {
        this.sourceGatewayNode = sourceGatewayNode;
    }

    private boolean isSubscriptionUser = false;

    private boolean isCallbackRequest = false;

    // For NATIVE transaction masking enhancement
    private Map<String, PayloadMasker> requestPayloadMaskerMap;
    private Map<String, PayloadMasker> responsePayloadMaskerMap;

    public Map<String, PayloadMasker> getRequestPayloadMaskerMap() {
        return requestPayloadMaskerMap;
    }

    public void setRequestPayloadMaskerMap(Map<String, PayloadMasker> requestPayloadMaskerMap) {
        this.requestPayloadMaskerMap = requestPayloadMaskerMap;
    }

    public Map<String, PayloadMasker> getResponsePayloadMaskerMap() {
        return responsePayloadMaskerMap;
    }

    public void setResponsePayloadMaskerMap(Map<String, PayloadMasker> responsePayloadMaskerMap) {
        this.responsePayloadMaskerMap = responsePayloadMaskerMap;
    }

    /**
     * Keyed by a caller-chosen name; setTraceId overwrites an existing entry with the same key,
     * and getTraceIds returns the live map rather than a copy.
     */
    private Map<String, String> traceIds = new HashMap<>();

    public void setTraceId(String key, String traceId) {
        this.traceIds.put(key, traceId);
    }
    public String getTraceId(String key) {
        return this.traceIds.get(key);
    }

    public Map<String, String> getTraceIds() {
        return this.traceIds;
    }

	public ServiceInvokeEvent( String apiId, String version ) {
		super();
		// reset runs first because it rewrites defaults such as the invocation id and timings, but
		// it never touches apiId or apiVersion, so the setters after it are not undone.
		reset();
        setApiId(apiId);
        setApiVersion(version);
	}

	public ServiceInvokeEvent(String apiId, String version, String invocationId) {
		this(apiId, version);
		// Replaces the random UUID that reset generated in the delegated constructor.
		setInvocationId(invocationId);
	}
	
	/**
	 * creates a copy of the given event; useful for scenarios where the sending infrastructure wants to reset the original
	 * object but doesn't want the receiving infrastructure to have it modified.
	 * Only part of the fields are copied.
	 */
	public ServiceInvokeEvent( ServiceInvokeEvent inEvent ) {
		// Fields that are not copied keep their initializer values, not the source's values:
		// apiVersion, payloads and headers are null, responseCode is "200", and externalCalls,
		// customFields and traceIds are new empty collections.
		if ( inEvent != null ) {
			// do nothing to the inEvent since it's in use somewhere...
			setApiId( inEvent.getApiId() );
			setOperationName( inEvent.getOperationName() );
			// The source's getCollectionKey resolves its client details or falls back to the API
			// id. Because this copy has no clientDetails, that resolved value is stored in the
			// plain collectionKey field.
			setCollectionKey( inEvent.getCollectionKey() );
			setSourceName( inEvent.getSourceName() );
			setUsername( inEvent.getUsername() );
			setServiceFault( inEvent.isServiceFault() );
			setProcessingFault( inEvent.isProcessingFault() );
			// When setFaultReason runs, faultMessage and faultTrace are still null, so it derives
			// them from the exception. The two setters that follow then overwrite those values
			// with the source's own message and trace.
			setFaultReason( inEvent.getFaultReason() );
			setFaultCode( inEvent.getFaultCode() );
			setFaultMessage( inEvent.getFaultMessage() );
			setFaultStackTrace( inEvent.getFaultStackTrace() );
			// Assigned directly rather than through setState, and the timings below are copied
			// directly rather than through their setters. Going through the setters would advance
			// the state and filter the values instead of reproducing the source exactly.
			state = inEvent.getState();
			// The source's getter generates a UUID if its id is null, so the copy always receives
			// a non-null invocation id.
			setInvocationId( inEvent.getInvocationId() );
			setPartnerID( inEvent.getPartnerID() );
			setApplicationId( inEvent.getApplicationId() );
			setApplicationName( inEvent.getApplicationName() );
			setCachedResponse( inEvent.getCachedResponse() );
            setScope( inEvent.getScope() );
            setCallbackRequest(inEvent.isCallbackRequest());
			reqIn = inEvent.getRequestInMillis();
			reqOut = inEvent.getRequestOutMillis();
			respIn = inEvent.getResponseInMillis();
			respOut = inEvent.getResponseOutMillis();
		}
		else {
			throw new IllegalArgumentException( "can't copy null event!" );
		}
	}
	
	/*
	 * will do a "hard" reset on all fields
	 */
	public void reset() {
		// Clears consumer, fault, state, timing, client and cache fields. Payloads, headers, API
		// identity, external calls, custom fields and the logging flags are left as they are.
		applicationName = UNKNOWN_CONSUMER;
		processingFault = false;
		serviceFault = false;
        clientDetails = null;
		collectionKey = null;
		faultReason = null;
		faultCode = null;
		faultMessage = null;
		faultTrace = null;
		// Assigned directly, so unlike setState this also takes an event out of PUBLISHED and lets
		// it be reused.
		state = State.LIMBO;
		respOut = -1;
		respIn = -1;
		reqOut = -1;
		reqIn = -1;
		// Each reset gives the event a fresh random UUID, so a reused event never reports the
		// previous invocation's id.
		setInvocationId(); // reset with new contents
		applicationId = "Unknown";
		partnerID = null;
		cachedResponse = null;
        this.isCallbackRequest = false;
	}
	
	/*
	 * will do a "soft" reset on the request fields, so that we don't have to build a bunch of new objects if we don't have
	 * to...we should avoid clearing fields that will be set by a new request.
	 */
	public void softReset() {
		// Unlike reset, this leaves clientDetails, collectionKey, cachedResponse and the callback
		// flag untouched.
		applicationName = UNKNOWN_CONSUMER;
		processingFault = false;
		serviceFault = false;
		faultReason = null;
		faultCode = null;
		faultMessage = null;
		faultTrace = null;
		// Bypasses the PUBLISHED lock in setState, just as reset does, and puts the event straight
		// into the request-received state.
		state = State.REQUEST_RECV;
		applicationId = "Unknown";
		partnerID = null;
		// We'll leave timings and invocation Id alone; they'll be set with new entries.
	}

    public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

    public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPackageId() {
		return packageId;
	}

	public void setPackageId(String packageId) {
		this.packageId = packageId;
	}

	public String getPlanName() {
		return planName;
	}

	public void setPlanName(String planName) {
		this.planName = planName;
	}

	public String getPlanId() {
		return planId;
	}

	public void setPlanId(String planId) {
		this.planId = planId;
	}

    public String getTextMessage() {
		return textMessage;
	}

	public void setTextMessage(String textMessage) {
		this.textMessage = textMessage;
	}

	public ByteBuffer getBinaryMessage() {
		return this.binaryMessage;
	}

	public void setBinaryMessage(ByteBuffer binaryMessage) {
		this.binaryMessage = binaryMessage;
	}

    public String getOrigin() {
		return origin;
	}

	public void setOrigin(String origin) {
		this.origin = origin;
	}

    public String getMessageType() {
		return messageType;
	}

	public void setMessageType(String messageType) {
		this.messageType = messageType;
	}

	public String getApiId() {
		return apiId;
	}


	public void setApiId(String id) {
		apiId = id;
	}

    public String getOperationName() {
		return operationName;
	}

	public void setOperationName(String inOpName) {
		operationName = inOpName;
	}

	// Check if clientDetails not null and retrieve collection key from there
    public String getCollectionKey() {
        // Picks the source first: with clientDetails present, the local collectionKey field is
        // ignored even if it holds a value.
        String collectionKey = null;
        if (clientDetails == null) {
            collectionKey = this.collectionKey;
        } else {
            collectionKey = clientDetails.getCollectionKey();
        }

        // When CollectionUtils.eitherNullOrEmpty accepts the chosen key, the API id is returned
        // instead. For example, with no client details and a collectionKey of "", the result is
        // getApiId().
        return (CollectionUtils.eitherNullOrEmpty(collectionKey) ? getApiId() : collectionKey);
    }

	// Set collectionKey for either the clientDetails or this object
    public void setCollectionKey(String inKey) {
        if (clientDetails == null) {
            collectionKey = inKey;
        } else {
            // Builds a new ClientDetails with the same name, provider and tenant but the new key,
            // rather than changing the existing instance in place.
            ClientDetails newClientDetails = new ClientDetails(clientDetails.getName(), clientDetails.getProvider(), inKey, clientDetails.getTenantID());
            this.clientDetails = newClientDetails;
        }
    }

    public ClientDetails getClientDetails() {
		return clientDetails;
	}

    public void setClientDetails(ClientDetails clientDetails) {
		this.clientDetails = clientDetails;
	}

    public int getTotalDataSize() {
		return totalDataSize;
	}

	public void setTotalDataSize( int totalDataSize ) {
		this.totalDataSize = totalDataSize;
	}

    public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	// Methods for retrieving/setting source name (of origin of incoming call)
	public String getSourceName() {
		return sourceName;
	}

	public void setSourceName(String sourceName) {
		this.sourceName = sourceName;
	}

	public String getApplicationName() {
		return applicationName;
	}

	public void setApplicationName( String inConsumer ) {
		applicationName = inConsumer;
	}

	public String getApplicationIP() {
		return applicationIP;
	}

	public void setApplicationIP( String ipAddr ) {
		applicationIP = ipAddr;
	}

	public String getApplicationId() {
		return applicationId;
	}

	public void setApplicationId(String consumerId) {
		this.applicationId = consumerId;
	}

    public String getInvocationId() {
		// Generates an id on first access if none is set, so this getter never returns null,
		// unlike dump, which reads the field directly.
		if (invocationId == null) {
			setInvocationId();
		}
		return invocationId;
	}

    void setInvocationId() {
		// Package-private so other classes in this package can force a new random UUID.
		setInvocationId(generateIdString());
	}

	private void setInvocationId( String inId ) {
		invocationId = inId;
	}

    public String getSessionId() {
        return this.sessionId;
    }

    public void setSessionId( String id ) {
        this.sessionId = id;
    }

    // Methods for retrieving/setting payloads of incoming/outgoing calls
	public String getRequestPayload() {
		return requestPayload;
	}

    public String getRequestContentType() {
        return requestContentType;
    }

    public void setRequestContentType(String requestContentType) {
        this.requestContentType = requestContentType;
    }

    public String getResponseContentType() {
        return responseContentType;
    }

    public void setResponseContentType(String responseContentType) {
        this.responseContentType = responseContentType;
    }

    public void setRequestPayload( String payload ) {
		requestPayload = payload;
	}

	public String getResponsePayload() {
		return responsePayload;
	}

	public void setResponsePayload( String payload ) {
		responsePayload = payload;
	}

	public String getTargetEPR() {
		return targetEPR;
	}

	public void setTargetEPR( String target ) {
		targetEPR = target;
	}

    // Methods for retrieving/setting fault information
    public boolean isServiceFault() {
		return serviceFault;
	}

	public void setServiceFault( boolean inFlag ) {
		serviceFault = inFlag;
	}

	public boolean isProcessingFault() {
		return processingFault;
	}

	public void setProcessingFault( boolean inFlag ) {
		processingFault = inFlag;
	}

	public Exception getFaultReason() {
		return faultReason;
	}

	public void setFaultReason( Exception inExcept ) {
		// A null exception is stored without clearing any existing fault message or trace.
		faultReason = inExcept;
		if ( inExcept != null ) {
			// Only fills the message and trace when they are null or empty. To keep a custom
			// message, call setFaultMessage before this method; the exception's text will not
			// overwrite it.
			if ( ( faultMessage == null ) || ( faultMessage.length() == 0 ) ) {
				setFaultMessage( inExcept );
			}
			if ( ( faultTrace == null ) || ( faultTrace.length() == 0 ) ) {
				setFaultStackTrace( inExcept );
			}
		}
	}

	public String getFaultCode() {
		return faultCode;
	}

	public void setFaultCode( String inFaultCode ) {
		faultCode = inFaultCode;
	}

	public String getFaultMessage() {
		return faultMessage;
	}

	public void setFaultMessage( String inFaultMessage ) {
		faultMessage = inFaultMessage;
	}

	public void setFaultMessage( Exception inExcept ) {
		if ( inExcept == null ) {
			setFaultMessage( (String) null );
		}
		else {
			// getLocalizedMessage can itself return null, in which case dump prints "NONE" for the
			// message.
			setFaultMessage( inExcept.getLocalizedMessage() );
		}
	}

	public String getFaultStackTrace() {
		return faultTrace;
	}

	public void setFaultStackTrace( String inFaultTrace ) {
		faultTrace = inFaultTrace;
	}

	public void setFaultStackTrace( StackTraceElement[] inFaultTrace ) {
		// A null array produces an empty string rather than null, so dump then prints an empty
		// trace instead of "NONE".
		faultTrace = traceToString( inFaultTrace );
	}

	public void setFaultStackTrace( Exception inExcept ) {
		if ( inExcept == null ) {
			setFaultStackTrace( (StackTraceElement[]) null );
		}
		else {
			setFaultStackTrace( inExcept.getStackTrace() );
		}
	}

	public State getState() {
		return ( state );
	}
	
	// once published, the state is locked
	void setState( State inState ) {
		// Once the state is PUBLISHED, any later timing setter still updates its timestamp but
		// leaves the state unchanged.
		if ( State.PUBLISHED != state ) {
			state = inState;
		}
	}
	
	public void setStatePublished() {
		setState( State.PUBLISHED );
	}
	
	public boolean requestInProgress() {
		return ( getState() == State.REQUEST_RECV );
	}
	
	public boolean responseInProgress() {
		return ( getState() == State.RESPONSE_RECV );
	}
	
	public boolean awaitingTargetResponse() {
		return ( getState() == State.REQUEST_SENT );
	}
	
	public boolean invocationComplete() {
		return ( getState() == State.PUBLISHED );
	}
	
	public boolean notInUse() {
		return ( getState() == State.LIMBO );
	}

	// timing utilities; non-positive timings are stored as DEFAULT_MILLIS (unset)
	public long getRequestInMillis() {
		return ( reqIn );
	}
	public void setRequestInMillis( long inMillis ) {
		// Every timing setter passes its value through filterIncomingMillis. For example,
		// setRequestInMillis(0) stores -1 but still moves the state to REQUEST_RECV.
		reqIn = filterIncomingMillis( inMillis );
		setState( State.REQUEST_RECV );
	}
	public long getRequestOutMillis() {
		return ( reqOut );
	}
	public void setRequestOutMillis( long inMillis ) {
		reqOut = filterIncomingMillis( inMillis );
		setState( State.REQUEST_SENT );
	}
	/**
	 * Same filtering as setRequestOutMillis but leaves the state alone; reconcileRequestOut uses
	 * it so that correcting a timestamp does not move the event back to REQUEST_SENT.
	 */
	public void setRequestOutMillisKeepStatus( long inMillis ) {
		reqOut = filterIncomingMillis( inMillis );
	}

	public long getResponseInMillis() {
		return ( respIn );
	}
	public void setResponseInMillis( long inMillis ) {
		respIn = filterIncomingMillis( inMillis );
		setState( State.RESPONSE_RECV );
	}
	public long getResponseOutMillis() {
		return ( respOut );
	}
	public void setResponseOutMillis( long inMillis ) {
		respOut = filterIncomingMillis( inMillis );
		setState( State.RESPONSE_SENT );
	}
	
	public long getTotalElapsedMillis() {
		return ( calcElapsedMillis( getRequestInMillis(), getResponseOutMillis() ) );
	}
	public long getRequestElapsedMillis() {
		return ( calcElapsedMillis( getRequestInMillis(), getRequestOutMillis() ) );
	}
	public long getResponseElapsedMillis() {
		return ( calcElapsedMillis( getResponseInMillis(), getResponseOutMillis() ) );
	}
	public long getProviderRoundTripMillis() {
		return ( calcElapsedMillis( getRequestOutMillis(), getResponseInMillis() ) );
	}
	
	/**
	 * Gateway-side time only, excluding the provider round trip. With reqIn=1000, reqOut=1200,
	 * respIn=1700 and respOut=1750, this gives 200+50=250, the total is 750 and the provider round
	 * trip is 500.
	 */
	public long getLocalProcessingElapsedMillis() {
		long reqMillis = calcElapsedMillis( getRequestInMillis(), getRequestOutMillis() );
		long respMillis = calcElapsedMillis( getResponseInMillis(), getResponseOutMillis() );
		return ( reqMillis + respMillis );
	}
	
	private long filterIncomingMillis( long inMillis ) {
		return ( ( inMillis > 0 ) ? inMillis : DEFAULT_MILLIS );
	}
	
	/**
	 * Returns 0 when either end is unset or when stop is not after start. For example, (1000,
	 * 1250) gives 250, while (1000, 900) or (-1, 1250) gives 0, so no elapsed value is ever
	 * negative.
	 */
	private long calcElapsedMillis( long inStartMillis, long inStopMillis ) {
		long returnMillis = 0;
		if ( ( inStartMillis != DEFAULT_MILLIS ) && ( inStopMillis != DEFAULT_MILLIS ) ) {
			if ( inStartMillis < inStopMillis ) {
				returnMillis = inStopMillis - inStartMillis;
			}
		}
		return ( returnMillis );
	}

	public String dump() {
		StringBuilder buff = new StringBuilder();
		dump( buff );
		return buff.toString();
	}
	
	private static final String NL = System.getProperty( "line.separator" );

	public void dump( StringBuilder inBuff ) {
		// A null buffer produces no output and no exception.
		if ( inBuff != null ) {
			inBuff.append( "Statistics for " );
			// Reads apiId and invocationId directly rather than through getters, so an unset
			// invocation id prints as "null" instead of being generated.
			inBuff.append( apiId );
			if ( ( getOperationName() != null ) && ( ! getOperationName().isEmpty() ) ) {
				inBuff.append( "#" ).append( getOperationName() );
			}
			inBuff.append( NL );
			
			inBuff.append( "..consumer " );
			inBuff.append( getApplicationName() );
			inBuff.append( ", id: " );
			inBuff.append( invocationId );
			inBuff.append( NL );
			inBuff.append( ",source: " ).append( getSourceName() );
            inBuff.append( NL );
            inBuff.append( ",username: " ).append( getUsername() );
			inBuff.append( NL );
			inBuff.append( "..service fault? " );
			inBuff.append( String.valueOf( isServiceFault() ) );
			inBuff.append( ", processing fault? " );
			inBuff.append( String.valueOf( isProcessingFault() ) );
			inBuff.append( ", state " );
			inBuff.append( getState() );
			inBuff.append( NL );
			
			Exception fr = getFaultReason();
			if ( fr == null ) {
				inBuff.append( "..fault reason: NONE" );
			}
			else {
				inBuff.append( "..fault reason; type: " );
				inBuff.append( fr.getClass().getName() );
				inBuff.append( NL ).append( ".....msg: " );
				inBuff.append( fr.getLocalizedMessage() );
			}
			inBuff.append( NL );
			
			String fc = getFaultCode();
			if ( fc == null ) {
				inBuff.append( "..fault code: NONE" );
			}
			else {
				inBuff.append( "..fault code: " );
				inBuff.append( fc );
			}
			inBuff.append( NL );
			
			String fm = getFaultMessage();
			if ( fm == null ) {
				inBuff.append( "..fault message: NONE" );
			}
			else {
				inBuff.append( "..fault message: " );
				inBuff.append( fm );
			}
			inBuff.append( NL );
			
			String ft = getFaultStackTrace();
			if ( ft == null ) {
				inBuff.append( "..fault stack trace: NONE" );
			}
			else {
				inBuff.append( "..fault stack trace: " );
				inBuff.append( ft );
			}
			inBuff.append( NL );
			
			inBuff.append( "..request; in(" );
			// Prints the raw timestamps, so an unset one appears as -1, while the elapsed figures
			// below show 0 for it.
			inBuff.append( String.valueOf( reqIn ) );
			inBuff.append( "), out(" );
			inBuff.append( String.valueOf( reqOut ) );
			inBuff.append( ")" );
			inBuff.append( NL );
			
			inBuff.append( "..response; in(" );
			inBuff.append( String.valueOf( respIn ) );
			inBuff.append( "), out(" );
			inBuff.append( String.valueOf( respOut ) );
			inBuff.append( ")" );
			inBuff.append( NL );
			
			inBuff.append( "..request: " );
			inBuff.append( String.valueOf( getRequestElapsedMillis() ) );
			inBuff.append( ", response: " );
			inBuff.append( String.valueOf( getResponseElapsedMillis() ) );
			inBuff.append( NL );
			
			inBuff.append( "..local: " );
			inBuff.append( String.valueOf( getLocalProcessingElapsedMillis() ) );
			inBuff.append( ", total: " );
			inBuff.append( String.valueOf( getTotalElapsedMillis() ) );
			inBuff.append( NL );
		}
	}
	
	public static String traceToString(StackTraceElement[] inTrace) {
		StringBuilder buff = new StringBuilder();
		if (inTrace != null) {
			// Each frame is prefixed with " at " and no line breaks are added, so the whole trace
			// ends up on one line.
			for (StackTraceElement nextEl : inTrace) {
				buff.append(" at ");
				buff.append(nextEl);
			}
		}
		return buff.toString();
	}

    private String generateIdString() {
		return (UUID.randomUUID().toString());
	}

    public void setApiVersion(String version) {
        this.apiVersion = version;
    }

    public String getApiVersion() {
        return apiVersion;
    }

    public void setApiName(String name) {
        this.apiName = name;
    }

    public String getApiName() {
        return apiName;
    }

    public RuntimeScope getScope() {
		return scope;
	}

	public void setScope(RuntimeScope scope) {
		this.scope = scope;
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

    public Map<String, String> getQueryParameters() {
		return queryParameters;
	}

	public void setQueryParameters(Map<String, String> queryParameters) {
		this.queryParameters = queryParameters;
	}

    public String getCorrelationID() {
        return correlationID;
    }

    public void setCorrelationID(String correlationID) {
        this.correlationID = correlationID;
    }

    public Map<String, String> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(Map<String, String> customFields) {
        this.customFields = customFields;
    }

    public void setErrorOrigin(String errorOrigin) {
        this.errorOrigin = errorOrigin;
    }

    public String getErrorOrigin() {
        return errorOrigin;
    }

    public ExternalCallData getLastExternalCallData() {
        // Returns null for an empty list, which updateExternalCallDataPostSend treats as "nothing
        // to complete".
        if (getExternalCalls().isEmpty()) {
            return null;
        }
        final int numExternalCalls = getExternalCalls().size();
        return getExternalCalls().get(numExternalCalls - 1);
    }

    public ExternalCallData getFirstExternalCallData() {
        if (getExternalCalls().isEmpty()) {
            return null;
        }
        return getExternalCalls().get(0);
    }

    public void reconcileRequestOut() {
        if (!getExternalCalls().isEmpty()) {
            ExternalCallData firstExternalCall = getFirstExternalCallData();
            // Moves reqOut back only if it is later than a recorded first-call start. An unset
            // reqOut of -1 is never greater, so it stays unset. For example, reqOut=1300 with a
            // start of 1250 becomes 1250.
            if (firstExternalCall != null && getRequestOutMillis() > firstExternalCall.getCallStartTime() && firstExternalCall.getCallStartTime() != -1) {
                setRequestOutMillisKeepStatus(firstExternalCall.getCallStartTime());
            }
        }
    }

    public void addExternalCallData(ExternalCallData externalCallData) {
        // The skip flag is one-shot. It swallows only the next add from either overload and then
        // clears itself, so after setSkipExternalCallData(true) and two adds, only the second is
        // recorded.
        if (skipExternalCallData) {
            skipExternalCallData = false;
            return;
        }
        externalCalls.add(externalCallData);
    }

    public void addExternalCallData(String externalCallType) {
        if (skipExternalCallData) {
            skipExternalCallData = false;
            return;
        }
        ExternalCallData externalCallData = new ExternalCallData();
        externalCallData.setExternalCallType(externalCallType);
        // The start time comes from DateRange.now(); the end time is filled in later by
        // updateExternalCallDataPostSend.
        externalCallData.setCallStartTime(new DateRange().now());
        externalCalls.add(externalCallData);
    }

    public void updateExternalCallDataPostSend(RestMessageContext messageContext) {
        ExternalCallData externalCallData = getLastExternalCallData();
        if (externalCallData == null) {
            return;
        }

        // An end time other than -1 means the newest call was already completed, so repeated calls
        // never overwrite the first recorded end time, URL or response code.
        if (externalCallData.getCallEndTime() != -1L) {
            // the last external call has already been completed
            return;
        }
        ExternalCallDataHelper.setCallEndTime(externalCallData, new DateRange().now());

        // messageContext must be non-null whenever an open call exists; the URL is recorded only
        // if both the destination and its address are present.
        if (messageContext.getTo() != null && messageContext.getTo().getAddress() != null) {
            ExternalCallDataHelper.setExternalURL(externalCallData, messageContext.getTo().getAddress());
        }

        // Only an Integer response code is recorded; any other type, or null, leaves the call's
        // response code unset.
        if (messageContext.getResponseCode() instanceof Integer) {
            ExternalCallDataHelper.setResponseCode(externalCallData, String.valueOf(messageContext.getResponseCode()));
        }
    }

    public String getGatewayDomain() {
        // Returns the first entry of the "httpsUrls" load-balancer list, or null when no such list
        // is configured.
        Optional<String[]> httpsEndpoints = Optional.ofNullable(RuntimeHttpUtils.getLoadBalancer("httpsUrls"));
        if (httpsEndpoints.isPresent()) {
            return httpsEndpoints.get()[0];
        }
        return null;
    }

    /**
     * Helper method to get the scopeId from the ServiceInvokeEvent.
     * @return ScopeId
     */
    public String getRuntimeScopeId() {
        String scopeId = null;
        if(getScope() != null) {
            if(getScope().getMethod() != null) {
                // Builds the id as apiID_resourcePath_method with the method in lower case. For
                // example, "a1", "/pets" and "GET" give "a1_/pets_get". Without a method the id
                // ends after the resource path, and without a scope it is just the API id.
                scopeId = getScope().getApiID() + "_" + getScope().getResourcePath() + "_" + getScope().getMethod().toLowerCase();
            } else {
                scopeId = getScope().getApiID() + "_" + getScope().getResourcePath();
            }
        } else {
            scopeId = getApiId();
        }
        return scopeId;
    }

    /**
     * set the Active Logging Policy Details like SubLogging Policy action enabled, enable store request payload, enable store response payload
     * As part of logging policy processing
     */
    public void setLoggingPolicyDetails() {
        ICacheList<String, String> cache;
        String scopeId = getRuntimeScopeId();
        cache = CacheManager.getCacheList(CacheType.API_LOG_INVOCATION_POLICIES, APIGatewayCaches.ListPolicyActionCache.class);
        List<String> policyIds = cache.get(scopeId);
        // When no logging policies are cached for this scope, all three logging flags keep
        // whatever values they already had.
        if(CollectionUtils.eitherNullOrEmpty(policyIds)) {
            return;
        }
        setLoggingPolicyEnabled(true);
        IRuntimePolicyManager runtimePolicyManager = (IRuntimePolicyManager) ConfigProvider.getInstance().getBeanProvider()
                .getBean("runtimePolicyManager");
        // The flags are only ever switched on here, never cleared. If any one policy action
        // enables storing a payload, that flag stays true even when later actions leave it off.
        for (String policyActionId : policyIds){
            IPolicy runtimePolicyAction = runtimePolicyManager.getRuntimePolicyAction(policyActionId);
            if (runtimePolicyAction == null) {
                // A cached id with no runtime policy action is skipped instead of failing the
                // whole lookup.
                continue;
            }
            PolicyAction policyAction = (PolicyAction) runtimePolicyAction.getDefiniton();
            List<String> storeRequestParamValues = ConvertorHelper.getPolicyParameterValue("storeRequestPayload",	policyAction.getParameters());
            // Only the first parameter value counts, parsed with Boolean.valueOf. "true" in any
            // letter case enables the flag, and any other text leaves it as it is.
            if(CollectionUtils.neitherNullNorEmpty(storeRequestParamValues) && Boolean.valueOf(storeRequestParamValues.get(0))) {
                setStoreRequestPayload(true);
            }

            List<String> storeResponseParamValues = ConvertorHelper.getPolicyParameterValue("storeResponsePayload",	policyAction.getParameters());
            if(CollectionUtils.neitherNullNorEmpty(storeResponseParamValues) && Boolean.valueOf(storeResponseParamValues.get(0))) {
                setStoreResponsePayload(true);
            }
        }
    }

	public int getNtlmHandshakeCount() {
		return ntlmHandshakeCount;
	}

	public void setNtlmHandshakeCount(int ntlmHandshakeCount) {
		this.ntlmHandshakeCount = ntlmHandshakeCount;
	}
}
