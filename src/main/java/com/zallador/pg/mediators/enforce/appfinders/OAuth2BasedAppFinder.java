/*
 * Identifies and authorizes the calling application from an OAuth2 bearer token held in the
 * evaluation context. One shared instance is returned by the finder lookup when oAuth2Token is
 * among the requested identifiers. The enforcement flow calls authenticate for each phase, then
 * identify to map the token's client id to registered applications, then authorize to check the
 * identified application and take the token off the outgoing request. The client id comes from the
 * authentication strategy response or from the claims of a parsed JWT, and is resolved through a
 * static reverse index keyed by client id. Failures are recorded on the context as OAuth failures,
 * and the log shows only whether a token was present.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;
import com.zallador.pg.utils.BaseIAMUtility;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.synapse.MessageContext;

/**
 * OAuth2BasedAppFinder.
 * This class helps in identifying the application using the OAuth2 Token(jwt bearer / opaque)
 * which is extracted from "Authorization" http request header.
 * This is useful in scenario where application are registering their ClientId/Secret key to seek an oAuth2Token(jwt format) from authorization server
 * and then use this oAuth2Token in "Authorization" http header to access backend APIs.
 */
public final class OAuth2BasedAppFinder extends BaseAppFinder implements AppFinderFinder
{
    private static final ILoggingResources LOG_RES =
            ConfigProvider.getInstance()
                    .getLoggingProvider()
                    .getLoggingResources(OAuth2BasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);
    private static final ILogger iamLogger = LOG_RES.logger();

    /**
     * Reverse index from client id to application ids, shared by every request;
     * getKnownApplications copies each lookup out of it.
     */
    private static final KnownApplicationsContainer<String> knownApplicationByClientId = new KnownApplicationsContainer<>(ReverseIndexType.clientId);
    /**
     * Eager singleton; the private constructor means getInstance and the finder lookup always hand
     * out this object.
     */
    private static final OAuth2BasedAppFinder instance = new OAuth2BasedAppFinder();

    private OAuth2BasedAppFinder()
    {
        super(IdentifierType.oAuth2Token);
    }

    public static OAuth2BasedAppFinder getInstance()
    {
        return instance;
    }

    @Override
    public boolean identify(EvaluationContext context)
    {
        if (iamLogger.isDebugEnabled()) {
            iamLogger.debugString(() -> "Executing AppFinder of type " + IdentifierType.oAuth2Token);
        }


        // With no oAuth2Token parameter in the expression there is nothing to identify, so the
        // request passes with the context unchanged.
        final DefaultParameter parameter = context.getExpression().getParameter
                (IdentifierType.oAuth2Token, DefaultParameter.class);
        if (parameter == null)
        {
            return true;
        }
        String clientId = getClientId(context);
        // Only a resolved client id whose registered applications AppFinderUtil accepts takes this
        // branch. The result is still read from the context, so it can be false if the util marked
        // a failure.
        if(clientId != null && AppFinderUtil.identifyApplication(context, getKnownApplications(clientId), parameter))
        {
            return context.isSuccessful();
        }
        // No client id or no match: the request is flagged as an OAuth failure. The identity
        // context is then rebuilt to carry the default application with isApplicationIdentified
        // false.
        failRequest(context,context.getIdentityContext().getBearerToken());
        context.setIdentityContext(new IdentityContext.IdentityBuilder(context.getIdentityContext()).withIsApplicationIdentified(false)
                .withIdentifiedApplication(IdentityContext.defaultApplication).build());
       return context.isSuccessful();
    }

    /**
     * Prefers the client id from the strategy response and reads JWT claims only when no such id
     * exists and the bearer token parsed as a JWT. An opaque token with no response yields null.
     */
    private String getClientId(EvaluationContext context) {
        IdentityContext identityContext = context.getIdentityContext();
        if(context.getAuthStrategyResponse() != null && context.getAuthStrategyResponse().getClientId() != null)
        {
            return context.getAuthStrategyResponse().getClientId();
        }
        else if (identityContext != null && identityContext.getBearerTokenClass() == JWT.class)
        {
            return OAuth2Authenticator.getClientId((JWT)identityContext.getParsedBearerToken());
        }
        else {
            return null;
        }
    }

    /**
     * Same two sources as getClientId but in the opposite order, JWT claims first. authenticate
     * uses it to tell whether a JWT carries a client id itself.
     */
    public String getClientIdFromToken(EvaluationContext context) {
        IdentityContext identityContext = context.getIdentityContext();
        if (identityContext != null && identityContext.getBearerTokenClass() == JWT.class)
        {
            return OAuth2Authenticator.getClientId((JWT)identityContext.getParsedBearerToken());
        }
        else if(context.getAuthStrategyResponse() != null && context.getAuthStrategyResponse().getClientId() != null)
        {
            return context.getAuthStrategyResponse().getClientId();
        }
        else {
            return null;
        }
    }

