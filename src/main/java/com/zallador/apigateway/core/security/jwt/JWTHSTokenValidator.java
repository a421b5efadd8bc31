/*
 * Verifies an HMAC-signed JWT against the secret carried by a JWTHSAccessToken and, when the token
 * names audiences, requires one of them to match the API. Any other access token type, a missing
 * secret, a signature or parse failure, or an unmatched audience yields a response with
 * authenticated set to false. Responses come from JWTRSTokenValidator.buildResponse, and claims
 * and the raw token are filled in only after signature processing has succeeded.
 */
package com.zallador.apigateway.core.security.jwt;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.ImmutableSecret;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.apigateway.core.security.oauth2.OAuth2JWTTokenValidator;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;

import java.io.UnsupportedEncodingException;
import java.text.ParseException;

public class JWTHSTokenValidator implements TokenValidator<JWTValidationResponse, JWTAccessToken, JWT> {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(JWTHSTokenValidator.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    private static final ILogger logger = LOG_RES.logger();

    /**
     * One processor is shared by all calls, so its key selector is per-call state guarded by the
     * synchronized block in validate.
     */
    private final ConfigurableJWTProcessor jwtProcessor;

    public JWTHSTokenValidator() {
        this.jwtProcessor = new DefaultJWTProcessor();
    }

    @Override
    public JWTValidationResponse validate(JWTAccessToken accessToken) {
        logger.traceString("Validating JWT using HSA");
        JWTClaimsSet claimSet = null;
        String incomingToken = null;
        String audience = null;
        try {
            if (accessToken instanceof JWTHSAccessToken) {
                JWTHSAccessToken at = (JWTHSAccessToken) accessToken;
                if (at.getSecret() == null) {
                    logger.traceString("HMAC Secret is not given. JWT HSA Authentication failed");
                    return JWTRSTokenValidator.buildResponse(claimSet, incomingToken, audience, false);
                }

                // The secret's bytes in the gateway charset form the HMAC key, and the key
                // selector accepts only the algorithm named in the token's own header.
                JWKSource keySource = new ImmutableSecret(
                        at.getSecret().getBytes(RuntimeHttpUtils.getAPIGatewayCharsetEncoding()));

                JWSKeySelector keySelector = new JWSVerificationKeySelector(
                        (JWSAlgorithm) at.getAccessToken().getHeader().getAlgorithm(), keySource);

                // Setting the selector and processing must happen together, or another thread
                // could swap in its own key between the two steps.
                synchronized (jwtProcessor) {
                    jwtProcessor.setJWSKeySelector(keySelector);

                    // Throws on a bad signature or rejected claims; the exception skips the rest
                    // and reaches the failure response with claims still null.
                    jwtProcessor.process(at.getAccessToken(), null);
                }

                claimSet = accessToken.getAccessToken().getJWTClaimsSet();
                incomingToken = accessToken.getAccessToken().getParsedString();

                // A token without an aud claim passes with a null audience; one with audiences
                // passes only when matchAPIAudience returns a match, which becomes the response
                // audience.
                if (CollectionUtils.neitherNullNorEmpty(claimSet.getAudience())) {
                    audience = JWTRSTokenValidator.matchAPIAudience(claimSet.getAudience(),
                            OAuth2JWTTokenValidator.getScopes(accessToken.getAccessToken()),
                            accessToken.getIdentityContext(), accessToken.getSupplierContext(),
                            accessToken.getAudience(),
                            OAuth2JWTTokenValidator.getScopeAuthServerName(accessToken));

                    if (audience == null) {
                        return JWTRSTokenValidator.buildResponse(claimSet, incomingToken, audience, false);
                    }
                }

                logger.traceString("JWT HSA Authentication successful");
                return JWTRSTokenValidator.buildResponse(claimSet, incomingToken, audience, true);
            }
        } catch (UnsupportedEncodingException | BadJOSEException | JOSEException | ParseException e) {
            logger.debugString(() -> "Exception while authenticating JWT " + e.getMessage());
        }

        logger.traceString("JWT HSA Authentication failed");
        return JWTRSTokenValidator.buildResponse(claimSet, incomingToken, audience, false);
    }
}
