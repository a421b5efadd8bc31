package com.zallador.pg.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * GZip util
 */
public final class GZipUtil {

	/** The GZIP_HEADER. */
	public static final String GZIP_HEADER = "gzip";

	/**
	 * Static helpers only; not meant to be instantiated.
	 */
	private GZipUtil() {
	}

	/**
	 * Gzip.
	 * 
	 * @param body
	 *            the body
	 * @return the byte[] object.
	 * @throws IOException
	 *             GZip errors
	 */
	public static byte[] gzip(byte[] body) throws IOException {

		try (ByteArrayOutputStream baos = new ByteArrayOutputStream(); GZIPOutputStream gos = new GZIPOutputStream(baos)) {
			gos.write(body);
			// Closing finishes the stream and writes the gzip trailer; reading the buffer before
			// this would give truncated output. The second close from try-with-resources is
			// harmless.
			gos.close();
			byte[] data = baos.toByteArray();
			baos.close();
			return data;
		}
	}

	/**
	 * Gunzip.
	 * 
	 * @param data
	 *            the data
	 * @return the byte[] object
	 * @throws IOException
	 *             GZip errors
	 */
	public static byte[] gunzip(byte[] data) throws IOException {
		// Null input throws NullPointerException here. The output buffer starts at twice the
		// compressed size and grows as needed.
		try (ByteArrayInputStream bais = new ByteArrayInputStream(data);
				ByteArrayOutputStream baos = new ByteArrayOutputStream(data.length * 2);
				GZIPInputStream gis = new GZIPInputStream(bais)) {
			byte[] bytes = new byte[1024];
			int len;
			// Reads chunks of up to 1024 bytes until end of stream.
			while ((len = gis.read(bytes)) != -1) {
				baos.write(bytes, 0, len);
			}
			gis.close();
			byte[] body = baos.toByteArray();
			return body;
		}
	}

}