    @Override
    public boolean authenticate(EvaluationContext evaluationContext, Phase phase) {
        // The auth scheme is recorded on the message context before any phase logic runs, so it is
        // set even when authentication later fails.
        BaseIAMUtility.addIdentityAuthSchemeInCtx(evaluationContext.getMessageContext(), IdentifierType.oAuth2Token);
        Class tokenType = evaluationContext.getIdentityContext().getBearerTokenClass();
        // Pre-authentication sends an opaque token, meaning a known type other than JWT, through
        // authenticateOpaque and returns that result. A JWT without a client id claim also goes
        // through authenticateOpaque, but resetSuccess is then called and the phase returns true.
        // Only the strategy response from that call carries forward. A null token type returns
        // true untouched.
        if (phase == Phase.PRE_AUTHENTICATE) {
            if (tokenType != null && tokenType != JWT.class) {
                evaluationContext.setAuthStrategyResponse(OAuth2Authenticator.authenticateOpaque(this, evaluationContext));
                return  evaluationContext.isSuccessful();
            }
            else if (tokenType == JWT.class && getClientIdFromToken(evaluationContext) == null)
            {
                evaluationContext.setAuthStrategyResponse(OAuth2Authenticator.authenticateOpaque(this, evaluationContext));
                evaluationContext.resetSuccess();
            }
            return true;
        }
        else if (phase == Phase.AUTHENTICATE) {
            if (evaluationContext.getIdentityContext().getBearerTokenClass() == JWT.class &&
                    getClientIdFromToken(evaluationContext) != null) {
                evaluationContext.setAuthStrategyResponse(OAuth2Authenticator.authenticate(this, evaluationContext, IdentifierType.oAuth2Token));
                return  evaluationContext.isSuccessful();
            }
            else if (getClientIdFromToken(evaluationContext) == null)
            {
                evaluationContext.setAuthStrategyResponse(OAuth2Authenticator.authenticate(this, evaluationContext, IdentifierType.oAuth2Token));
                return evaluationContext.isSuccessful();
            }
            return false;
        }
        else if (phase == Phase.POST_AUTHENTICATE) {
            // Post-authentication re-checks the token against the strategy response stored by the
            // earlier phases and replaces it with the new response.
            evaluationContext.setAuthStrategyResponse(OAuth2Authenticator.reAuthenticate(this, evaluationContext, evaluationContext.getAuthStrategyResponse()));
            return  evaluationContext.isSuccessful();
        }
        // Any other phase value only reports the current success state.
        return  evaluationContext.isSuccessful();
    }


    @Override
    public boolean authorize(EvaluationContext context)
    {
        // Authorization needs a strategy response that names a client id; missing either one fails
        // the request before any parameter is read.
        AuthStrategyResponse authStrategyResponse = context.getAuthStrategyResponse();
        if(authStrategyResponse == null)
        {
            failRequest(context, context.getIdentityContext().getBearerToken());
            return false;
        }

        String clientId = authStrategyResponse.getClientId();
        if(clientId == null)
        {
            failRequest(context, context.getIdentityContext().getBearerToken());
            return false;
        }

        final DefaultParameter parameter = context.getExpression().getParameter(IdentifierType.oAuth2Token,
                DefaultParameter.class);
        // Without an oAuth2Token parameter no application check is made. The bearer token is still
        // kept in the INCOMING_OAUTH2_TOKEN property and the Authorization header is removed from
        // the request headers.
        if (parameter == null)
        {
            MessageContext messageContext = (MessageContext) context.getMessageContext();
            messageContext.setProperty("INCOMING_OAUTH2_TOKEN",context.getIdentityContext().getBearerToken());
            RuntimeHttpUtils.removeHeader(RuntimeHttpUtils.getRequestHeaders(messageContext),"Authorization");
            return true;
        }
        // Checks the application picked during identify against the parameter's identify type.
        if(!AppFinderUtil.authorizeApplication(context, parameter.getIdentifyType(),
                context.getIdentifiedApplication()))
        {
            failRequest(context,context.getIdentityContext().getBearerToken());
            return false;
        }
        // Same token handoff as the no-parameter path: property set, then the Authorization header
        // removed.
        MessageContext messageContext = (MessageContext) context.getMessageContext();
        messageContext.setProperty("INCOMING_OAUTH2_TOKEN",context.getIdentityContext().getBearerToken());
        RuntimeHttpUtils.removeHeader(RuntimeHttpUtils.getRequestHeaders(messageContext),"Authorization");
        return true;
    }

    @Override
    public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers)
    {
        // Finder discovery: contributes this singleton only when oAuth2Token is requested,
        // otherwise nothing.
        if (identifiers.contains(IdentifierType.oAuth2Token))
        {
            return Collections.singletonList(instance);
        }
        return Collections.emptyList();
    }

    /**
     * Marks an OAuth failure for this class. The debug log gets the API name and either "null" or
     * a fixed mask, so the token value never reaches the log.
     */
    private void failRequest(EvaluationContext context, String oAuth2Token)
    {
        context.setOAuthFailure(getClass());
        // the token itself is never written to the log
        iamLogger.debug("0102.0011", new Object[]{context.getService().getApiName(), IdentifierType.oAuth2Token,
                oAuth2Token == null ? "null" : "****"});
    }

    /**
     * Copies the indexed ids into a HashSet, which drops duplicate application ids and does not
     * keep the index order.
     */
    private Collection<String> getKnownApplications(String clientId)
    {
        Set<String>appIds = new HashSet<>();
        appIds.addAll(knownApplicationByClientId.get(clientId));
        return appIds;
    }
}
