package com.zallador.pg.pgmen.policy.config;

import java.io.Serializable;

/**
 * Superclass that holds configuration information for a destination, including which request and response payloads it receives.
 */
public abstract class DestinationConfig implements Serializable {
	// definition of serialVersionUID
	private static final long serialVersionUID = 1L;

	protected PayloadType _includeRequest = null;
	protected PayloadType _includeResponse = null;
	protected DestinationConfigType _type = null;

	/**
	 * Constructor for objects of type DestinationConfig.
	 * 
	 * @param inType destination configuration type
	 */
	protected DestinationConfig(DestinationConfigType inType) {
		// The type is set only here and has no setter. PolicyInfo uses it as the map key for this
		// config.
		_type = inType;
	}

	/**
	 * Gets the configuration type
	 * 
	 * @return DestinationConfigType
	 */
	public DestinationConfigType getConfigType() {
		return _type;
	}

	/**
	 * Gets the request payload type
	 * 
	 * @return PayloadType
	 */
	public PayloadType getIncludeRequest() {
		// A null payload type is replaced by NONE and stored, so this getter never returns null.
		// compareTo relies on that when it calls name().
		if (this._includeRequest == null)
			this._includeRequest = PayloadType.NONE;
		return this._includeRequest;
	}

	/**
	 * Sets the request payload type
	 * 
	 * @param includeRequest request payload type
	 */
	public void setIncludeRequest(PayloadType includeRequest) {
		this._includeRequest = includeRequest;
	}

	/**
	 * Gets the response payload type
	 * 
	 * @return PayloadType
	 */
	public PayloadType getIncludeResponse() {
		// Same null-to-NONE default as the request side.
		if (this._includeResponse == null)
			this._includeResponse = PayloadType.NONE;
		return this._includeResponse;
	}

	/**
	 * Sets the response payload type
	 * 
	 * @param includeResponse response payload type
	 */
	public void setIncludeResponse(PayloadType includeResponse) {
		this._includeResponse = includeResponse;
	}

	protected PayloadType _includeRequestHeaders = null;
	protected PayloadType _includeResponseHeaders = null;

	/**
	 * The request payload setting; the same value as {@link #getIncludeRequest()}.
	 */
	public PayloadType getIncludeRequestPayload() {
		return getIncludeRequest();
	}

	public void setIncludeRequestPayload(PayloadType includeRequestPayload) {
		setIncludeRequest(includeRequestPayload);
	}

	/**
	 * The response payload setting; the same value as {@link #getIncludeResponse()}.
	 */
	public PayloadType getIncludeResponsePayload() {
		return getIncludeResponse();
	}

	public void setIncludeResponsePayload(PayloadType includeResponsePayload) {
		setIncludeResponse(includeResponsePayload);
	}

	/**
	 * Gets the IncludeRequestHeaders attribute of this destination config
	 *
	 * @return The IncludeRequestHeaders value
	 */
	public PayloadType getIncludeRequestHeaders() {
		if (_includeRequestHeaders == null) {
			_includeRequestHeaders = PayloadType.NONE;
		}
		return _includeRequestHeaders;
	}

	/**
	 * Sets the IncludeRequestHeaders attribute of this destination config
	 *
	 * @param includeRequestHeaders The new IncludeRequestHeaders value
	 */
	public void setIncludeRequestHeaders(PayloadType includeRequestHeaders) {
		_includeRequestHeaders = includeRequestHeaders;
	}

	/**
	 * Gets the includeResponseHeaders attribute of this destination config
	 *
	 * @return The includeResponseHeaders value
	 */
	public PayloadType getIncludeResponseHeaders() {
		if (_includeResponseHeaders == null) {
			_includeResponseHeaders = PayloadType.NONE;
		}
		return _includeResponseHeaders;
	}

	/**
	 * Sets the includeResponseHeaders attribute of this destination config
	 *
	 * @param includeResponseHeaders The new includeResponseHeaders value
	 */
	public void setIncludeResponseHeaders(PayloadType includeResponseHeaders) {
		_includeResponseHeaders = includeResponseHeaders;
	}
}
