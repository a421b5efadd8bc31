/*
 * Stand-in for the host SSL library's key and certificate chain pair (a client identity).
 */
package iaik.security.ssl;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

public class KeyAndCert {

	private final X509Certificate[] certificateChain;
	private final PrivateKey privateKey;

	public KeyAndCert(X509Certificate[] certificateChain, PrivateKey privateKey) {
		this.certificateChain = certificateChain;
		this.privateKey = privateKey;
	}

	public X509Certificate[] getCertificateChain() {
		return certificateChain;
	}

	public PrivateKey getPrivateKey() {
		return privateKey;
	}
}
