/*
 * Enforces an OpenID authorization policy on a bearer token. mediate tags the context with the
 * OpenID claims scheme, then either marks the request unauthenticated when no token is present, or
 * runs the token through a strategy from the strategy factory, first as a parsed JWT and then as
 * raw text. The strategy response is kept on the context, a rejected token raises a 401 policy
 * violation, and whenever a token was present the Authorization header is moved into a context
 * property.
 */
package com.zallador.pg.mediators;

import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.identity.IIdentityContextCreator;
import com.zallador.pg.security.strategy.AuthStrategyFactory;
import com.zallador.pg.utils.BaseIAMUtility;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.IAMUtility;
import com.zallador.pg.utils.MessageContextUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * This is mediator for API Gateway which evaluate OpenID Authorization Policy
 * 
 */
public class RequireOpenIDAuthMediator extends NamedAbstractMediator {
	private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(
			RequireOpenIDAuthMediator.class,
			ILoggerProvider.LoggingFacility.MEN_RUNTIME);
	
	private static final PGLogger logger = RequireOpenIDAuthMediator.LOG_RES
			.logger();

	public boolean mediate(MessageContext ctx) {
		
		BaseIAMUtility.addIdentityAuthSchemeInCtx((GatewayMessageContext)ctx, IdentifierType.openIdClaims);
		boolean validated = false;
		boolean skipEventPublish = false;
		
		String bearerToken = HttpUtils.getBearerToken(ctx);
		// With no token the method sets 401 and skips event publishing but returns false instead
		// of throwing, so the caller must act on the result.
		if (StringUtils.isEmpty(bearerToken)) {
			setStatusCode(ctx);
			skipEventPublish = true;
			MessageContextUtils.setProperty(ctx, "SKIP_EVENT_PUBLISH", skipEventPublish);
		} else {
			try {

				JWT incomingToken = IAMUtility.getJWT(bearerToken);

				IIdentityContextCreator contextCreator = (IIdentityContextCreator) 
						BeanConfigUtil.getInstance().getBean("identityContextCreator");
				IdentityContext context = contextCreator.create(ctx);
								
				AuthStrategyResponse response = null;
				// When getJWT gives null only the raw string is tried; when a parsed JWT is
				// rejected, the raw string gets a second attempt.
				if (incomingToken != null) {
					response = authenticate(context, incomingToken, JWT.class);
					if (!response.isAuthenticated()) {
						response = authenticate(context, bearerToken, String.class);
					}
				} else {
					response = authenticate(context, bearerToken, String.class);
				}

				// Stored whether or not the token authenticated.
				MessageContextUtils.setProperty(ctx,
						"gateway.authResponse", response);

				if (!response.isAuthenticated()) {
					setStatusCode(ctx);
					throw getPolicyViolationException(ctx, this.getClass(), "0102.0005", new Object[0]);
				}

				validated = true;
			} finally {
				// Runs on success and on failure alike, so afterwards the original header is
				// available only through INCOMING_AUTHORIZATION_HEADER and is removed from the
				// request headers.
				String authHeader = HttpUtils.getAuthorizationHeader(ctx);
				if (ctx != null && StringUtils.isNotEmpty(authHeader)) {
					ctx.setProperty(
							"INCOMING_AUTHORIZATION_HEADER",
							authHeader);
					HttpUtils.removeHeader(HttpUtils.getRequestHeaders(ctx),
							"Authorization");
				}
			}
		}

		// Reached only on success or with no token; a rejected token leaves through the exception
		// before this.
		MessageContextUtils.setProperty(ctx, "SKIP_EVENT_PUBLISH", skipEventPublish);
		
		return validated;
	}
	
	/**
	 * The strategy filter accepts every candidate; when no strategy exists or it returns null, a
	 * failure response carrying the token is built, so callers never receive null.
	 */
	private <T> AuthStrategyResponse authenticate(IdentityContext context, T token, Class<T> clazz) {

		AuthStrategy<T, ?> strategy = AuthStrategyFactory.createStrategy(context,
				ConfigProvider.getInstance().getSupplierContext(), token, clazz,
				s -> true,
				null);

		if (strategy == null) {
			return buildFailureResponse(token, clazz);
		}

		AuthStrategyResponse response = strategy.authenticate(token, context);

		if (response == null) {
			response = buildFailureResponse(token, clazz);
		}
		return response;
	}	
	
	private <T> AuthStrategyResponse buildFailureResponse(T token, Class<T> clazz) {
		// A JWT is recorded in its serialized form via getParsedString; any other type uses
		// toString.
		if (clazz == JWT.class) {
			return new AuthStrategyResponse.ResponseBuilder()
					.withIsAuthenticated(false)
					.withIncomingToken(((JWT)token).getParsedString())
					.build();
		} else {
			return new AuthStrategyResponse.ResponseBuilder()
					.withIsAuthenticated(false)
					.withIncomingToken(token.toString())
					.build();
		}
	}
	
	private void setStatusCode(MessageContext ctx) {
		Integer statusCode = 401;
		MessageContextUtils.setProperty(ctx,
				"pg.enforce.statusCode",
				statusCode);
	}	

}
