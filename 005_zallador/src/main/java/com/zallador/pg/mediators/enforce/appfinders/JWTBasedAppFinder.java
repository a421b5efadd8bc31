/*
 * Identifies, authenticates and authorizes callers by a JWT bearer token, leaving application
 * identification from claims to the base class. authenticate parses the bearer token, asks
 * AuthStrategyFactory for a strategy of type JWT_HSA or JWT_RSA and runs it; every path writes
 * SKIP_EVENT_PUBLISH to the message context, and only an empty token sets it true. authorize needs
 * an authentication response already on the context, then checks the identified application
 * against the jwtClaims policy parameter. Every rejection is recorded on the context as an
 * unauthorized failure against this class.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;
import com.zallador.pg.security.strategy.AuthStrategyFactory;
import com.zallador.pg.utils.BaseIAMUtility;
import com.zallador.pg.utils.BaseMessageContextUtils;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.IAMUtility;
import com.webmethods.core.util.StringUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.synapse.MessageContext;

public class JWTBasedAppFinder extends ClaimsBasedAppFinder {
    /**
     * Filled in the static block; the predicate given to createStrategy accepts only these two
     * types.
     */
    private static final Set<AuthStrategy.Type> supportedTypes = new HashSet<>();
    private static final PGLoggingResources LOG_RES_IAM = new PGLoggingResources(JWTBasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);

    private static final PGLogger iamLogger = LOG_RES_IAM.logger();
    private static final JWTBasedAppFinder instance = new JWTBasedAppFinder();


    static {
        supportedTypes.add(AuthStrategy.Type.JWT_HSA);
        supportedTypes.add(AuthStrategy.Type.JWT_RSA);
    }

    public static JWTBasedAppFinder getInstance() {
        return instance;
    }

    private JWTBasedAppFinder() {
        super(IdentifierType.jwtClaims);
    }

    @Override
    public void identify(EvaluationContext context) {
        final DefaultParameter parameter = (DefaultParameter) context.getExpression().getParameter(IdentifierType.jwtClaims, DefaultParameter.class);
        // Without a jwtClaims parameter nothing is identified and the auth scheme is not recorded
        // either.
        if (parameter == null) {
            return;
        }
        // The scheme is written to the message context before the base class identifies the
        // application.
        BaseIAMUtility.addIdentityAuthSchemeInCtx(context.getMessageContext(), IdentifierType.jwtClaims);
        identify(context, parameter);
    }

    @Override
    public AuthStrategyResponse authenticate(EvaluationContext context) {
        // Recorded on every call, including ones that fail at once.
        BaseIAMUtility.addIdentityAuthSchemeInCtx(context.getMessageContext(), IdentifierType.jwtClaims);
        boolean skipEventPublish = false;
        AuthStrategyResponse response = null;
        final String token = context.getIdentityContext().getBearerToken();

        // An empty token is the only case that sets SKIP_EVENT_PUBLISH to true, so no event is
        // published for a request without a bearer token.
        if (StringUtils.isEmpty(token)) {
            iamLogger.traceString("Bearer token is empty");
            context.setUnauthorizedFailure(getClass());
            /*we wont publish event if no bearer token found*/
            skipEventPublish = true;
            BaseMessageContextUtils.setProperty(context.getMessageContext(), "SKIP_EVENT_PUBLISH", skipEventPublish);
            return buildFailureResponse(token);
        }
        JWT incomingToken = IAMUtility.getJWT(context.getIdentityContext().getBearerToken());
        // A null result means the token could not be read as a JWT; the publish flag stays false.
        if (incomingToken == null) {
            iamLogger.traceString("Bearer token is not a valid JWT");
            BaseMessageContextUtils.setProperty(context.getMessageContext(), "SKIP_EVENT_PUBLISH", skipEventPublish);
            failRequest(context, context.getIdentityContext().getBearerToken());
            return buildFailureResponse(context.getIdentityContext().getBearerToken());
        }

        // The factory chooses from the identity context and the parsed token, limited to the
        // supported types; it returns null when none fits.
        final AuthStrategy<JWT, ?> strategy = AuthStrategyFactory.createStrategy(context.getIdentityContext(), incomingToken, JWT.class, s -> supportedTypes.contains(s.getType()));
        if (strategy == null) {
            iamLogger.traceString("No matching strategies found for the given JWT");
            BaseMessageContextUtils.setProperty(context.getMessageContext(), "SKIP_EVENT_PUBLISH", skipEventPublish);
            failRequest(context, context.getIdentityContext().getBearerToken());
            return buildFailureResponse(context.getIdentityContext().getBearerToken());
        }
        // The strategy's response is returned as is, authenticated or not.
        response = strategy.authenticate(incomingToken, context.getIdentityContext());


        // A rejected token marks the context unauthorized, but the header handling below still
        // runs and the response is still returned.
        if (!response.isAuthenticated()) {
            iamLogger.traceString("JWT authentication  failed");
            failRequest(context, context.getIdentityContext().getBearerToken());
        } else {
            iamLogger.traceString("JWT authentication succeeded");
        }
        if(context.getMessageContext() != null) {
            // The value from AppFinderUtil.getAuthorizationHeader is saved before the
            // Authorization header is removed from the message headers; the early failure returns
            // above leave the header in place.
            context.getMessageContext().setProperty("INCOMING_AUTHORIZATION_HEADER", AppFinderUtil.getAuthorizationHeader(context));
            HttpUtils.removeHeader(HttpUtils.getHeaders(context.getMessageContext()), "Authorization");
        }
        // Reaches here only after a strategy ran, so the flag is false.
        BaseMessageContextUtils.setProperty(context.getMessageContext(), "SKIP_EVENT_PUBLISH", skipEventPublish);
        return response;
    }

    /**
     * Marks the context unauthorized with this class as the failing finder.
     */
    private void failRequest(EvaluationContext context, String oAuth2Token) {
        context.setUnauthorizedFailure(getClass());
    }

    @Override
    public boolean authorize(EvaluationContext context) {
        final AuthStrategyResponse response = context.getAuthStrategyResponse();
        // authorize fails unless an authentication response is already stored on the context, so
        // authentication has to come first.
        if (response == null) {
            iamLogger.traceString("No authentication response found, authentication may be unsuccessful");
            failRequest(context, context.getIdentityContext().getBearerToken());
            return false;
        }

        final DefaultParameter parameter = (DefaultParameter) context.getExpression().getParameter(IdentifierType.jwtClaims, DefaultParameter.class);
        if (parameter == null) {
            // Checked only after the response test, so even without a parameter an unauthenticated
            // request fails.
            return true;
        }
        if (!AppFinderUtil.authorizeApplication(context, parameter.getIdentifyType(),context.getIdentifiedApplication())) {
            iamLogger.traceString("JWT Authorization failed");
            failRequest(context, context.getIdentityContext().getBearerToken());
            return false;
        }
        iamLogger.traceString("JWT Authorization succeeded");
        return true;
    }

    /**
     * An unauthenticated response carrying the raw token, which is empty or null on the
     * empty-token path.
     */
    private AuthStrategyResponse buildFailureResponse(String token) {
        return new AuthStrategyResponse.ResponseBuilder().withIsAuthenticated(false).withIncomingToken(token).build();
    }
    @Override
    public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers) {
        if (identifiers.contains(IdentifierType.jwtClaims)) {
            // Offered whenever jwtClaims is requested; the request itself is not examined here.
            return Collections.singletonList(instance);
        }
        return Collections.emptyList();
    }
}
