package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.enforce.EvaluationContext;

import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.synapse.MessageContext;

/**
 * App finder that identifies applications by the WS-Security username token of the request.
 */
public final class WssUserNameTokenBasedAppFinder extends UsernameBasedAppFinder
        implements AppFinderFinder {

    private static final GatewayLoggingResources LOG_RES_IAM = new GatewayLoggingResources(
            WssUserNameTokenBasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);
    private static final PGLogger iamLogger = LOG_RES_IAM.logger();

    /**
     * Eager singleton; the finder lookup below hands out this same instance.
     */
    private static final WssUserNameTokenBasedAppFinder instance = new WssUserNameTokenBasedAppFinder();

    private WssUserNameTokenBasedAppFinder() {
        super(IdentifierType.wssecUsernameToken);
    }

    /**
     * Gets the single instance of WssUserNameTokenBasedAppFinder.
     *
     * @return single instance of WssUserNameTokenBasedAppFinder
     */
    public static WssUserNameTokenBasedAppFinder getInstance() {
        return instance;
    }

    /**
     * Identifies the application by the WS-Security user name of the request.
     */
    public boolean identify(EvaluationContext context) {
        if (iamLogger.isDebugEnabled()) {
            iamLogger.debugString("Executing AppFinder of type "
                    + IdentifierType.wssecUsernameToken);
        }
        // Unlike the X.509 and Kerberos finders, no status code is passed to TokenParamAppFinder.
        final TokenParamAppFinder<String> finder = new TokenParamAppFinder(this.getClass());
        // Stays null when the request has no WS-Security user and is still passed on, so
        // TokenParamAppFinder decides the no-credential outcome.
        String expected = null;
        final Principal user = WSSUtil.getRequestWSSUser((MessageContext) context.getMessageContext());
        if (user != null) {
            expected = user.getName();
        }
        // Effectively final copy for the tracer lambda.
        String finalUser = expected;
        GatewayTracer.instance.get().input("WS Security user name from request",
                () -> finalUser);
        finder.identify(expected, IdentifierType.wssecUsernameToken, context, knownApplications);
        return context.isSuccessful();
    }

    /**
     * Authorize.
     *
     * @param context the context
     * @return true, if successful
     */
    public boolean authorize(EvaluationContext context) {

        final TokenParamAppFinder<String> finder = new TokenParamAppFinder(this.getClass());
        return finder.authorize(context, IdentifierType.wssecUsernameToken);
    }

    /*
     * Returns this app finder if the allowed identifier types include the WS-Security username
     * token, otherwise an empty list.
     */
    @Override
    public List<AppFinder> identify(MessageContext messageContext,
            Collection<IdentifierType> allowedAppIdentifierTypes) {
        // Contributes this finder only when WS-Security username tokens are among the allowed
        // types.
        if (allowedAppIdentifierTypes.contains(IdentifierType.wssecUsernameToken)) {
            return Collections.singletonList(instance);
        }
        return Collections.emptyList();
    }

}
