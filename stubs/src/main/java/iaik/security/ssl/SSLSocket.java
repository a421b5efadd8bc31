/*
 * Stand-in for the host SSL library's socket, seen here as a view on a JSSE SSL socket's session.
 */
package iaik.security.ssl;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLPeerUnverifiedException;

public class SSLSocket {

	private final javax.net.ssl.SSLSocket socket;

	public SSLSocket(javax.net.ssl.SSLSocket socket) {
		this.socket = socket;
	}

	/**
	 * @return the peer's X.509 chain, or null when the peer sent none
	 */
	public X509Certificate[] getPeerCertificateChain() {
		try {
			Certificate[] chain = socket.getSession().getPeerCertificates();
			X509Certificate[] result = new X509Certificate[chain.length];
			for (int i = 0; i < chain.length; i++) {
				result[i] = (X509Certificate) chain[i];
			}
			return result;
		} catch (SSLPeerUnverifiedException e) {
			return null;
		}
	}
}
