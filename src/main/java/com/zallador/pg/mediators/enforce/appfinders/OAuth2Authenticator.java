/*
 * Static helpers that validate an OAuth2 bearer token for an app finder and record the outcome on
 * the EvaluationContext. authenticate tries local validation when the token was parsed as a JWT.
 * It falls back to remote introspection of the raw string through authenticateOpaque, then
 * captures and strips the Authorization header. Each strategy attempt goes through the private
 * generic authenticate, whose finally block marks the context failed whenever no authenticated
 * response results. reAuthenticate repeats validation with OAUTH2 strategies alone, passing along
 * an earlier response.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.oauth2.OAuth2LocalIntrospectionStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2RemoteIntrospectionAuthStrategy;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.OAuthFailureReason;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;
import com.zallador.pg.security.strategy.AuthStrategyFactory;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.text.ParseException;
import java.util.HashSet;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * Contains utility functions related to OAuth2 authentication
 */
public class OAuth2Authenticator {
	
	/**
	 * Types accepted by the private generic authenticate; reAuthenticate ignores this set and
	 * filters on OAUTH2 alone.
	 */
	private static final Set<AuthStrategy.Type> supportedTypes = new HashSet<>();
	static {
		supportedTypes.add(AuthStrategy.Type.OAUTH2);
		supportedTypes.add(AuthStrategy.Type.OAUTH2_LOCAL_HSA);
		supportedTypes.add(AuthStrategy.Type.OAUTH2_LOCAL_RSA);
		supportedTypes.add(AuthStrategy.Type.OPENID_CONNECT_HSA);
		supportedTypes.add(AuthStrategy.Type.OPENID_CONNECT_RSA);
	}
	
	private static final ILoggingResources LOG_RES = ConfigProvider
			.getInstance().getLoggingProvider()
			.getLoggingResources(OAuth2Authenticator.class, ILoggerProvider.LoggingFacility.IAM);
	private static final ILogger iamLogger = LOG_RES.logger();
	/**
	 * Turns local introspection strategies into remote introspection ones; used for the
	 * string-token lookups, while the local JWT attempt passes no converter.
	 */
	private static final OAuth2LocalToRemoteConverter converter = new OAuth2LocalToRemoteConverter();
	
	private OAuth2Authenticator() {
	}
	
	public static AuthStrategyResponse reAuthenticate(
			AppFinder parentAppFinder,
			EvaluationContext evaluationContext,
			AuthStrategyResponse previous) {
		AuthStrategyResponse response = null;
		IdentityContext context = evaluationContext.getIdentityContext();
		try {
			// Uses getAppStrategies rather than createStrategy, restricted to OAUTH2; with no
			// strategy the previous response is returned unchanged, and a null previous becomes a
			// failure response.
			AuthStrategy<String, ?> strategy = AuthStrategyFactory.getAppStrategies(
					context,
					evaluationContext.getSupplierContext(),
					context.getBearerToken(), String.class,
					s -> s.getType() == AuthStrategy.Type.OAUTH2,
					converter);
			response = strategy == null
					? previous
					: strategy.authenticate(context.getBearerToken(), context, previous);
			return response == null
					? buildFailureResponse(context.getBearerToken(), String.class)
					: response;
		} finally {
			// Runs even when the strategy throws, so the context is marked failed before the
			// exception propagates; a failed previous response passed through unchanged is marked
			// failed too.
			if (response == null || !response.isAuthenticated()) {
				failRequest(parentAppFinder, evaluationContext);
			}
		}
	}
	
	public static AuthStrategyResponse authenticate(
			AppFinder parentAppFinder,
			EvaluationContext evaluationContext,
			IdentifierType type) {
		
		DefaultParameter parameter = evaluationContext.getExpression()
				.getParameter(type, DefaultParameter.class);
		// Without a parameter for this identifier type nothing is validated and no header is
		// touched; the response already stored in the context, possibly null, is returned.
		if (parameter == null) { return evaluationContext.getAuthStrategyResponse(); }
		
		AuthStrategyResponse response = null;
		boolean skipEventPublish = false;
		IdentityContext context = evaluationContext.getIdentityContext();
		// An empty token attempts no validation and records no failure here: the method returns
		// null with SKIP_EVENT_PUBLISH set to true.
		if(StringUtils.isEmpty(context.getBearerToken())) {
			iamLogger.traceString("Empty bearer token found");
			skipEventPublish = true;
			if (evaluationContext.getMessageContext() != null) {
				evaluationContext.getMessageContext()
						.setProperty("SKIP_EVENT_PUBLISH", skipEventPublish);
			}
		} else {
			if (context.getBearerTokenClass() == JWT.class) {
				JWT incomingToken = (JWT) context.getParsedBearerToken();
				//attempt local introspection first
				iamLogger.traceString("Doing local introspection");
				response = authenticate(parentAppFinder, evaluationContext, incomingToken, JWT.class, null);
				
				// When the strategy reported no client id, one is taken from the token claims via
				// getClientId; the private authenticate never returns null, so response is
				// dereferenced directly.
				if (StringUtils.isBlank(response.getClientId())) {
					response = new AuthStrategyResponse.ResponseBuilder(response)
							.withClientId(getClientId(incomingToken))
							.build();
				}
			}
			if (response == null || !response.isAuthenticated()) {
				// Resets the success state left by the failed local attempt so the remote attempt
				// decides; a token not parsed as a JWT reaches here with a null response.
				evaluationContext.resetSuccess();
				iamLogger.traceString("Trying remote introspection");
				// if that does not work, try remote introspection
				response = authenticateOpaque(parentAppFinder, evaluationContext);
			}
		}
		// Runs for every path past the parameter check, including the empty-token case; the header
		// is copied into INCOMING_AUTHORIZATION_HEADER before it is removed.
		if (evaluationContext.getMessageContext() != null) {
			// Save the incoming auth header for downstream calls before
			// stripping it from the request
			evaluationContext.getMessageContext().setProperty("INCOMING_AUTHORIZATION_HEADER",
					AppFinderUtil.getAuthorizationHeader(evaluationContext));
			RuntimeHttpUtils.removeHeader(
					RuntimeHttpUtils.getRequestHeaders(
							(org.apache.synapse.MessageContext)
									evaluationContext.getMessageContext()),
					"Authorization");
		}
		if (evaluationContext.getMessageContext() != null) {
			evaluationContext.getMessageContext().setProperty("SKIP_EVENT_PUBLISH", skipEventPublish);
		}
		return response;
	}
	
