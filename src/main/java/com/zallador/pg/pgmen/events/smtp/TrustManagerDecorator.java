package com.zallador.pg.pgmen.events.smtp;

import com.zallador.pg.logging.PGLoggingResources;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/** TrustManagerDecorator - class that wraps another TrustManager to capture the client and server cert chains
 * it is presented with. All trust decisions are delegated to the wrapped trust manager.
 */
public class TrustManagerDecorator implements X509TrustManager {

	/** The wrapped trust manager and the last cert chains presented to it. */
	protected X509TrustManager _trustMgr = null;
	/**
	 * These hold only the most recent chain seen and are overwritten on every check.
	 */
	protected X509Certificate[] _serverCertChain = null;
	protected X509Certificate[] _clientCertChain = null;

	/** Logging facility for this class. */
	protected static final PGLoggingResources LOG_RES =
				new PGLoggingResources( TrustManagerDecorator.class, PGLoggingResources.LoggingFacility.MEN_EVENTS );
	
	// Resource bundle name and class loader of the logging resources
	protected final String BUNDLE_NAME = LOG_RES.bundleName();
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	public TrustManagerDecorator( X509TrustManager tm ) {
		_trustMgr = tm;
	}

	/** See {@link X509TrustManager}. Remember certs for the JSSE client auth. */
	@Override
	public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException {

		// The chain is recorded before delegating, so the getter still returns a chain that was
		// rejected.
		_clientCertChain = chain;
		try {

			if ( LOG_RES.logger().isTraceEnabled() ) {
				logCertChains( "0205.0388", chain );
			}
			_trustMgr.checkClientTrusted( chain, authType );
		} catch ( CertificateException ce ) {
			// On failure the chain is logged at info level whatever the trace setting. The same
			// exception is then rethrown, so the wrapped manager's decision stands.
			logCertChains( "0205.0388", chain );
			throw ce;
		}
	}

	/** See {@link X509TrustManager}. Remember certs presented by the server. */
	@Override
	public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException {

		_serverCertChain = chain;
		try {

			if ( LOG_RES.logger().isTraceEnabled() ) {
				logCertChains( "0205.0389", chain );
			}
			_trustMgr.checkServerTrusted( chain, authType );
		} catch ( CertificateException ce ) {
			logCertChains( "0205.0389", chain );
			throw ce;
		}
	}

	/** See {@link X509TrustManager}. */
	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return _trustMgr.getAcceptedIssuers();
	}

	/** Return the server certs passed into us. */
	public X509Certificate[] getServerCertChain() {
		return _serverCertChain;
	}

	/** Return the client certs passed into us. */
	public X509Certificate[] getClientCertChain() {
		return _clientCertChain;
	}

	/** Provide maintainer info on the cert chains the trust mgr is presented with.
	 * @param resourceId Log message id.
	 * @param certChain A cert chain. */
	private void logCertChains( String resourceId, X509Certificate[] certChain ) {

		// A null or empty chain logs nothing.
		int sz = certChain == null ? 0 : certChain.length;
		if ( sz > 0 ) {

			// The indent grows by one space per certificate, so the log shows each one's position
			// in the chain, with index 0 being the first element.
			StringBuilder space = new StringBuilder( " " );
			int jdx = 0;
			for ( Certificate cert : certChain ) {

				LOG_RES.logger().info( resourceId, new Object[] { jdx++, space.toString() + cert } );
				space.append( " " );
			}
		}
	}
}
