/*
 * Identifies and authenticates applications by a Kerberos user. Identification takes the user name
 * from the request's Kerberos principal, falls back to the "is.currentUser" message property, and
 * matches it against known applications. Authentication acts only in the pre-authenticate phase. A
 * principal on the request succeeds at once; otherwise a "Negotiate" authorization header is
 * decoded into a ticket. The ticket is checked by the authentication manager bean using service
 * principal settings from the expression's KerberosParameter. Failures mark the context
 * unauthorized through buildFailureResponse.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.KerberosParameter;
import com.zallador.pg.security.IAuthenticationManager;
import com.zallador.pg.utils.BaseIAMUtility;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.nio.charset.Charset;
import java.security.Principal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.axiom.om.util.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;

/**
 * App finder that identifies and authenticates applications by a Kerberos token.
 */
public final class KerberosTokenAppFinder extends UsernameBasedAppFinder
        implements AppFinderFinder {

    private static final GatewayLoggingResources LOG_RES_IAM = new GatewayLoggingResources(
            WssUserNameTokenBasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);
    private static final PGLogger iamLogger = LOG_RES_IAM.logger();

    /**
     * Shared instance handed out by getInstance and by the finder lookup.
     */
    private static final KerberosTokenAppFinder instance = new KerberosTokenAppFinder();

    private KerberosTokenAppFinder() {
        super(IdentifierType.kerberosToken);

    }

    /**
     * Gets the single instance of KerberosTokenAppFinder.
     *
     * @return single instance of KerberosTokenAppFinder
     */
    public static KerberosTokenAppFinder getInstance() {
        return instance;
    }

    /**
     * Identifies the application by the Kerberos user of the request, falling back to the current
     * user stored in the message context.
     */
    public boolean identify(EvaluationContext context) {
        if (iamLogger.isDebugEnabled()) {
            iamLogger.debugString("Executing AppFinder of type " + IdentifierType.kerberosToken);
        }
        final DefaultParamAppFinder<String> finder = new DefaultParamAppFinder(this.getClass());
        // Starts empty rather than null, so the isEmpty check below covers both a missing
        // principal and a non-Axis2 context.
        String userName = "";
        MessageContext messageContext = (MessageContext) context.getMessageContext();
        // The Kerberos principal is looked up only for Axis2 message contexts.
        if (messageContext instanceof Axis2MessageContext) {
            Principal principal = WSSUtil.getRequestKerberosUser(messageContext);
            if (principal != null) {
                userName = principal.getName();

            }
        }
        // Falls back to the is.currentUser property, which is cast to String.
        if (StringUtils.isEmpty(userName)) {
            Object user = context.getMessageContext().getProperty("is.currentUser");
            if (user != null) {
                userName = (String) user;
            }
        }
        // Copied into an effectively final variable because the tracer lambda cannot capture the
        // reassigned userName.
        String userNameFinal = userName;
        GatewayTracer.instance.get().input("User name from kerberos token", () -> userNameFinal);
        // An empty name is still passed on, and matching with status 401 decides success.
        finder.identify(userName, IdentifierType.kerberosToken, context, knownApplications,
                401);
        return context.isSuccessful();
    }

    /**
     * Authenticates in the pre-authenticate phase only, either by the Kerberos user of the request
     * or by the "Negotiate" authorization header; other phases always succeed.
     */
    @Override
    public boolean authenticate(EvaluationContext context, Phase phase) {
        // The later phases always pass, so the outcome rests entirely on the pre-authenticate
        // phase.
        if (phase == Phase.AUTHENTICATE || phase == Phase.POST_AUTHENTICATE) {
            return true;
        }
        else {
            // Records the Kerberos scheme on the message before any check, so it is set whether
            // authentication succeeds or fails.
            BaseIAMUtility.addIdentityAuthSchemeInCtx(context.getMessageContext(),
                    IdentifierType.kerberosToken);

            String userName = "";
            MessageContext messageContext = (MessageContext) context.getMessageContext();
            if (messageContext instanceof Axis2MessageContext) {
                Principal principal = WSSUtil.getRequestKerberosUser(messageContext);
                // A principal already on the request counts as authenticated without consulting
                // the header or the authentication manager.
                if (principal != null) {
                    userName = principal.getName();
                    context.setAuthStrategyResponse(new AuthStrategyResponse.ResponseBuilder()
                            .withIsAuthenticated(true).withUserName(userName).build());
                    return context.isSuccessful();
                }
            }
            // Read before the header is examined, but dereferenced only when a Negotiate header is
            // present.
            KerberosParameter parameter =
                    context.getExpression().getParameter(type, KerberosParameter.class);

            final IAuthenticationManager authenticationManager = (IAuthenticationManager) ConfigProvider
                    .getInstance().getBeanProvider().getBean("authenticationManager");
            String password = "";
            byte[] kerbTicket = null;

            final String authHeader =
                    RuntimeHttpUtils.getAuthorizationHeader((MessageContext) context.getMessageContext());
            if (authHeader != null) {
                String authLCase = authHeader.toLowerCase();
                // The match is case-insensitive and may occur anywhere in the header, so
                // "Negotiate abc" and "negotiate abc" both qualify.
                if (authLCase.indexOf("negotiate") >= 0) {
                    userName = "negotiate";
                    try {
                        // Decodes everything after the first space, so "Negotiate YWJj" decodes
                        // "YWJj". With no space, indexOf gives -1 and the whole header is decoded.
                        kerbTicket = Base64.decode(authHeader.substring(authHeader.indexOf(' ') + 1));
                    } catch (Exception e) {
                        iamLogger.errorStackTrace(e.getMessage(), e);
                        context.setAuthStrategyResponse(
                                buildFailureResponse(null, null, authHeader, context));
                        return false;
                    }
                    // Unlike the other failure paths, decoding failures return false directly
                    // instead of the context's success flag.
                    if (kerbTicket == null) {
                        context.setAuthStrategyResponse(
                                buildFailureResponse(null, null, authHeader, context));
                        return false;
                    }
                    // The ticket bytes also become a UTF-8 string password. The manager receives
                    // both, together with the service principal name form, name and password.
                    password = new String(kerbTicket, Charset.forName("UTF-8"));
                    if (authenticationManager
                            .isUserAuthenticated(
                                    (MessageContext) context.getMessageContext(), userName, password,
                                    kerbTicket, parameter.getServicePrincipalNameForm(),
                                    parameter.getServicePrincipalName(),
                                    parameter.getServicePrincipalPassword())) {
                        // The user name comes from the is.currentUser property rather than the
                        // "negotiate" placeholder. The incoming token string is built with the
                        // platform default charset.
                        context.setAuthStrategyResponse(new AuthStrategyResponse.ResponseBuilder()
                                .withIsAuthenticated(true).withUserName(
                                        (String) context.getMessageContext().getProperty(
                                                "is.currentUser"))
                                .withPassword(password).withIncomingToken(new String(kerbTicket))
                                .withAuthHeader(authHeader).build());
                        return true;
                    }
                    else {
                        context.setAuthStrategyResponse(
                                buildFailureResponse(userName, password, authHeader, context));
                        return context.isSuccessful();
                    }
                }
            }
            // Reached when there is no authorization header or it lacks "negotiate". Here userName
            // and password are both still empty.
            context.setAuthStrategyResponse(
                    buildFailureResponse(userName, password, authHeader, context));
            return context.isSuccessful();
        }
    }

    /**
     * Authorize.
     *
     * @param context the context
     * @return true, if successful
     */
    public boolean authorize(EvaluationContext context) {
        final DefaultParamAppFinder<String> finder = new DefaultParamAppFinder(this.getClass());
        return finder.authorize(context, IdentifierType.kerberosToken);
    }

    /**
     * Marks the context as unauthorized and builds an unauthenticated response.
     */
    private AuthStrategyResponse buildFailureResponse(String userName, String password,
            String authString, EvaluationContext context) {
        // Marks the context unauthorized for this finder's class before the response is built.
        // Callers then return either false or the context's success flag.
        context.setUnauthorizedFailure(this.getClass());
        return new AuthStrategyResponse.ResponseBuilder().withIsAuthenticated(false)
                .withUserName(userName).withPassword(password).withAuthHeader(authString).build();

    }

    /*
     * Returns this app finder if the allowed identifier types include the Kerberos token,
     * otherwise an empty list.
     */
    @Override
    public List<AppFinder> identify(MessageContext messageContext,
            Collection<IdentifierType> allowedAppIdentifierTypes) {
        // Returns an immutable singleton list holding the shared instance when kerberosToken is
        // allowed, otherwise an empty list.
        if (allowedAppIdentifierTypes.contains(IdentifierType.kerberosToken)) {
            return Collections.singletonList(instance);
        }
        return Collections.emptyList();

    }
}
