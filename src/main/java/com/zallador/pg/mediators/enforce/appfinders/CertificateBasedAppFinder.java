/*
 * Identifies an application by hashing the request's WS-Security X.509 certificate and matching
 * the hash against known applications. It also serves as its own finder lookup, offering its
 * shared instance whenever the wssecX509Token type is allowed.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.FailureReason;

import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.synapse.MessageContext;

/**
 * App finder that identifies applications by the WS-Security X.509 certificate of the request.
 */
public final class CertificateBasedAppFinder extends X509CertifcateBasedAppFinder
        implements AppFinderFinder {

    private static final GatewayLoggingResources LOG_RES_IAM = new GatewayLoggingResources(
            CertificateBasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);
    private static final PGLogger iamLogger = LOG_RES_IAM.logger();

    /**
     * Single shared instance, returned both by getInstance and by the finder lookup.
     */
    private static final CertificateBasedAppFinder instance = new CertificateBasedAppFinder();

    private CertificateBasedAppFinder() {
        super(IdentifierType.wssecX509Token);
    }

    /**
     * Gets the single instance of CertificateBasedAppFinder.
     *
     * @return single instance of CertificateBasedAppFinder
     */
    public static CertificateBasedAppFinder getInstance() {
        return instance;
    }

    /**
     * Identifies the application by the hash of the request's WS-Security X.509 certificate.
     */
    public boolean identify(EvaluationContext context) {
        if (iamLogger.isDebugEnabled()) {
            iamLogger.debugString("Executing AppFinder of type " + IdentifierType.wssecX509Token);
        }
        // The tracer first records the certificate as absent, then overwrites this with true only
        // once a certificate is read.
        GatewayTracer.instance.get().input("Is WS Security X.509 Certificate present",
                () -> false);
        final DefaultParamAppFinder<String> finder = new DefaultParamAppFinder(this.getClass());
        try {
            // Stays null when no certificate is present. That null key is still passed to the
            // matching step, which decides the outcome with status 401.
            String keyStr = null;
            final X509Certificate incomingCert = WSSUtil
                    .getRequestCert((MessageContext) context.getMessageContext());

            if (incomingCert != null) {
                GatewayTracer.instance.get()
                        .input("Is WS Security X.509 Certificate present", () -> true);
                keyStr = hashCertificate(incomingCert);
            }
            finder.identify(keyStr, IdentifierType.wssecX509Token, context, knownApplications,
                    401);
        } catch (final Exception e) {
            context.fail(new FailureReason(401, this.getClass(),
                    "0102.0001"));
        }
        // Returns the context's success flag, which reflects a failure recorded either by the
        // matcher or by the catch block.
        return context.isSuccessful();
    }

    /**
     * Authorize.
     *
     * @param context the context
     * @return true, if successful
     */
    public boolean authorize(EvaluationContext context) {
        // Delegates with the same identifier type and 401 status used by identify.
        final DefaultParamAppFinder<String> finder = new DefaultParamAppFinder(this.getClass());
        return finder.authorize(context, IdentifierType.wssecX509Token,
                401);
    }

    /*
     * Returns this app finder if the allowed identifier types include the WS-Security X.509 token,
     * otherwise an empty list.
     */
    @Override
    public List<AppFinder> identify(MessageContext messageContext,
            Collection<IdentifierType> allowedAppIdentifierTypes) {
        // Returns an immutable singleton list holding the shared instance, or an empty list.
        if (allowedAppIdentifierTypes.contains(IdentifierType.wssecX509Token)) {
            return Collections.singletonList(instance);
        }
        return Collections.emptyList();
    }
}
