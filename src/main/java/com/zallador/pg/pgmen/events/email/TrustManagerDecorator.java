/*
 * Wraps an X509TrustManager to capture the certificate chains it is asked to validate. Each check
 * method stores a clone of the incoming chain, logs it when trace is enabled and then delegates to
 * the wrapped manager. On a CertificateException it logs the chain regardless of trace level and
 * rethrows. The getters return copies of the last recorded client or server chain, or null before
 * any check, and getAcceptedIssuers passes straight through.
 */
package com.zallador.pg.pgmen.events.email;

import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

/**
 * The purpose of the decorator is to extract the certificate chain.
 *
 */


public class TrustManagerDecorator implements X509TrustManager {
	
	
	protected X509TrustManager _trustMgr = null;
	protected X509Certificate[] _serverCertChain = null;
	protected X509Certificate[] _clientCertChain = null;
	protected static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(TrustManagerDecorator.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);
	protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
	
	protected String getBundleName() {
		return LOG_RES.bundleName();
	}
	
	/**
	 * Creates a new instance of the decorator.
	 * @param tm WrappedTrustManager
	 */
	
	public TrustManagerDecorator(X509TrustManager tm) {
		_trustMgr = tm;
	}
	
	/**
	 * Invoke the wrapped class's implementation.
	 * @param chain X509Certificate
	 * @param authType String
	 * @throws CertificateException
	 */
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		// The chain is recorded before delegation, so it is kept even when validation fails.
		_clientCertChain = chain.clone();
		
		try {
			if(LOG_RES.logger().isTraceEnabled()) {
				logCertChains("0205.0388", chain);
			}
			_trustMgr.checkClientTrusted(chain, authType);
		}catch(CertificateException ce) {
			// A failure logs the chain whether or not trace is on, then rethrows the original
			// exception.
			logCertChains("0205.0388", chain);
			throw ce;
		}
	}

	/**
	 * invoke the wrapped class's implementation.
	 * @param chain X509Certificate
	 * @param authType String
	 * @throws CertificateException
	 */
	
	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		_serverCertChain = chain.clone();
		try {
			if(LOG_RES.logger().isTraceEnabled()) {
				logCertChains("0205.0389", chain);
			}
			_trustMgr.checkServerTrusted(chain, authType);
		} catch(CertificateException ce) {
			logCertChains("0205.0389", chain);
			throw ce;
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return _trustMgr.getAcceptedIssuers();
	}
	
	public X509Certificate[] getServerCertChain() {
		// A copy is returned so callers cannot alter the stored chain.
		return _serverCertChain == null ? null : _serverCertChain.clone();
	}
	
	public X509Certificate[] getClientCertChain() {
		return _clientCertChain == null ? null : _clientCertChain.clone();
	}
	
	private void logCertChains(String resourceId, X509Certificate[] certChain) {
		int sz = certChain == null ? 0 : certChain.length;
		if(sz > 0) {
			StringBuilder space = new StringBuilder(" ");
			int jdx = 0;
			for(Certificate cert : certChain) {
				// Each certificate is logged with its index and an indent that grows by one space
				// per entry: index 0 gets one space, index 1 gets two.
				LOG_RES.logger().info(resourceId, jdx++, space.toString()+cert);
				space.append(" ");
			}
		}
	}

}
