/*
 * Identifies, authenticates and authorizes the calling application from an OAuth2 bearer token,
 * using one shared instance. identify looks up application ids by client id. For a JWT the client
 * id comes from its cid or azp claim. For an opaque token it comes from the AuthStrategyResponse
 * already in the context, so authenticate must run before identify for such tokens. authorize
 * checks the identified application against the expression's parameter. On success it moves the
 * token into the INCOMING_OAUTH2_TOKEN property and strips the Authorization header. Each failure
 * path calls failRequest, which records an OAuth failure and logs with the token masked.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;
import com.zallador.pg.utils.BaseIAMUtility;
import com.zallador.pg.utils.BaseMessageContextUtils;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.IAMUtility;

import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.synapse.MessageContext;

public class OAuth2BasedAppFinder extends BaseAppFinder implements AppFinderFinder {
	private static final PGLoggingResources LOG_RES_IAM = new PGLoggingResources(OAuth2BasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);
	private static final PGLogger iamLogger = LOG_RES_IAM.logger();
    /**
     * Shared across requests; get(clientId) yields the application ids registered under a client
     * id.
     */
    private static final KnownApplicationsContainer<String> knownApplicationByClientId = new KnownApplicationsContainer<>(ReverseIndexType.clientId);

	private final static OAuth2BasedAppFinder instance = new OAuth2BasedAppFinder();

	private OAuth2BasedAppFinder() {
		super(IdentifierType.oAuth2Token);
	}

	public static OAuth2BasedAppFinder getInstance() {
		return instance;
	}
	
    @Override
    public void identify(EvaluationContext context) {
    	if(iamLogger.isDebugEnabled()) {
	        iamLogger.debugString("Executing AppFinder of type " + IdentifierType.oAuth2Token);
    	}
    	DefaultParameter parameter = context.getExpression().getParameter(IdentifierType.oAuth2Token, DefaultParameter.class);
    	
    	if(parameter == null) {
    		return;
    	}
    	
    	// Captured before any change; the failure path at the end rebuilds the identity context
    	// from this value.
    	IdentityContext identityContext = context.getIdentityContext();
    	if (!IAMUtility.isOpaqueBearerToken(identityContext)) {
	        JWT jwt = IAMUtility.getJWT(identityContext.getBearerToken());
	    	try {
	    		String clientId = jwt.getJWTClaimsSet().getStringClaim("cid");
	    		if(clientId == null) {
	    			clientId = jwt.getJWTClaimsSet().getStringClaim("azp");
	    		}
	    		if(clientId != null) {
		    		Collection<String> applicationIds = getKnownApplications(clientId);
		    		if(AppFinderUtil.identifyApplication(context, applicationIds)) {
		    			return;
		    		}
	    		} 
	    	} catch (ParseException e) {
				iamLogger.debugString(() -> "Exception while parsing incoming token: " + e.getMessage());
			}
    	} else {
    		AuthStrategyResponse response = context.getAuthStrategyResponse();
    		if (response != null) {
    			String clientId = response.getClientId();
    			if (clientId != null) {
    	    		Collection<String> applicationIds = getKnownApplications(clientId);
    	    		if(AppFinderUtil.identifyApplication(context, applicationIds)) {
    	    			// An opaque token counts as identified only when exactly one application
    	    			// matches. That application is then stored in the message property and the
    	    			// identity context. Zero or several matches fall through to the failure
    	    			// path.
    	    			if(context.getIdentifiedApplications().size() == 1) {
		                        BaseMessageContextUtils.setProperty(context.getMessageContext(), "gateway.identifiedApplication", context.getIdentifiedApplication());
		                        context.setIdentityContext(new IdentityContext.IdentityBuilder(context.getIdentityContext())
		                            .withIsApplicationIdentified(true)
		                            .withIdentifiedApplication(context.getIdentifiedApplication())
		                            .build());

		                    return;
    	    			}
    	    		}
    			}
    		}
    	}
        // Reached when no client id is found, parsing fails, or no application could be
        // identified. The identity context is reset to the default application and marked
        // unidentified.
        failRequest(context, context.getIdentityContext().getBearerToken());
        context.setIdentityContext(new IdentityContext.IdentityBuilder(identityContext).withIsApplicationIdentified(false).withIdentifiedApplication(IdentityContext.defaultApplication).build());
    }
	
	/**
	 * Records oAuth2Token as the identity auth scheme in the message context, then delegates to
	 * the shared authenticator.
	 */
	@Override
	public AuthStrategyResponse authenticate(EvaluationContext evaluationContext) {
		BaseIAMUtility.addIdentityAuthSchemeInCtx(evaluationContext.getMessageContext(), IdentifierType.oAuth2Token);
		return OAuth2Authenticator.authenticate(this, evaluationContext, IdentifierType.oAuth2Token);
	}
	
	/**
	 * A missing response or client id fails authorization. Without a DefaultParameter the token is
	 * still moved to INCOMING_OAUTH2_TOKEN and the header removed, and the call succeeds without
	 * an application check.
	 */
	public boolean authorize(EvaluationContext context) {
		AuthStrategyResponse response = context.getAuthStrategyResponse();
		if(response == null) {
			failRequest(context, context.getIdentityContext().getBearerToken());
			return false;
		}
		String clientId = response.getClientId();
		if(clientId == null) {
			failRequest(context, context.getIdentityContext().getBearerToken());
			return false;
		}
		
		DefaultParameter parameter = context.getExpression().getParameter(IdentifierType.oAuth2Token, DefaultParameter.class);
		if (parameter == null) {
			context.getMessageContext().setProperty("INCOMING_OAUTH2_TOKEN", context.getIdentityContext().getBearerToken());
			HttpUtils.removeHeader(HttpUtils.getHeaders(context.getMessageContext()), "Authorization");
            return true;  
		}
		if(!AppFinderUtil.authorizeApplication(context, parameter.getIdentifyType(), context.getIdentifiedApplication())) {
			failRequest(context, context.getIdentityContext().getBearerToken());
			return false;
		}
		context.getMessageContext().setProperty("INCOMING_OAUTH2_TOKEN", context.getIdentityContext().getBearerToken());
		HttpUtils.removeHeader(HttpUtils.getHeaders(context.getMessageContext()), "Authorization");
		return true;
	}

	/**
	 * Returns the singleton only when oAuth2Token is among the requested identifiers, otherwise an
	 * empty list.
	 */
	public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers) {
		if (identifiers.contains(IdentifierType.oAuth2Token)) {
			return Collections.singletonList(instance);
		} else {
			return Collections.emptyList();
		}
	}
	
    /**
     * Marks the request as failed with an OAuth failure and logs it.
     * The token itself is masked in the log entry.
     *
     * @param context
     * @param oAuth2Token
     */
    private void failRequest(EvaluationContext context, String oAuth2Token){
        context.setOAuthFailure(this.getClass());
        iamLogger.info("0102.0011", context.getService().getApiName(), IdentifierType.oAuth2Token,
                oAuth2Token == null ? null : "********");
    }

    /**
     * Copies the container's result into a new set, so the caller gets its own collection with
     * duplicates removed.
     */
    private Collection<String> getKnownApplications(String clientId) {   
    	Set<String> appIds = new HashSet<>();
    	appIds.addAll(knownApplicationByClientId.get(clientId));
        return appIds;
    }
}
