// Stands in for the host server's com.wm.app.b2b.server.HTTPState: an HTTP(S) request with its connection.
package com.wm.app.b2b.server;

import java.net.Socket;
import java.security.cert.X509Certificate;

/**
 * An HTTP or HTTPS request with the connection facts: socket, client certificates, content info.
 */
public class HTTPState extends ProtocolState {

	private final ContentInfo contentInfo = new ContentInfo();

	private Socket socket;

	private X509Certificate[] certificateChain;

	/**
	 * See {@link ProtocolState#ProtocolState}; the content type is read from the request's Content-Type field.
	 */
	public HTTPState(String protocol, String hostAddr, int port, String remoteAddr, String remoteHost,
			HTTPRequest request, HTTPResponse response, InvokeState invokeState) {
		super(protocol, hostAddr, port, remoteAddr, remoteHost, request, response, invokeState);
		contentInfo.setContentType(request.getHeader().getFieldValue("Content-Type"));
	}

	public ContentInfo getContentInfo() {
		return contentInfo;
	}

	public boolean isSSL() {
		return "https".equalsIgnoreCase(getProtocol());
	}

	public String getClientHost() {
		return getRemoteHost();
	}

	public String getLocalHost() {
		return getHostAddr();
	}

	public Socket getSocket() {
		return socket;
	}

	public void setSocket(Socket socket) {
		this.socket = socket;
	}

	/**
	 * Returns the client's certificates (HTTPS with client authentication), or null.
	 */
	public X509Certificate[] getCertificateChain() {
		return certificateChain;
	}

	public void setCertificateChain(X509Certificate[] certificateChain) {
		this.certificateChain = certificateChain;
	}
}
