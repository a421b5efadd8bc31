/*
 * Checks that a configured strategy builder, copied with newInstance, still builds a strategy that
 * carries the original's settings: the secret for the OAuth2 HS builder, the audience for the JWT
 * HS builder.
 */
package com.zallador.apigateway.core.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import com.zallador.apigateway.api.model.GatewaySecret;
import com.zallador.apigateway.core.security.jwt.JWTHSAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2HSAuthStrategy;

/** A copied builder (newInstance) builds the same strategy as the one it was copied from. */
public class StrategyBuilderCopyTest {

	@Test
	public void oauth2HsCopyKeepsTheSecret() {
		GatewaySecret secret = new GatewaySecret("c2VjcmV0");
		OAuth2HSAuthStrategy.Builder builder = new OAuth2HSAuthStrategy.Builder().withId("s1").withSecret(secret);
		// assertSame rather than assertEquals: the copy must pass on the very same secret object,
		// not an equal one.
		assertSame(secret, builder.newInstance().build().getSecret());
	}

	@Test
	public void jwtHsCopyKeepsTheAudience() {
		JWTHSAuthStrategy.Builder builder = new JWTHSAuthStrategy.Builder().withId("j1").withAudience("api");
		assertEquals("api", builder.newInstance().build().getAudience());
	}
}
