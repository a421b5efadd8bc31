// Stands in for the host server's com.wm.app.b2b.server.ContentInfo: content type and encoding of a request.
package com.wm.app.b2b.server;

/**
 * The content type and character encoding the server uses to read a request body.
 */
public class ContentInfo {

	private String contentType;

	private String contentEncoding;

	public String getContentType() {
		return contentType;
	}

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public String getContentEncoding() {
		return contentEncoding;
	}

	public void setContentEncoding(String contentEncoding) {
		this.contentEncoding = contentEncoding;
	}
}
