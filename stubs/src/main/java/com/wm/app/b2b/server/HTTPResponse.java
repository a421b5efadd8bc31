// Stands in for the host server's com.wm.app.b2b.server.HTTPResponse: the response being built for a request.
package com.wm.app.b2b.server;

import com.wm.net.HttpHeader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Collects the status, fields and body of a response; the host's listener sends them.
 */
public class HTTPResponse {

	private final HttpHeader header = new HttpHeader();

	private final ByteArrayOutputStream body = new ByteArrayOutputStream();

	public HttpHeader getHeader() {
		return header;
	}

	public void write(byte[] bytes) throws IOException {
		body.write(bytes);
	}

	/**
	 * Returns the body written so far.
	 */
	public byte[] getBody() {
		return body.toByteArray();
	}
}
