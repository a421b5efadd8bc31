/*
 * Round-trips a body through GZipUtil.gzip and gunzip and expects the same bytes back.
 */
package com.zallador.pg.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNotEquals;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.Test;

/** The gateway gzips and gunzips response bodies by Accept-Encoding/Content-Encoding. */
public class GZipUtilTest {

	@Test
	public void gzipThenGunzipGivesTheBodyBack() throws Exception {
		// 5000 bytes, mostly repeated x after a 7-byte JSON prefix, compress well, so the zipped
		// length must differ from 5000.
		byte[] body = new byte[5000];
		Arrays.fill(body, (byte) 'x');
		System.arraycopy("{\"a\":1}".getBytes(StandardCharsets.UTF_8), 0, body, 0, 7);
		byte[] zipped = GZipUtil.gzip(body);
		assertNotEquals(body.length, zipped.length);
		assertArrayEquals(body, GZipUtil.gunzip(zipped));
	}
}
