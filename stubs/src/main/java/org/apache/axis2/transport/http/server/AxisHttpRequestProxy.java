/*
 * Stand-in for the host's Axis2 HTTP request view (the host's Axis2 build has it; stock
 * axis2-transport-http 1.6.2 does not): the method, URI, content type and body of the request
 * being processed, put on the Axis2 message context under MC_HTTP_AXISREQUEST.
 */
package org.apache.axis2.transport.http.server;

import java.io.InputStream;

public class AxisHttpRequestProxy {

	/** Message context property that holds the request. */
	public static final String MC_HTTP_AXISREQUEST = "transport.http.axisHttpRequest";

	private final String method;
	private final String requestURI;
	private final String contentType;
	private final InputStream inputStream;

	public AxisHttpRequestProxy(String method, String requestURI, String contentType, InputStream inputStream) {
		this.method = method;
		this.requestURI = requestURI;
		this.contentType = contentType;
		this.inputStream = inputStream;
	}

	public String getMethod() {
		return method;
	}

	public String getRequestURI() {
		return requestURI;
	}

	public String getContentType() {
		return contentType;
	}

	public InputStream getInputStream() {
		return inputStream;
	}
}
