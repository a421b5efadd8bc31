/*
 * Creates TLS sockets from an SSLContext built out of the keystore and truststore held by the
 * "keystore" bean, and forwards every SSLSocketFactory method to the resulting factory. All setup
 * happens in the constructor: it checks store handles, files and passwords, loads both stores, and
 * creates key managers. It also wraps each X509 trust manager and initializes the context.
 * Validation failures and any other error surface as PgMenException after logging, and certificate
 * details are logged at debug level or on failure.
 */
package com.zallador.pg.pgmen.events.smtp;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.util.ConfigUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.net.SocketFactory;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * An implementation of javax.net.ssl.SSLSocketFactory whose sockets come from
 *  a TLS SSLContext initialized with the keystore and truststore configured
 *  for PG, so that only the certificates found in that truststore are trusted.
 */
public class EmailSSLSocketFactory
    extends SSLSocketFactory {

    protected static final PGLoggingResources LOG_RES = new PGLoggingResources(EmailSSLSocketFactory.class, PGLoggingResources.LoggingFacility.MEN_EVENTS);
    protected final String BUNDLE_NAME = LOG_RES.bundleName();
    /**
     * Bundle name and class loader are passed to every PgMenException so its message key resolves
     * against this facility's resources.
     */
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	/**
	 * Set only by the constructor; all socket methods delegate to it.
	 */
	private SSLSocketFactory _factory = null;

	public EmailSSLSocketFactory() {
		String keystoreAlias = null;
		String truststoreAlias = null;
		KeyStore keystore = null;
		KeyStore truststore = null;
		TrustManager[] trustMgrs = null;
		TrustManagerFactory trustManagerFactory = null;
		List<X509Certificate> trustCerts = new ArrayList<X509Certificate>();

		try {
			// Logs each installed security provider at debug level as a diagnostic; it does not
			// affect the setup.
			Provider[] providers = Security.getProviders();
			Provider provider;
			int sz = providers == null ? 0 : providers.length;
			for (int idx = 0; idx < sz; idx++) {
				provider = providers[idx];			
				LOG_RES.logger().debug("0205.0385", idx, provider.getName(), provider.getInfo());
			}
			
			String trustAlg = TrustManagerFactory.getDefaultAlgorithm();
			String keyAlg = KeyManagerFactory.getDefaultAlgorithm();
			trustManagerFactory = TrustManagerFactory.getInstance(trustAlg);
			KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyAlg);
		    keystore = KeyStore.getInstance(KeyStore.getDefaultType());
		    truststore = KeyStore.getInstance(KeyStore.getDefaultType());

		    // Checks run in a fixed order: keystore handle, truststore handle, keystore file,
		    // truststore file, truststore password, keystore password. The first failure is logged
		    // and thrown with its own message key.
		    IKeystoreManager keystoreMgr = (IKeystoreManager) ConfigUtil.getInstance().getBean("keystore");

		    // Check the keystore and truststore handles:
		    keystoreAlias = keystoreMgr.getKeyStoreHandle();
		    if (keystoreAlias == null || keystoreAlias.length() == 0) {
		    	LOG_RES.logger().error("0205.0376");
		    	throw new PgMenException(BUNDLE_NAME, "0205.0376", new Object[0], CLASS_LOADER);
		    }
		    truststoreAlias = keystoreMgr.getTrustStoreHandle();
		    if (truststoreAlias == null || truststoreAlias.length() == 0) {
		    	LOG_RES.logger().error("0205.0377");
		    	throw new PgMenException(BUNDLE_NAME, "0205.0377", new Object[0], CLASS_LOADER);
		    }
			File keystoreFile = keystoreMgr.getKeyStoreFile();
			File truststoreFile = keystoreMgr.getTrustStoreFile();
			// The text "null" stands in for the path in the message when no file is configured.
			String filePath = keystoreFile == null ? "null" : keystoreFile.getAbsolutePath();
			if (keystoreFile == null || !keystoreFile.exists() || !keystoreFile.canRead()) {
				LOG_RES.logger().error("0205.0378", filePath);
				throw new PgMenException(BUNDLE_NAME, "0205.0378", new Object[] {filePath}, CLASS_LOADER);
			}
			filePath = truststoreFile == null ? "null" : truststoreFile.getAbsolutePath();
			if (truststoreFile == null || !truststoreFile.exists() || !truststoreFile.canRead()) {
				LOG_RES.logger().error("0205.0379", filePath);
				throw new PgMenException(BUNDLE_NAME, "0205.0379", new Object[] {filePath}, CLASS_LOADER);
			}
			
			String truststorePassword = keystoreMgr.getTrustStorePwd();
			if (truststorePassword == null || truststorePassword.length() == 0) {
				LOG_RES.logger().error("0205.0381", truststoreAlias);
				throw new PgMenException(BUNDLE_NAME, "0205.0381", new Object[] {truststoreAlias}, CLASS_LOADER);
			}
			
			String keystorePassword = keystoreMgr.getKeyStorePwd();
			if (keystorePassword == null || keystorePassword.length() == 0) {
				LOG_RES.logger().error("0205.0380", keystoreAlias);
				throw new PgMenException(BUNDLE_NAME, "0205.0380", new Object[] {keystoreAlias}, CLASS_LOADER);
			}

			
			// Try-with-resources closes both streams even when a load fails, for example on a
			// wrong password.
			try (InputStream keystoreStream = new FileInputStream(keystoreFile);
					InputStream truststoreStream = new FileInputStream(truststoreFile)) {
				keystore.load(keystoreStream, keystorePassword.toCharArray());
			    truststore.load(truststoreStream, truststorePassword.toCharArray());
			}
	    		    
		    trustManagerFactory.init(truststore);
		    // The keystore password is also used as the key password, so private keys in the
		    // keystore must share the store's password.
		    keyManagerFactory.init(keystore, keystorePassword.toCharArray());
		    KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
		    SSLContext sslcontext = SSLContext.getInstance("TLS");
		    
		    // Wrap each X509 trust manager, collecting its accepted issuers for logging:
		    TrustManager tm;
		    // Issuers are collected before wrapping so that they can be logged. Only X509 trust
		    // managers are replaced in the array, and any other kind stays as it is.
		    trustMgrs = trustManagerFactory.getTrustManagers();
		    sz = trustMgrs == null ? 0 : trustMgrs.length;
		    if (sz > 0) {
		    	tm = null;
		    	for (int idx = 0; idx < sz; idx++) {
		    		tm = trustMgrs[idx];
		    		if (tm instanceof X509TrustManager) {
		    			X509TrustManager xtm = (X509TrustManager) tm;
		    			X509Certificate[] trustedCerts = xtm.getAcceptedIssuers();
		    			for (X509Certificate xCert : trustedCerts) {
		    				trustCerts.add(xCert);
		    			}
		    			trustMgrs[idx] = new TrustManagerDecorator((X509TrustManager) tm);
		    		}
		    	}
		    }
		    
		    // A null SecureRandom lets the context use its default source of randomness.
		    sslcontext.init(keyManagers, trustMgrs, null);
		    
		    _factory = sslcontext.getSocketFactory();

		    if (LOG_RES.logger().isDebugEnabled()) {
		    	logCertDetails(trustCerts, truststore);
		    	LOG_RES.logger().debug("0205.0383", keystoreAlias, truststoreAlias);
		    }
		}
		catch (PgMenException pme1) {
			throw pme1;
		}
		catch (Throwable t) {
    		LOG_RES.logger().error("0205.0382", new Object[] {keystoreAlias, truststoreAlias, t.getMessage()}, t);
    		logCertDetails(trustCerts, truststore);
		    throw new PgMenException(BUNDLE_NAME, "0205.0382", new Object[] {keystoreAlias, truststoreAlias,  t.getMessage()}, t, CLASS_LOADER);
		}
		
		// Checked only when assertions are enabled; reaching here without an exception means the
		// factory was set.
		assert(_factory != null);
	}

	/**
	 * Logs each collected trusted issuer, then every truststore alias with its entry kinds and
	 * certificate chain.
	 */
	private static void logCertDetails(List<X509Certificate> trustCerts, KeyStore truststore) {
		/* Diagnostic output only; any failure here is ignored so that it
		 * does not affect the caller.
		 */
		try {
	    	for (X509Certificate xCert : trustCerts) {
	    		LOG_RES.logger().info("0205.0384", xCert.getSubjectDN(), xCert.getIssuerDN(), xCert.getSerialNumber());
	    	}
	    	
	    	Enumeration aliases = truststore.aliases();
	    	String alias = null;
	    	while (aliases.hasMoreElements()) {
	    		alias = (String) aliases.nextElement();
	    		LOG_RES.logger().info("0205.0386", alias, truststore.isCertificateEntry(alias), truststore.isKeyEntry(alias));
	    		Certificate[] certChain = truststore.getCertificateChain(alias);
	    		int sz = certChain == null ? 0 : certChain.length;
	    		if (sz > 0) {
	    			// The leading padding grows by one space per chain element, so element 0 is
	    			// prefixed by one space and element 2 by three, showing chain depth in the
	    			// log.
	    			StringBuilder space = new StringBuilder(" ");
	    			int idx = 0;
	    			for (Certificate cert : certChain) {
	    				LOG_RES.logger().info("0205.0387", alias, idx++, space.toString() + cert);
	    				space.append(" ");
	    			}
	    		}
	    	}
		}
		catch (Throwable t) {}
	}
	
	/**
	 * Each call builds a new instance, which reloads both stores and throws PgMenException on a
	 * configuration problem.
	 */
	public static SocketFactory getDefault() {
		return new EmailSSLSocketFactory();
	}

	/*
	 * SSLSocketFactory methods, delegating to the factory created from the SSLContext.
	 */

	@Override
	public Socket createSocket() throws IOException {
		// Returns an unconnected socket from the underlying factory.
		return _factory.createSocket();
	}
	
	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		Socket sslSocket = _factory.createSocket(s, host, port, autoClose);
		return sslSocket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		String[] ciphers = _factory.getDefaultCipherSuites();
		return ciphers;
	}

	@Override
	public String[] getSupportedCipherSuites() {
		String[] ciphers = _factory.getSupportedCipherSuites();
		return ciphers;
	}

	@Override
	public Socket createSocket(String host, int port)
		throws IOException, UnknownHostException {
		Socket sslSocket = _factory.createSocket(host, port);
		return sslSocket;
	}

	@Override
	public Socket createSocket(InetAddress inetAddr, int port) throws IOException {
		Socket sslSocket = _factory.createSocket(inetAddr, port);
		return sslSocket;
	}

	@Override
	public Socket createSocket(String host, int port, 
	    InetAddress localAddr, int localPort)
		throws IOException, UnknownHostException {
		Socket sslSocket = _factory.createSocket(host, port, localAddr, localPort);
		return sslSocket;
	}

	@Override
	public Socket createSocket(InetAddress inetAddr, int port,
	    InetAddress localAddr, int localPort) throws IOException {
		Socket sslSocket = _factory.createSocket(inetAddr, port, localAddr, localPort);
		return sslSocket;
	}

}
