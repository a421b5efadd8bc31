package com.zallador.pg.utils;

import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTParser;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;

import java.text.ParseException;

/**
 * Util class for IAM runtime operations.
 */
public class IAMUtility {

	/**
	 * Checks if the bearer token is opaque or not. A missing or empty token is
	 * treated as opaque.
	 *
	 * @param identityContext
	 *
	 * @return the boolean value.
	 */
	public static boolean isOpaqueBearerToken(IdentityContext identityContext) {
		// A null or empty token, or one JWTParser cannot parse, counts as opaque.
		return (identityContext.getBearerToken() == null || identityContext.getBearerToken().isEmpty())
				|| getJWT(identityContext.getBearerToken()) == null;
	}

	/**
	 * Parses the bearer token and returns the JWT, or null if it is not a JWT.
	 *
	 * @param token
	 *
	 * @return the JWT payload.
	 */
	public static JWT getJWT(String token) {
		try {
			// Only ParseException is mapped to null; other exceptions reach the caller.
			return JWTParser.parse(token);
		} catch (ParseException e) {
			return null;
		}
	}
}
