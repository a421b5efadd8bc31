// Stands in for the host server's com.wm.app.b2b.server.ProtocolState: one incoming request and its response.
package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;
import com.wm.util.Values;

/**
 * One incoming request as the server's listener received it, with the response being built for it.
 */
public class ProtocolState implements ProtocolInfoIf {

	private final String protocol;

	private final String hostAddr;

	private final int port;

	private final String remoteAddr;

	private final String remoteHost;

	private final HTTPRequest request;

	private final HTTPResponse response;

	private final InvokeState invokeState;

	/**
	 * @param protocol "http" or "https"
	 * @param hostAddr the local address the request came in on
	 * @param port the local port
	 * @param remoteAddr the client's address
	 * @param remoteHost the client's host name (the address when unknown)
	 * @param request the request
	 * @param response the response to fill
	 * @param invokeState the state of the call (user, session); it gets this as its protocol info
	 */
	public ProtocolState(String protocol, String hostAddr, int port, String remoteAddr, String remoteHost,
			HTTPRequest request, HTTPResponse response, InvokeState invokeState) {
		this.protocol = protocol;
		this.hostAddr = hostAddr;
		this.port = port;
		this.remoteAddr = remoteAddr;
		this.remoteHost = remoteHost;
		this.request = request;
		this.response = response;
		this.invokeState = invokeState;
		if (invokeState != null) {
			invokeState.setProtocolInfoIf(this);
		}
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHostAddr() {
		return hostAddr;
	}

	public int getPort() {
		return port;
	}

	public String getRemoteAddr() {
		return remoteAddr;
	}

	public String getRemoteHost() {
		return remoteHost;
	}

	public HTTPRequest getRequest() {
		return request;
	}

	public HTTPResponse getResponse() {
		return response;
	}

	public InvokeState getInvokeState() {
		return invokeState;
	}

	public HttpHeader getReqHdr() {
		return request.getHeader();
	}

	/**
	 * Returns the path and query of the request, e.g. "/mediator/svc?a=1".
	 */
	public String getRequestUrl() {
		return getReqHdr().getRequestUrl();
	}

	/**
	 * Returns the request URL without its leading slashes.
	 */
	public String getHttpRequestUrl() {
		String url = getRequestUrl();
		int start = 0;
		while (url != null && start < url.length() && url.charAt(start) == '/') {
			start++;
		}
		return url == null ? null : url.substring(start);
	}

	public int getResponseCode() {
		return response.getHeader().getResponseCode();
	}

	/**
	 * "transport" gives Values: "protocol", "subprotocol" (the protocol in upper case) and, under the protocol's
	 * name ("http"), Values with "method" and "requestUrl".
	 */
	public Object getProtocolProperty(String name) {
		if (!"transport".equals(name)) {
			return null;
		}
		Values http = new Values();
		http.put("method", HttpHeader.getMethodName(getReqHdr().getRequestType()));
		http.put("requestUrl", getRequestUrl());
		Values transport = new Values();
		transport.put("protocol", protocol);
		transport.put("subprotocol", protocol == null ? null : protocol.toUpperCase());
		transport.put("http", http);
		return transport;
	}
}