	/**
	 * Returns the first non-null string among the cid, client_id, azp and appid claims, in that
	 * order; a token with client_id abc and azp xyz yields abc.
	 */
	public static String getClientId(JWT jwt) {
		try {
			String clientId = jwt.getJWTClaimsSet()
					.getStringClaim("cid");
			clientId = clientId == null
					? jwt.getJWTClaimsSet()
					.getStringClaim("client_id") : clientId;
			clientId = clientId == null
					? jwt.getJWTClaimsSet()
					.getStringClaim("azp") : clientId;
			return clientId == null
					? jwt.getJWTClaimsSet()
					.getStringClaim("appid") : clientId;
		} catch (ParseException e) {
			// A claims set or claim that cannot be read as expected is logged at debug level and
			// treated as having no client id.
			iamLogger.debugString(() -> "Exception while getting client id "+e.getMessage());
			return null;
		}
	}
	
	public static AuthStrategyResponse authenticateOpaque(AppFinder parentAppFinder, EvaluationContext evaluationContext) {
		IdentityContext context = evaluationContext.getIdentityContext();
		// Validates the raw token string with the local-to-remote converter, so local
		// introspection strategies can be used as remote ones.
		AuthStrategyResponse response = authenticate(
				parentAppFinder,
				evaluationContext,
				context.getBearerToken(), String.class,
				converter);
		if (!response.isAuthenticated()) {
			// On top of the generic failure set by the private authenticate, records an OAuth
			// failure reason with status 401 and this fixed code.
			evaluationContext.fail(new OAuthFailureReason(false, 401, parentAppFinder.getClass(), "0102.0008"));
		}
		return response;
	}

	private static <T> AuthStrategyResponse authenticate(
			AppFinder parentAppFinder,
			EvaluationContext evaluationContext,
			T token, Class<T> clazz,
			AuthStrategy.AuthStrategyConverter converter) {
		AuthStrategyResponse response = null;
		try {
			// Any strategy whose type is in supportedTypes can be chosen; when none is found a
			// failure response built from the token is returned instead of null.
			AuthStrategy<T, ?> strategy = AuthStrategyFactory.createStrategy(
					evaluationContext.getIdentityContext(),
					evaluationContext.getSupplierContext(),
					token, clazz,
					s -> supportedTypes.contains(s.getType()),
					converter);
			response = strategy == null
					? buildFailureResponse(token, clazz)
					: strategy.authenticate(token,
					evaluationContext.getIdentityContext());
			return response == null
					? buildFailureResponse(token, clazz)
					: response;
		} finally {
			if (response == null || !response.isAuthenticated()) {
				failRequest(parentAppFinder, evaluationContext);
			}
		}
	}

	private static <T> AuthStrategyResponse buildFailureResponse(T token, Class<T> clazz) {
		String incomingToken = "";
		if (token != null) {
			// A JWT is reported by its original serialized text, any other token by toString; a
			// null token leaves incomingToken at its initial value.
			incomingToken = clazz == JWT.class
					? ((JWT)token).getParsedString()
					: token.toString();
		}
	    return new AuthStrategyResponse.ResponseBuilder().withIsAuthenticated(false)
	            .withIncomingToken(incomingToken)
	            .build();
	}
	
	private static void failRequest(AppFinder parentAppFinder, EvaluationContext context) {
		context.setFailure(parentAppFinder.getClass());
	}
	
	/**
	 * {@link AuthStrategy.AuthStrategyConverter} implementation to convert from local
	 * introspection OAuth2 auth strategy to remote introspection OAuth2 auth strategy
	 * (using {@code AuthStrategy<String, ?>} interface).
	 * Converts from {@link OAuth2LocalIntrospectionStrategy} to
	 * {@link OAuth2RemoteIntrospectionAuthStrategy}.
	 */
	private static class OAuth2LocalToRemoteConverter
			implements AuthStrategy.AuthStrategyConverter<OAuth2RemoteIntrospectionAuthStrategy, String> {
	
		@Override
		public OAuth2RemoteIntrospectionAuthStrategy convert(AuthStrategy strategy) {
			// Only local introspection strategies convert, keeping client id, audience, auth
			// server alias and supplier context and adding -converted to the name; others yield
			// null.
			if (strategy instanceof OAuth2LocalIntrospectionStrategy) {
				OAuth2LocalIntrospectionStrategy s = (OAuth2LocalIntrospectionStrategy) strategy;
				return new OAuth2RemoteIntrospectionAuthStrategy.Builder()
						.withClientId(s.getClientId())
						.withAudience(s.getAudience())
						.withName(s.getName()+"-converted")
						.withAuthServerAlias(s.getAuthServerAlias())
						.withSupplierContext(s.getSupplierContext())
						.build();
			}
			return null;
		}
	}
}
