/*
 * Maps a caller's X.509 client certificate to registered applications and checks that the match is
 * allowed for the current API expression. The certificate from the TLS transport is tried first.
 * Only when that yields no application is a certificate read from a request header. Candidate
 * applications come from a shared index keyed by certificate hash, and the result is written into
 * the EvaluationContext. After the lookup, whatever its outcome, the header certificate is copied
 * into a message property and the configured custom certificate header is dropped from the request
 * headers.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.application.ISSLTransport;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;
import com.zallador.pg.utils.BaseIAMUtility;
import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class ClientSSLCertificateBasedAppFinder extends X509CertifcateBasedAppFinder implements AppFinderFinder {
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
        ClientSSLCertificateBasedAppFinder.class,
        ILoggerProvider.LoggingFacility.IAM);
    private static final ILogger iamLogger = LOG_RES.logger();
    /**
     * Eagerly created shared instance; getInstance and the finder lookup at the bottom both hand
     * out this one object.
     */
    private static final ClientSSLCertificateBasedAppFinder instance = new ClientSSLCertificateBasedAppFinder();

    public ClientSSLCertificateBasedAppFinder() {
        super(IdentifierType.httpsCertificate);
    }

    public static ClientSSLCertificateBasedAppFinder getInstance() {
        return instance;
    }

    @Override
    public boolean identify(EvaluationContext context) {
        iamLogger.traceString("Executing AppFinder of type " + IdentifierType.httpsCertificate);
        // A missing httpsCertificate parameter means the expression does not ask for certificate
        // identification.
        DefaultParameter parameter = context.getExpression().getParameter(IdentifierType.httpsCertificate,
            DefaultParameter.class);
        // Returning true here skips the try/finally, so neither the property copy nor the header
        // removal below happens for such requests.
        if (parameter == null) {
            return true;
        }

        // Records the auth scheme before any lookup, so it is set in the context even if
        // identification later fails.
        BaseIAMUtility.addIdentityAuthSchemeInCtx(context.getMessageContext(), IdentifierType.httpsCertificate);
        // The bean may be absent; then the transport branch is skipped and only the header
        // certificate can identify the caller.
        ISSLTransport sslTransport = (ISSLTransport) ConfigProvider.getInstance().getBeanProvider()
        .getBean("sslTransport");
        X509Certificate[] certificatesFromTransportLayer = null;
        List<String> allApps = new ArrayList();

        try {
            //Extracts from actual SSL Transport & identify certificate
            if (sslTransport != null) {
                certificatesFromTransportLayer = getX509CertificatesFromTransport(context,
                sslTransport);
                // From a presented chain such as client, intermediate and root, only the client
                // (leaf) certificate is hashed and looked up.
                X509Certificate certificate = RuntimeHttpUtils
                .getLeafCertificateFromChain(certificatesFromTransportLayer);
                GatewayTracer.instance.get().input("Is client certificate present in transport", () -> {
                    return certificate != null;
                });
                if (certificate != null) {
                    // The index stores hashes, so the certificate must be hashed the same way it
                    // was hashed when applications were indexed.
                    List<String> apps = knownApplications.get(hashCertificate(certificate));
                    if (apps != null) {
                        allApps.addAll(apps);
                    }
                }
            }

            //Extract client certificate from the custom header and try identifying application, only when the cert from client is not identified
            if (allApps.isEmpty()) {
                String msgKey = "0101.8889";
                iamLogger.traceString(
                "Application could not be identified by certificates from SSL, trying to extract certificate from custom header and identify");
                iamLogger.info(msgKey,
                new Object[] { "Application could not be identified by certificates from SSL, trying to extract certificate from custom header and identify" });
                // This fallback also runs when the transport had no certificate, no bean was
                // found, or the certificate matched no application.
                X509Certificate certificate = BaseIAMUtility
                .getCertificateFromHeader((MessageContext) context.getMessageContext());
                GatewayTracer.instance.get().input("Is client certificate present in request header", () -> {
                    return certificate != null;
                });

                if (certificate != null) {
                    List<String> apps = knownApplications.get(hashCertificate(certificate));
                    if (apps != null) {
                        allApps.addAll(apps);
                        iamLogger.info(msgKey, new Object[] { "No of applications identified: " + apps.size() });
                        iamLogger.info(msgKey, new Object[] { "Identified application is " + apps.get(0) });
                    }
                }
            }

            // matchApplication decides whether any collected candidate satisfies the parameter, so
            // an empty list fails here unless that method allows it.
            if (!AppFinderUtil.matchApplication(context, parameter, allApps)) {
                context.setUnauthorizedFailure(this.getClass());
                iamLogger.info("0102.0011",
                new Object[] { context.getService().getApiName(), IdentifierType.httpsCertificate, "" });
            }

        } catch (Exception e) {
            // Any exception from either lookup, hashing or matching becomes an unauthorized
            // failure instead of propagating.
            context.setUnauthorizedFailure(this.getClass());
        } finally {
            // Runs after success, match failure or exception alike, as long as a message context
            // exists.
            if (context.getMessageContext() != null) {
                // Stores the certificate parsed from the header, not the transport one, so the
                // header is read and parsed a second time here.
                context.getMessageContext().setProperty("INCOMING_CLIENT_CERTIFICATE",
                BaseIAMUtility.getCertificateFromHeader((MessageContext) context.getMessageContext()));
                String customCertificateHeader = (String) BaseUtils.getConfigurationPropertyValue("extended",
                "customCertificateHeader");
                // The header name comes from the extended configuration; when it is blank, nothing
                // is removed.
                if (StringUtils.isNotBlank(customCertificateHeader)) {
                    // Removal works on the map returned for the message, so it only has effect if
                    // that map is the message's live header map.
                    Map<String, String> requestHeaders = RuntimeHttpUtils.getRequestHeaders((MessageContext) context.getMessageContext());
                    RuntimeHttpUtils.removeHeader(requestHeaders, customCertificateHeader);
                }
            }

        }
        // Reflects the whole context state, so a failure recorded earlier in the evaluation also
        // yields false.
        return context.isSuccessful();
    }

    /**
     * Transport errors are logged at debug level and swallowed; the caller then receives null, as
     * if no certificate had been presented.
     */
    private X509Certificate[] getX509CertificatesFromTransport(EvaluationContext context, ISSLTransport sslTransport) {
        X509Certificate[] certificatesFromTransportLayer = null;
        try {
            certificatesFromTransportLayer = sslTransport.getTransportCertificates(context.getMessageContext());
        } catch (Exception e) {
            iamLogger.debugStackTrace(() -> {
                return "Error while retrieving ssl certificate from transport : ";
            }, e);
        }
        return certificatesFromTransportLayer;
    }

    @Override
    public boolean authorize(EvaluationContext context) {
        DefaultParameter parameter = context.getExpression().getParameter(IdentifierType.httpsCertificate,
            DefaultParameter.class);
        if (parameter == null) {
            return true;
        }

        // Checks the application chosen during identify against the parameter's identify type; a
        // refusal is recorded as unauthorized.
        if (!AppFinderUtil.authorizeApplication(context, parameter.getIdentifyType(), context.getIdentifiedApplication())) {
            context.setUnauthorizedFailure(this.getClass());
            return false;
        }
        return true;
    }

    @Override
    public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers) {
        // Used when the gateway collects finders for a request: this finder is offered only if the
        // API's identifier types include httpsCertificate.
        if (identifiers.contains(IdentifierType.httpsCertificate)) {
            return Collections.singletonList(instance);
        }

        return Collections.emptyList();
    }
}
