/*
 * Turns an application's HTTPS certificate identifiers into SHA-256 hex keys for a reverse index.
 * index accepts each stored value as base64, PEM or other text the adapter can convert, and
 * normalizes it to PEM. It then parses the PEM and hashes the parsed certificate with
 * hashCertificate. The static knownApplications container is keyed by the httpsCertificate index
 * type.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.utils.CertToStringAdapter;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.axiom.om.util.Base64;
import org.apache.commons.codec.digest.DigestUtils;
import org.apache.commons.lang.StringUtils;

public abstract class X509CertifcateBasedAppFinder extends BaseAppFinder implements Mapper<Application> {

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(X509CertifcateBasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);
	private static final ILogger iamLogger = LOG_RES.logger();
	/**
	 * Static, so every instance of every subclass shares this one container.
	 */
	protected static final KnownApplicationsContainer<String> knownApplications = new KnownApplicationsContainer<String>(
			ReverseIndexType.httpsCertificate);

	public X509CertifcateBasedAppFinder(IdentifierType type) {
		super(type);
	}

	@Override
	public Collection<String> index(Application app) {
		// A null application or one without an httpsCertificate identifier contributes no index
		// keys.
		if (app == null)
			return Collections.emptyList();

		ApplicationIdentifier identifier = app.getIdentifier(IdentifierType.httpsCertificate);
		if (identifier == null)
			return Collections.emptyList();

		CertToStringAdapter certToStringAdapter = new CertToStringAdapter();

		List<String> certs = new ArrayList<String>();
		for (String cert : identifier.getAllValues()) {

			if (StringUtils.isEmpty(cert))
				continue;

			String decodedCertificate = "";
			try {
				// Text that is not valid base64 is taken as already decoded; valid base64 is
				// decoded with the gateway charset, so base64-wrapped PEM becomes plain PEM text.
				if (!Base64.isValidBase64Encoding(cert)) {
					decodedCertificate = cert;
				} else {
					decodedCertificate = new String(java.util.Base64.getDecoder().decode(cert),
							RuntimeHttpUtils.getAPIGatewayCharsetEncoding());
				}
				String pemFormat = "";
				// When the text is not PEM, conversion starts from the original stored value, not
				// from the decoded text.
				if (!certToStringAdapter.isCertInPemFormat(decodedCertificate)) {
					pemFormat = certToStringAdapter.convertCertToPemFormat(cert);
				} else {
					pemFormat = decodedCertificate;
				}
				certs.add(hashCertificate(certToStringAdapter.unmarshal(pemFormat)));
			} catch (Exception ex) {
				iamLogger.debugString(() -> "Invalid certificate " + cert + " " + ex.getMessage());
			}
		}
		return certs;
	}

	public static String hashCertificate(X509Certificate certificate) throws Exception {

		// A null certificate returns null instead of throwing.
		if (certificate == null) {
			iamLogger.info("0101.8889", new Object[] { "Inside hashCertificate: Certificate is null" });
			return null;
		}
		CertToStringAdapter certToStringAdapter = new CertToStringAdapter();
		// The key is always 64 hex characters, so the same certificate maps to the same key
		// however its value was stored.
		String hashValue = DigestUtils.sha256Hex(certToStringAdapter.marshal(certificate));
		iamLogger.info("0101.8889", new Object[] { "Hash value of the certificate is: " + hashValue });
		return hashValue;
	}

}
