/*
 * Lets callers set any field of an ExternalCallData without checking for null first. Each static
 * method writes the value when data is present and does nothing when data is null, returning
 * nothing and throwing nothing, so a dropped write leaves no trace.
 */
package com.zallador.apigateway.api.model.event;

/**
 * Sets the fields of external call data that may be absent.
 */
public final class ExternalCallDataHelper {

	/**
	 * Private, so the class is used only through its static methods.
	 */
	private ExternalCallDataHelper() {
	}

	public static void setExternalCallType(ExternalCallData data, String externalCallType) {
		if (data != null) {
			data.setExternalCallType(externalCallType);
		}
	}

	public static void setExternalURL(ExternalCallData data, String externalURL) {
		if (data != null) {
			data.setExternalURL(externalURL);
		}
	}

	public static void setResponseCode(ExternalCallData data, String responseCode) {
		if (data != null) {
			data.setResponseCode(responseCode);
		}
	}

	public static void setCallStartTime(ExternalCallData data, long callStartTime) {
		if (data != null) {
			data.setCallStartTime(callStartTime);
		}
	}

	public static void setCallEndTime(ExternalCallData data, long callEndTime) {
		if (data != null) {
			data.setCallEndTime(callEndTime);
		}
	}
}
