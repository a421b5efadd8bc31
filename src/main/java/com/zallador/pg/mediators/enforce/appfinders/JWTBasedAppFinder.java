/*
 * Resolves and authenticates client applications from the claims of an incoming JWT bearer token
 * for the jwtClaims identifier type, through one shared instance. identify acts only when the
 * evaluated expression carries a jwtClaims parameter. authenticate parses the bearer token and
 * validates it with a strategy from AuthStrategyFactory, limited to the JWT HS and RS types and
 * given a converter from OpenID Connect strategies. authorize then checks the identified
 * application. authenticate stores its AuthStrategyResponse on every path that returns, and
 * authorize fails without one, so authenticate must run first.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.core.security.jwt.JWTAuthStrategy;
import com.zallador.apigateway.core.security.jwt.JWTHSAuthStrategy;
import com.zallador.apigateway.core.security.jwt.JWTRSAuthStrategy;
import com.zallador.apigateway.core.security.openid.OpenIDConnectHSAuthStrategy;
import com.zallador.apigateway.core.security.openid.OpenIDConnectRSAuthStrategy;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;
import com.zallador.pg.security.strategy.AuthStrategyFactory;
import com.zallador.pg.utils.BaseIAMUtility;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.IAMUtility;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.synapse.MessageContext;

/**
 * This is an app finder that is based on claims that are available in a JWT incoming
 * token, using an appropriate Auth Strategy.
 * Currently, it supports only JWT tokens signed with HS or RS.
 */
public final class JWTBasedAppFinder extends ClaimsBasedAppFinder {
	
	/**
	 * Strategy types accepted by the predicate handed to AuthStrategyFactory.createStrategy;
	 * filled once by the static block below and only read afterwards.
	 */
	private static final Set<AuthStrategy.Type> supportedTypes = new HashSet<>();
	static {
		supportedTypes.add(AuthStrategy.Type.JWT_HSA);
		supportedTypes.add(AuthStrategy.Type.JWT_RSA);
	}
	
	private static final ILoggingResources LOG_RES = ConfigProvider
			.getInstance().getLoggingProvider()
			.getLoggingResources(JWTBasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);
	private static final ILogger iamLogger = LOG_RES.logger();
	/**
	 * Handed to the factory on each strategy lookup so that OpenID Connect HS and RS strategies
	 * can be turned into their JWT counterparts.
	 */
	private static final JWTOAuth2ToJWTConvertor converter = new JWTOAuth2ToJWTConvertor();
	private static final JWTBasedAppFinder instance = new JWTBasedAppFinder();
	
	public static JWTBasedAppFinder getInstance() {
		return instance;
	}
	
	private JWTBasedAppFinder() {
		super(IdentifierType.jwtClaims);
	}
	
	@Override
	public boolean identify(EvaluationContext context) {
		DefaultParameter parameter = context.getExpression().getParameter(IdentifierType.jwtClaims, DefaultParameter.class);
		// Without a jwtClaims parameter this finder does not apply, so it reports success instead
		// of blocking the evaluation.
		if (parameter == null) { return true; }
		BaseIAMUtility.addIdentityAuthSchemeInCtx(context.getMessageContext(), IdentifierType.jwtClaims);
		// The inherited two-argument identify records its outcome in the context, which is then
		// read back.
		identify(context, parameter);
		return context.isSuccessful();
	}
	
