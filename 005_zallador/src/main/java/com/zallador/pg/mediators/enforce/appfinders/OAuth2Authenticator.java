/*
 * Authenticates a request's bearer token for the OAuth2 and OpenID app finders and returns the
 * resulting AuthStrategyResponse. A token that parses as a JWT is first checked locally by a
 * strategy chosen from the supported types; if that fails, or the token is not a JWT, the raw
 * string is checked by the opaque path. Any unauthenticated result marks the evaluation context as
 * failed for the calling finder. Afterwards the incoming Authorization header is saved as a
 * message property and removed from the headers, and the SKIP_EVENT_PUBLISH flag is written.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.OAuthFailureReason;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;
import com.zallador.pg.security.strategy.AuthStrategyFactory;
import com.zallador.pg.utils.BaseMessageContextUtils;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.IAMUtility;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;

public class OAuth2Authenticator {
	/**
	 * Strategy types the factory may pick; the predicate passed to
	 * AuthStrategyFactory.createStrategy rejects any other type. Filled once by the static block
	 * below.
	 */
	private static final Set<AuthStrategy.Type> supportedTypes = new HashSet<>();
    private final static PGLoggingResources LOG_RES_IAM = new PGLoggingResources(OAuth2Authenticator.class, ILoggerProvider.LoggingFacility.IAM);
    private final static PGLogger iamLogger = LOG_RES_IAM.logger();
  
	static {
		supportedTypes.add(AuthStrategy.Type.OAUTH2);
		supportedTypes.add(AuthStrategy.Type.OAUTH2_LOCAL_HSA);
		supportedTypes.add(AuthStrategy.Type.OAUTH2_LOCAL_RSA);
		supportedTypes.add(AuthStrategy.Type.OPENID_CONNECT_HSA);
		supportedTypes.add(AuthStrategy.Type.OPENID_CONNECT_RSA);
	}

    /**
     * Returns the context's existing response untouched when the expression has no
     * DefaultParameter for this identifier type. When the bearer token is empty, the method
     * returns null and sets SKIP_EVENT_PUBLISH to true.
     */
    public static AuthStrategyResponse authenticate(final AppFinder parentAppFinder, final EvaluationContext evaluationContext, IdentifierType type) {
        DefaultParameter parameter = evaluationContext.getExpression().getParameter(type, DefaultParameter.class);
        if (parameter == null) {
            return evaluationContext.getAuthStrategyResponse();
        }
        AuthStrategyResponse response = null;
        boolean skipEventPublish = false;
        IdentityContext context = evaluationContext.getIdentityContext();
		if (StringUtils.isEmpty(context.getBearerToken())) {
			iamLogger.traceString("Empty bearer token found");
			skipEventPublish = true;
			BaseMessageContextUtils.setProperty(evaluationContext.getMessageContext(), "SKIP_EVENT_PUBLISH",
					skipEventPublish);
		} else {
			JWT incomingToken = IAMUtility.getJWT(context.getBearerToken());
	        if (incomingToken != null) {
	        	iamLogger.traceString("Doing local introspection");
				response = authenticate(parentAppFinder, evaluationContext, incomingToken, JWT.class);
				// Local strategies may leave the client id blank, so it is filled from the token's
				// own cid or azp claim.
				if (StringUtils.isBlank(response.getClientId())) {
					response = new AuthStrategyResponse.ResponseBuilder(response).withClientId(getClientId(incomingToken)).build();
				}
				// The local failure has already recorded a failure through the finally block of
				// the private authenticate; resetSuccess is called before the remote attempt runs.
				if (!response.isAuthenticated()) {
					evaluationContext.resetSuccess();
					iamLogger.traceString("Local introspection failed hence trying remote introspection");
					response = authenticateOpaque(parentAppFinder, evaluationContext);
				}                
	        } else {
	        	iamLogger.traceString("Doing remote introspection");
	        	response = authenticateOpaque(parentAppFinder, evaluationContext);
	        }
		}
		// The header value is read before the header is removed, so the property keeps the
		// original Authorization value.
		if (evaluationContext.getMessageContext() != null) {
			evaluationContext.getMessageContext()
					.setProperty("INCOMING_AUTHORIZATION_HEADER",
							AppFinderUtil.getAuthorizationHeader(evaluationContext));
			HttpUtils.removeHeader(HttpUtils.getHeaders(evaluationContext.getMessageContext()), "Authorization");
		}
		// Written on every path, so a non-empty token resets the flag to false.
		BaseMessageContextUtils.setProperty(evaluationContext.getMessageContext(), "SKIP_EVENT_PUBLISH",
				skipEventPublish);
        return response;
    }
    
	/**
	 * Prefers the cid claim and falls back to azp; returns null if neither is present or the
	 * claims cannot be parsed.
	 */
	private static String getClientId(JWT jwt) {
		String clientId = null;
		try {
			clientId = jwt.getJWTClaimsSet().getStringClaim("cid");
			if (clientId == null) {
				clientId = jwt.getJWTClaimsSet().getStringClaim("azp");
			}
		}catch(ParseException e) {
			iamLogger.debugString("Exception while getting client id " + e.getMessage());
		}
		return clientId;
	}
    
    /**
     * Sends the raw bearer string to a String-typed strategy and records an OAuth failure with
     * code 0102.0008 and status 401 when it does not authenticate.
     */
    private static AuthStrategyResponse authenticateOpaque(final AppFinder parentAppFinder, final EvaluationContext evaluationContext) {
        IdentityContext context = evaluationContext.getIdentityContext();
		AuthStrategyResponse response = authenticate(parentAppFinder, evaluationContext, context.getBearerToken(), String.class);
    	if (!response.isAuthenticated()) {
    		evaluationContext.fail(new OAuthFailureReason(false, 401, parentAppFinder.getClass(), "0102.0008", new Object[0]));
    	}
    	return response;
    }

	/**
	 * Never returns null without an exception: a missing strategy or a null strategy result both
	 * become an unauthenticated response. The finally block runs after whichever response was
	 * chosen, so every unauthenticated outcome calls failRequest.
	 */
	private static <T> AuthStrategyResponse authenticate(AppFinder parentAppFinder, EvaluationContext evaluationContext, T token,
			Class<T> clazz) {
		AuthStrategyResponse response = null;
		IdentityContext context = evaluationContext.getIdentityContext();
		try {
			AuthStrategy<T, ?> strategy = AuthStrategyFactory.createStrategy(context, token, clazz,
					s -> supportedTypes.contains(s.getType()));
			if (strategy == null) {
				response = buildFailureResponse(token, clazz);
				return response;
			}
			response = strategy.authenticate(token, context);
			if (response != null) {
				return response;
			}
			response = buildFailureResponse(token, clazz);
			return response;
		} finally {
			if (response != null && !response.isAuthenticated()) {
				failRequest(parentAppFinder, evaluationContext, context.getBearerToken());
			}
		}
	}
    
	
	/**
	 * For a JWT the incoming token is its parsed string form; any other token type uses toString.
	 */
	private static <T> AuthStrategyResponse buildFailureResponse(T token, Class<T> clazz) {
		if (clazz == JWT.class) {
			return new AuthStrategyResponse.ResponseBuilder().withIsAuthenticated(false).withIncomingToken(((JWT)token).getParsedString()).build();
		} else {
			return new AuthStrategyResponse.ResponseBuilder().withIsAuthenticated(false).withIncomingToken(token.toString()).build();
		}
	}
    
    /**
     * Marks the request as failed for the given app finder.
     *
     * @param parentAppFinder
     * @param context
     * @param oAuth2Token
     */
    private static void failRequest(AppFinder parentAppFinder, EvaluationContext context, String oAuth2Token){
        context.setFailure(parentAppFinder.getClass());
    }
}
