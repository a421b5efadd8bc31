/*
 * Authenticates JWTs signed with an HMAC shared secret. The secret is turned into a JWK source
 * once, at construction. isApplicable claims a token only when its algorithm name starts with HS
 * and its issuer equals the configured one. authenticate checks the signature through a shared
 * Nimbus processor, applies the audience and expiry checks from the base class, and reports the
 * outcome through buildResponse.
 */
package com.zallador.apigateway.core.security.jwt;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.source.ImmutableSecret;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.AudienceMatcher;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.PGUuidStringGenerator;
import com.zallador.pg.utils.Utils;

import java.text.ParseException;
import java.util.function.Supplier;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = JWTHSAuthStrategy.Builder.class)
public class JWTHSAuthStrategy extends JWTAuthStrategy<JWTHSAuthStrategy> {

    private final static PGLoggingResources LOG_RES = new PGLoggingResources(JWTHSAuthStrategy.class,
            ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
    private final static PGLogger logger = LOG_RES.logger();

    /**
     * The secret is kept as given, while source holds its byte form for signature checks.
     */
    private final String secret;
    /**
     * All calls share this one processor instance, which is why authenticate locks it while it
     * sets the key selector and processes the token.
     */
    private final ConfigurableJWTProcessor jwtProcessor = new DefaultJWTProcessor();
    private JWKSource source;

    public JWTHSAuthStrategy(String id, String name, String description, String authServerAlias,
                             String audience, String secret, Supplier<String> issuerSupplier, AudienceMatcher audienceMatcher) {
        super(AuthStrategy.Type.JWT_HSA, id, name, description, authServerAlias, audience, issuerSupplier, audienceMatcher);
        this.secret = secret;
        // Any failure while converting the secret, including a null secret, is only logged and
        // leaves source null.
        try {
            this.source = new ImmutableSecret(secret.getBytes(Utils.getAPIGatewayCharsetEncoding()));
        } catch (Exception e) {
            logger.debugStackTrace("error occured while converting secret", e);
        }
    }


    public String getSecret() {
        return this.secret;
    }

    @Override
    public boolean isApplicable(JWT data) {
        try {
            // Both the header algorithm and the issuer claim must be present. For example, HS256
            // with an iss equal to getIssuer() matches, while RS256, or a null configured issuer,
            // does not.
            if (data.getHeader().getAlgorithm() != null && data.getJWTClaimsSet().getIssuer() != null) {
                if (data.getHeader().getAlgorithm().getName().startsWith("HS") && data.getJWTClaimsSet().getIssuer().equals(getIssuer()))
                    return true;
            }
        } catch (ParseException e) {
            logger.debugString("Exception while parsing JWT " + e.getMessage());
            return false;
        }
        return false;
    }

    @Override
    public AuthStrategyResponse authenticate(JWT jwt, IdentityContext app) {

        try {
            logger.traceString("JWT: " + jwt);

            // The selector accepts keys from the secret source only for the algorithm named in the
            // token's own header.
            JWSKeySelector keySelector = new JWSVerificationKeySelector((JWSAlgorithm) jwt.getHeader().getAlgorithm(), source);
            // The lock stops another thread from swapping the selector between setting it and
            // processing this token.
            synchronized (jwtProcessor) {
                jwtProcessor.setJWSKeySelector(keySelector);

                // process throws when the signature or the processor's own checks fail; control
                // then goes to the catch and yields an unauthenticated response.
                jwtProcessor.process(jwt, null);
            }

            // The audience is checked before the expiry and both must pass; otherwise control
            // falls through to the failure response.
            if (matchAudience(jwt.getJWTClaimsSet().getAudience(), app) && verifyExpiry(jwt.getJWTClaimsSet())) {
                logger.traceString("JWT HSA Authentication successful");
                return buildResponse(jwt, true);
            }
        } catch (BadJOSEException | JOSEException | ParseException | IllegalArgumentException e) {
            logger.debugString("Exception while authenticating JWT " + e.getMessage());
        }
        logger.traceString("JWT HSA Authentication failed");
        return buildResponse(jwt, false);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder
    public static class Builder extends JWTAuthStrategyBuilder<Builder, JWTHSAuthStrategy> {

        private String secret;

        @Override
        public Builder getThis() {
            return this;
        }

        @Override
        public Builder newInstance() {
            Builder builder = new Builder();
            builder.copyAttributes(this);
            builder.secret = this.secret;
            return builder;
        }

        public Builder withSecret(String clientSecret) {
            this.secret = clientSecret;
            return this;
        }

        @Override
        public JWTHSAuthStrategy build() {
            // A null or empty id is replaced with a generated one before construction.
            if (id == null || id.isEmpty()) {
                this.id = PGUuidStringGenerator.generate();
            }
            return new JWTHSAuthStrategy(id, name, description, authServerAlias, audience, secret, issuerSupplier, audienceMatcher);
        }

    }
}