	@Override
	public boolean authenticate(EvaluationContext context, AppFinder.Phase phase) {
		// The pre- and post-authentication phases are no-ops here; validation happens only in the
		// remaining phase.
		if (phase == AppFinder.Phase.PRE_AUTHENTICATE || phase == AppFinder.Phase.POST_AUTHENTICATE) {
			return true;
		}
		BaseIAMUtility.addIdentityAuthSchemeInCtx(context.getMessageContext(), IdentifierType.jwtClaims);
		// Never set to true in this method, so every path writes false to SKIP_EVENT_PUBLISH.
		boolean skipEventPublish = false;
		AuthStrategyResponse response = null;
		String token = context.getIdentityContext().getBearerToken();
		if(CollectionUtils.isBlank(token)) {
			iamLogger.traceString("Bearer token is empty");
			context.setUnauthorizedFailure(getClass());
			context.getMessageContext().setProperty("SKIP_EVENT_PUBLISH", skipEventPublish);
			context.setAuthStrategyResponse(buildFailureResponse(token));
			return false;
		}
		// A null result means the bearer text could not be parsed as a JWT, and the request fails
		// as unauthorized.
		JWT incomingToken = IAMUtility.getJWT(context.getIdentityContext().getBearerToken());
		if(incomingToken == null){
			iamLogger.traceString("Bearer token is not a valid JWT");
			context.getMessageContext().setProperty("SKIP_EVENT_PUBLISH", skipEventPublish);
			failRequest(context, context.getIdentityContext().getBearerToken());
			context.setAuthStrategyResponse(buildFailureResponse(context.getIdentityContext().getBearerToken()));
			return false;
		}
		// The predicate keeps only JWT_HSA and JWT_RSA strategies; a null result means none was
		// found for this token.
		AuthStrategy<JWT, ?> strategy = AuthStrategyFactory.createStrategy(
				context.getIdentityContext(),
				context.getSupplierContext(),
				incomingToken, JWT.class,
				s -> supportedTypes.contains(s.getType()),
				converter);
		if(strategy == null) {
			iamLogger.traceString("No matching strategies found for the given JWT");
			context.getMessageContext().setProperty("SKIP_EVENT_PUBLISH", skipEventPublish);
			failRequest(context, context.getIdentityContext().getBearerToken());
			context.setAuthStrategyResponse(buildFailureResponse(context.getIdentityContext().getBearerToken()));
			return false;
		}
		// A rejected token marks the context unauthorized but still falls through, so the response
		// is stored and the header handling runs either way; the return is the context's overall
		// success.
		response = strategy.authenticate(incomingToken, context.getIdentityContext());
		if(!response.isAuthenticated()) {
			iamLogger.traceString("JWT authentication  failed");
			failRequest(context, context.getIdentityContext().getBearerToken());
		} else {
			iamLogger.traceString("JWT authentication succeeded");
		}
		// The Authorization header is captured into INCOMING_AUTHORIZATION_HEADER first and only
		// then removed from the request headers.
		if (context.getMessageContext() != null) {
			context.getMessageContext().setProperty("INCOMING_AUTHORIZATION_HEADER",
					AppFinderUtil.getAuthorizationHeader(context));
			RuntimeHttpUtils.removeHeader(
					RuntimeHttpUtils.getRequestHeaders((org.apache.synapse.MessageContext) context.getMessageContext()),
					"Authorization");
		}
		context.getMessageContext().setProperty("SKIP_EVENT_PUBLISH", skipEventPublish);
		context.setAuthStrategyResponse(response);
		return context.isSuccessful();
	}

	/**
	 * The token argument is not used; the failure is recorded only as an unauthorized failure
	 * tagged with this finder's class.
	 */
	private void failRequest(EvaluationContext context, String oAuth2Token) {
		context.setUnauthorizedFailure(getClass());
	}

	@Override
	public boolean authorize(EvaluationContext context) {
		AuthStrategyResponse response = context.getAuthStrategyResponse();
		// Every returning path of authenticate stores a response, so null here means authenticate
		// did not complete for this context.
		if (response == null) {
			iamLogger.traceString("No authentication response found, authentication may be unsuccessful");
			failRequest(context, context.getIdentityContext().getBearerToken());
			return false;
		}
		DefaultParameter parameter = context.getExpression().getParameter(IdentifierType.jwtClaims,
				DefaultParameter.class);
		if (parameter == null) { return true; }
		// Delegates the decision to AppFinderUtil using the parameter's identify type and the
		// application found during identification.
		if (!AppFinderUtil.authorizeApplication(context, parameter.getIdentifyType(), context.getIdentifiedApplication())) {
			iamLogger.traceString("JWT Authorization failed");
			failRequest(context, context.getIdentityContext().getBearerToken());
			return false;
		}
		iamLogger.traceString("JWT Authorization succeeded");
		return true;
	}
	
	/**
	 * Unauthenticated response carrying the raw token string, which may be blank here.
	 */
	private AuthStrategyResponse buildFailureResponse(String token) {
		return new AuthStrategyResponse.ResponseBuilder()
				.withIsAuthenticated(false)
				.withIncomingToken(token)
				.build();
	}
	
	@Override
	public List<AppFinder> identify(MessageContext ctx, Collection<IdentifierType> identifiers) {
		// The message context is not consulted; only the requested identifier types decide whether
		// this finder is offered.
		if (identifiers.contains(IdentifierType.jwtClaims)) {
			return Collections.singletonList(instance);
		}
		return Collections.emptyList();
	}
	
	/**
	 * {@link AuthStrategy.AuthStrategyConverter} implementation that converts
	 * OpenIDConnect strategies to the corresponding JWT strategies.
	 */
	public static class JWTOAuth2ToJWTConvertor implements AuthStrategy.AuthStrategyConverter {
	
		@Override
		public JWTAuthStrategy convert(AuthStrategy strategy) {
			// An OpenID Connect HS strategy becomes a JWT HS strategy with the same audience,
			// secret, auth server alias and supplier context; a strategy named idp becomes
			// idp-converted.
			if (strategy instanceof OpenIDConnectHSAuthStrategy) {
				OpenIDConnectHSAuthStrategy s = (OpenIDConnectHSAuthStrategy) strategy;
				return new JWTHSAuthStrategy.Builder()
						.withAudience(s.getAudience())
						.withName(s.getName()+"-converted")
						.withSecret(s.getSecret())
						.withAuthServerAlias(s.getAuthServerAlias())
						.withSupplierContext(s.getSupplierContext())
						.build();
			}
			// The RS variant copies the same fields except the secret; any other strategy type
			// yields null.
			if (strategy instanceof OpenIDConnectRSAuthStrategy) {
				OpenIDConnectRSAuthStrategy s = (OpenIDConnectRSAuthStrategy) strategy;
				return new JWTRSAuthStrategy.Builder()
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
