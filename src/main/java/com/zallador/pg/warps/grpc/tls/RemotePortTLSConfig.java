package com.zallador.pg.warps.grpc.tls;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;

/**
 * TLS material for the gRPC listener and the channels to remote nodes, held as PEM text: this
 * node's certificate chain and private key (PKCS#8), and the certificates it trusts. With
 * useInsecureTrustManager set, a channel trusts any server certificate.
 */
public class RemotePortTLSConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final String ENCODING = "UTF-8";

	private final String certificate;

	private final String privateKey;

	private final String trustCertificates;

	private final boolean useInsecureTrustManager;

	public RemotePortTLSConfig(String certificate, String privateKey, String trustCertificates,
			boolean useInsecureTrustManager) {
		this.certificate = certificate;
		this.privateKey = privateKey;
		this.trustCertificates = trustCertificates;
		this.useInsecureTrustManager = useInsecureTrustManager;
	}

	/**
	 * The PEM certificate chain of this node, or null when none is set.
	 */
	public InputStream getCertificateStream() throws UnsupportedEncodingException {
		return toStream(this.certificate);
	}

	/**
	 * The PEM private key of this node, or null when none is set.
	 */
	public InputStream getPrivateKeyStream() throws UnsupportedEncodingException {
		return toStream(this.privateKey);
	}

	/**
	 * The PEM certificates trusted for the peers, or null when none are set (the default trust
	 * store is used then).
	 */
	public InputStream getTrustCertificatesStream() throws UnsupportedEncodingException {
		return toStream(this.trustCertificates);
	}

	public boolean isUseInsecureTrustManager() {
		return this.useInsecureTrustManager;
	}

	private static InputStream toStream(String pem) throws UnsupportedEncodingException {
		return pem == null ? null : new ByteArrayInputStream(pem.getBytes(ENCODING));
	}
}
