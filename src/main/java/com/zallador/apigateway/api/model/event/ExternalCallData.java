/*
 * Records one outbound call: its kind, URL, response code, and start and end times. The times are
 * primitive longs, so an unset time reads as 0, not null. A duration taken as callEndTime minus
 * callStartTime turns 1500 and 1620 into 120, but gives a negative number while the end time is
 * still unset.
 */
package com.zallador.apigateway.api.model.event;

import java.io.Serializable;

/**
 * A call the gateway made to another system while processing a request.
 */
public class ExternalCallData implements Serializable {

	private String externalCallType;
	private String externalURL;
	/**
	 * A String, so the code is kept as text, such as "200".
	 */
	private String responseCode;
	private long callStartTime;
	private long callEndTime;

	public String getExternalCallType() {
		return externalCallType;
	}

	public void setExternalCallType(String externalCallType) {
		this.externalCallType = externalCallType;
	}

	public String getExternalURL() {
		return externalURL;
	}

	public void setExternalURL(String externalURL) {
		this.externalURL = externalURL;
	}

	public String getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(String responseCode) {
		this.responseCode = responseCode;
	}

	public long getCallStartTime() {
		return callStartTime;
	}

	public void setCallStartTime(long callStartTime) {
		this.callStartTime = callStartTime;
	}

	public long getCallEndTime() {
		return callEndTime;
	}

	public void setCallEndTime(long callEndTime) {
		this.callEndTime = callEndTime;
	}

	private static final long serialVersionUID = 1L;
}
