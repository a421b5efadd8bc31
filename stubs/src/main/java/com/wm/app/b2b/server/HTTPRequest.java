// Stands in for the host server's com.wm.app.b2b.server.HTTPRequest: an incoming HTTP request.
package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;
import com.wm.net.HttpInputStream;

import java.io.InputStream;

/**
 * An incoming HTTP request: its header and body.
 */
public class HTTPRequest {

	private final HttpHeader header;

	private final HttpInputStream body;

	public HTTPRequest(HttpHeader header, InputStream body) {
		this.header = header;
		this.body = body instanceof HttpInputStream ? (HttpInputStream) body : new HttpInputStream(body);
	}

	public HttpHeader getHeader() {
		return header;
	}

	public HttpInputStream getInputStream() {
		return body;
	}
}
