// Stands in for the host server's com.wm.net.NetURLConnection: the server's HTTP URL connection.
package com.wm.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * An HTTP connection that the server can close; it works through the JDK's connection to the same URL.
 */
public class NetURLConnection extends HttpURLConnection {

	private final HttpURLConnection delegate;

	public NetURLConnection(URL url) {
		super(url);
		try {
			delegate = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void connect() throws IOException {
		delegate.setDoOutput(getDoOutput());
		delegate.connect();
		connected = true;
	}

	public void disconnect() {
		delegate.disconnect();
	}

	/** Closes the connection. */
	public void close() {
		disconnect();
	}

	public boolean usingProxy() {
		return delegate.usingProxy();
	}

	public void setRequestMethod(String method) throws ProtocolException {
		delegate.setRequestMethod(method);
		super.setRequestMethod(method);
	}

	public void setRequestProperty(String key, String value) {
		delegate.setRequestProperty(key, value);
	}

	public void addRequestProperty(String key, String value) {
		delegate.addRequestProperty(key, value);
	}

	public String getRequestProperty(String key) {
		return delegate.getRequestProperty(key);
	}

	public void setConnectTimeout(int timeout) {
		delegate.setConnectTimeout(timeout);
	}

	public void setReadTimeout(int timeout) {
		delegate.setReadTimeout(timeout);
	}

	public OutputStream getOutputStream() throws IOException {
		// Unlike the JDK's HttpURLConnection, which throws ProtocolException when doOutput is
		// false, this stub turns output on for the delegate itself, so callers need not call
		// setDoOutput first.
		delegate.setDoOutput(true);
		return delegate.getOutputStream();
	}

	public InputStream getInputStream() throws IOException {
		return delegate.getInputStream();
	}

	public InputStream getErrorStream() {
		return delegate.getErrorStream();
	}

	public int getResponseCode() throws IOException {
		return delegate.getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		return delegate.getResponseMessage();
	}

	public String getHeaderField(String name) {
		return delegate.getHeaderField(name);
	}

	public String getHeaderField(int n) {
		return delegate.getHeaderField(n);
	}

	public String getHeaderFieldKey(int n) {
		return delegate.getHeaderFieldKey(n);
	}

	public Map<String, List<String>> getHeaderFields() {
		return delegate.getHeaderFields();
	}
}
