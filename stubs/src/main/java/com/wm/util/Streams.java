// Stands in for the host server's com.wm.util.Streams: stream helpers.
package com.wm.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Stream helpers.
 */
public class Streams {

	/**
	 * Reads the stream to its end and closes it.
	 */
	public static byte[] readFully(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] chunk = new byte[8192];
			int n;
			while ((n = in.read(chunk)) != -1) {
				out.write(chunk, 0, n);
			}
		} finally {
			in.close();
		}
		return out.toByteArray();
	}
}
