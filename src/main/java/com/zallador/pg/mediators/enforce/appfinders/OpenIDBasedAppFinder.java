/*
 * Identifies and authorizes an application from OpenID claims, handing claim matching to the
 * inherited identify(context, parameter). A single shared instance serves every request and is
 * offered by the finder lookup when openIdClaims is requested. Token checking happens only in the
 * AUTHENTICATE phase, through OAuth2Authenticator with the openIdClaims type. The result is stored
 * as the strategy response that authorize later requires.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;
import com.zallador.pg.utils.BaseIAMUtility;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.synapse.MessageContext;

public final class OpenIDBasedAppFinder extends ClaimsBasedAppFinder
{
    private static final ILoggingResources LOG_RES = ConfigProvider
            .getInstance()
            .getLoggingProvider()
            .getLoggingResources(OpenIDBasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);
    private static final ILogger iamLogger = LOG_RES.logger();

    private static final OpenIDBasedAppFinder instance = new OpenIDBasedAppFinder();

    public static OpenIDBasedAppFinder getInstance()
    {
        return instance;
    }

    private OpenIDBasedAppFinder()
    {
        super(IdentifierType.openIdClaims);
    }

    @Override
    public boolean identify(EvaluationContext context)
    {
        // With no openIdClaims parameter the finder passes the request without recording an auth
        // scheme or touching the context.
        final DefaultParameter parameter = context.getExpression().getParameter(IdentifierType.openIdClaims,
                DefaultParameter.class);
        if (parameter == null)
        {
            return true;
        }
        // The auth scheme is recorded only when a parameter exists, right before the inherited
        // claim matching runs.
        BaseIAMUtility.addIdentityAuthSchemeInCtx(context.getMessageContext(), IdentifierType.openIdClaims);
        identify(context, parameter);
        return context.isSuccessful();
    }

    @Override
    public boolean authenticate(EvaluationContext context, Phase phase) {
        // Pre- and post-authentication phases do nothing and always succeed; only AUTHENTICATE
        // calls the authenticator.
        if (phase == Phase.PRE_AUTHENTICATE || phase == Phase.POST_AUTHENTICATE)
        {
            return true;
        }
        context.setAuthStrategyResponse(OAuth2Authenticator.authenticate(this, context, IdentifierType.openIdClaims));
        return context.isSuccessful();
    }

    @Override
    public boolean authorize(EvaluationContext context)
    {
        AuthStrategyResponse authStrategyResponse = context.getAuthStrategyResponse();
        // A missing strategy response fails the request before the parameter is looked at, so even
        // an expression without an openIdClaims parameter fails here.
        if(authStrategyResponse == null)
        {
            failRequest(context, context.getIdentityContext().getBearerToken());
            return false;
        }

        final DefaultParameter parameter = context.getExpression().getParameter(IdentifierType.openIdClaims,
                DefaultParameter.class);
        if (parameter == null)
        {
            return true;
        }
        // Checks the identified application against the parameter's identify type; the outcome is
        // traced either way.
        if(!AppFinderUtil.authorizeApplication(context, parameter.getIdentifyType(),
                context.getIdentifiedApplication()))
        {
            iamLogger.traceString("Authorization failed for openid");
            failRequest(context,context.getIdentityContext().getBearerToken());
            return false;
        }
        iamLogger.traceString("Authorization succeeded for openid");
        return true;
    }

    /**
     * Only marks the context with an OAuth failure for this class; nothing is logged here.
     */
    private void failRequest(EvaluationContext context, String oAuth2Token) {
        context.setOAuthFailure(getClass());
    }

    @Override
    public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers)
    {
        // Finder discovery: returns this singleton only when openIdClaims is among the requested
        // identifiers.
        if (identifiers.contains(IdentifierType.openIdClaims))
        {
            return Collections.singletonList(instance);
        }
        return Collections.emptyList();
    }
}
