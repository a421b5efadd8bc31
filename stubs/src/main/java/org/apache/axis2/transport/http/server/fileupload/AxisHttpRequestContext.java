/*
 * Stand-in for the host Axis2 build's upload context over an Axis2 HTTP request (stock
 * axis2-transport-http 1.6.2 has none): gives commons-fileupload the request's content type,
 * encoding and body.
 */
package org.apache.axis2.transport.http.server.fileupload;

import java.io.InputStream;

import org.apache.axis2.transport.http.server.AxisHttpRequestProxy;
import org.apache.commons.fileupload.RequestContext;

public class AxisHttpRequestContext implements RequestContext {

	private final AxisHttpRequestProxy request;

	public AxisHttpRequestContext(AxisHttpRequestProxy request) {
		this.request = request;
	}

	/**
	 * @return the charset parameter of the content type, or null
	 */
	public String getCharacterEncoding() {
		String contentType = request.getContentType();
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				String p = part.trim();
				if (p.regionMatches(true, 0, "charset=", 0, 8)) {
					return p.substring(8).replace("\"", "").trim();
				}
			}
		}
		return null;
	}

	public String getContentType() {
		return request.getContentType();
	}

	/**
	 * @return -1: the length is not known in advance
	 */
	public int getContentLength() {
		return -1;
	}

	public InputStream getInputStream() {
		return request.getInputStream();
	}
}
