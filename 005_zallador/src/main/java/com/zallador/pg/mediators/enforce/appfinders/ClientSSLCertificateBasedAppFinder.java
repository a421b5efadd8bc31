/*
 * Identifies and authorizes the calling application from the client certificates presented on the
 * TLS connection. identify looks up each certificate's hash in the inherited reverse index of
 * known applications, gathers all hits and lets AppFinderUtil.matchApplication check them against
 * the service's httpsCertificate parameter. authorize later checks the identified application
 * against the same parameter. The finder-lookup method offers the shared instance only when the
 * service requires this identifier type, and services without that parameter are skipped by both
 * identify and authorize.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.pg.application.ISSLTransport;
import com.zallador.pg.consumers.utils.CertToStringAdapter;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.synapse.MessageContext;

public class ClientSSLCertificateBasedAppFinder extends X509CertifcateBasedAppFinder implements AppFinderFinder {

	private static final PGLoggingResources LOG_RES_IAM = new PGLoggingResources(
			ClientSSLCertificateBasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);
	private static final PGLogger iamLogger = LOG_RES_IAM.logger();

	private static final PGLoggingResources LOG_RES_APP = new PGLoggingResources(
			ClientSSLCertificateBasedAppFinder.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

	@SuppressWarnings("squid:S1068") // "appLogger" is never used
	private static final PGLogger appLogger = LOG_RES_APP.logger(); 
	/**
	 * Shared instance returned by getInstance and by the finder lookup, although the public
	 * constructor can still create others.
	 */
	private static final ClientSSLCertificateBasedAppFinder instance = new ClientSSLCertificateBasedAppFinder();

	public ClientSSLCertificateBasedAppFinder() {
		super(IdentifierType.httpsCertificate);
	}

	public static ClientSSLCertificateBasedAppFinder getInstance() {
		return instance;
	}

	@Override
	public void identify(EvaluationContext context) {
		if (iamLogger.isTraceEnabled()) {
			iamLogger.traceString("Executing AppFinder of type " + IdentifierType.httpsCertificate);
		}
		DefaultParameter parameter = context.getExpression().getParameter(IdentifierType.httpsCertificate,
				DefaultParameter.class);

		if (parameter == null)
			return; // AppFinder not needed.

		ISSLTransport sslTransport = BeanConfigUtil.getInstance().getBean("sslTransport");
		X509Certificate[] certificatesFromTransportLayer = null;
		try {
			certificatesFromTransportLayer = sslTransport.getTransportCertificates();
			// If there is no client certificate
			if (certificatesFromTransportLayer == null) {
				// A missing certificate chain is logged with the text null as the value.
				context.setUnauthorizedFailure(this.getClass());
				iamLogger.info("0102.0011", context.getService().getApiName(), IdentifierType.httpsCertificate, "null");
				return;
			}
			List<String> allApps = new ArrayList<>();
			CertToStringAdapter toStringAdapter = new CertToStringAdapter();

			// Every certificate in the chain is tried, not just the first, and an id reached
			// through two certificates appears twice in allApps.
			for (X509Certificate cert : certificatesFromTransportLayer) {
				List<String> apps = knownApplications.get(hashCertificate(cert));

				if (apps != null) {
					allApps.addAll(apps);
				}

			}
			// A failure here logs an empty value rather than a certificate.
			if (!AppFinderUtil.matchApplication(context, parameter, allApps)) {
				context.setUnauthorizedFailure(this.getClass());
				iamLogger.info("0102.0011", context.getService().getApiName(), IdentifierType.httpsCertificate, "");
			}
		} catch (Exception ex) {
			context.setUnauthorizedFailure(this.getClass());
		}
	}

	@Override
	public AuthStrategyResponse authenticate(EvaluationContext context) {
		return context.getAuthStrategyResponse();
	}

	public boolean authorize(EvaluationContext context) {
		DefaultParameter parameter = context.getExpression().getParameter(IdentifierType.httpsCertificate,
				DefaultParameter.class);
		if (parameter == null)
			return true;
		// The check uses the application chosen during identify, so identify has to have run on
		// this context first.
		if (!AppFinderUtil.authorizeApplication(context, parameter.getIdentifyType(),
				context.getIdentifiedApplication())) {
			context.setUnauthorizedFailure(this.getClass());
			return false;
		}
		return true;
	}

	/**
	 * Returns this finder only when the service's required identifiers include httpsCertificate;
	 * ctx is not read.
	 */
	public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers) {
		// no client certificate based AF without service requirement
		if (identifiers.contains(IdentifierType.httpsCertificate)) {
			return Collections.singletonList(instance);
		}
		return Collections.emptyList();
	}

}
