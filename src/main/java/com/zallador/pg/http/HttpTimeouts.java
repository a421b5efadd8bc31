package com.zallador.pg.http;

/**
 * Connection and read timeouts of an outbound HTTP call, set in seconds and read in milliseconds. Zero means
 * that no timeout of its own is set for the call.
 */
public class HttpTimeouts {

	private int connectionTimeout;

	private int readTimeout;

	public void setConnectionTimeout(int connectionTimeout) {
		this.connectionTimeout = connectionTimeout;
	}

	public void setReadTimeout(int readTimeout) {
		this.readTimeout = readTimeout;
	}

	public long getConnectionTimeoutMsec() {
		return connectionTimeout * 1000L;
	}

	public long getReadTimeoutMsec() {
		return readTimeout * 1000L;
	}
}
