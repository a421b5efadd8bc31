// Stands in for the host server's request body stream (the type of HTTPRequest.getInputStream()).
package com.wm.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The body of a request; it can hand out a copy of the unread body and still be read itself.
 */
public class HttpInputStream extends FilterInputStream {

	public HttpInputStream(InputStream body) {
		super(body == null ? new ByteArrayInputStream(new byte[0]) : body);
	}

	/**
	 * Returns a copy of the unread body; this stream still returns the same bytes afterwards.
	 *
	 * @param limit the most bytes to copy, or a negative number for all
	 */
	public synchronized InputStream getClonedStream(long limit) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, n);
		}
		byte[] body = buffer.toByteArray();
		in = new ByteArrayInputStream(body);
		int length = limit < 0 || limit > body.length ? body.length : (int) limit;
		return new ByteArrayInputStream(body, 0, length);
	}
}
