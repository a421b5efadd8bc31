/*
 * Handles OpenID-claims identification through the shared one-instance claims finder and delegates
 * authentication to OAuth2Authenticator under the openIdClaims type. identify returns early
 * without a DefaultParameter. Otherwise it records the auth scheme and runs the inherited claim
 * matching. authorize checks the identified application against the parameter. It does not require
 * a client id and leaves the Authorization header and token properties alone.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;
import com.zallador.pg.utils.BaseIAMUtility;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.synapse.MessageContext;

public class OpenIDBasedAppFinder extends ClaimsBasedAppFinder {
	private static final PGLoggingResources LOG_RES_IAM = new PGLoggingResources(OpenIDBasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);
	private static final PGLogger iamLogger = LOG_RES_IAM.logger();
	
    private final static OpenIDBasedAppFinder instance = new OpenIDBasedAppFinder();
    
    public static OpenIDBasedAppFinder getInstance() {
    	return instance;
    }

    private OpenIDBasedAppFinder() {
		super(IdentifierType.openIdClaims);
	}
    
	@Override
	public void identify(EvaluationContext context) {
		DefaultParameter parameter = context.getExpression().getParameter(IdentifierType.openIdClaims, DefaultParameter.class);
		if(parameter == null) {
			return;
		}
		BaseIAMUtility.addIdentityAuthSchemeInCtx(context.getMessageContext(), IdentifierType.openIdClaims);
		identify(context, parameter);
	}
	
	@Override
	public AuthStrategyResponse authenticate(EvaluationContext context) {
		return OAuth2Authenticator.authenticate(this, context, IdentifierType.openIdClaims);
	}
	
	/**
	 * Fails only when no authentication response exists or the application check rejects it.
	 * Without a DefaultParameter it succeeds.
	 */
	public boolean authorize(EvaluationContext context) {
		AuthStrategyResponse response = context.getAuthStrategyResponse();
		if(response == null) {
			failRequest(context, context.getIdentityContext().getBearerToken());
			return false;
		}

		DefaultParameter parameter = context.getExpression().getParameter(IdentifierType.openIdClaims, DefaultParameter.class);
		if (parameter == null) {
			return true;
		}
		if(!AppFinderUtil.authorizeApplication(context, parameter.getIdentifyType(), context.getIdentifiedApplication())) {
			iamLogger.traceString("Authorization failed for openid");
			failRequest(context, context.getIdentityContext().getBearerToken());
			return false;
		}
		iamLogger.traceString("Authorization succeeded for openid");
		return true;
	}
	
    /**
     * Records an OAuth failure for this finder's class and does not log.
     */
    private void failRequest(EvaluationContext context, String oAuth2Token){
        context.setOAuthFailure(this.getClass());
    }
    
	/**
	 * Returns the singleton only when openIdClaims is requested, otherwise an empty list.
	 */
	public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers) {
		if (identifiers.contains(IdentifierType.openIdClaims)) {
			return Collections.singletonList(instance);
		} else {
			return Collections.emptyList();
		}
	}
}
