/*
 * Authenticates JWTs signed with RSA keys that are fetched by key id. isApplicable accepts tokens
 * whose algorithm name starts with RS and whose issuer matches the configured one. authenticate
 * re-parses the token as a signed JWT and asks the certificate supplier for the key matching the
 * header's key id. It then verifies the signature and applies the base audience and expiry checks.
 * By default the certificate comes from the authentication manager bean, using the issuer and the
 * JWKS URI read from the auth-server alias.
 */
package com.zallador.apigateway.core.security.jwt;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.nimbusds.jose.crypto.RSASSAVerifier;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.AudienceMatcher;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IAuthenticationManager;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.text.ParseException;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.commons.lang.StringUtils;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = JWTRSAuthStrategy.Builder.class)
public class JWTRSAuthStrategy extends JWTAuthStrategy<JWTRSAuthStrategy> {

    private final static PGLoggingResources LOG_RES = new PGLoggingResources(JWTRSAuthStrategy.class,
            ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
    private final static PGLogger logger = LOG_RES.logger();

    /**
     * Holds the last JWKS URI read from the auth-server alias; getJwksUri refreshes it on each
     * call.
     */
    private String jwksUri;
    private final Function<String, String> certificateSupplier;

    public JWTRSAuthStrategy(String id, String name, String description, String authServerAlias,
                             String audience, Supplier<String> issuerSupplier, Function<String, String> certificateSupplier, AudienceMatcher audienceMatcher) {
        super(AuthStrategy.Type.JWT_RSA, id, name, description, authServerAlias, audience, issuerSupplier, audienceMatcher);
        // A null supplier falls back to the lookup through the authentication manager.
        if (certificateSupplier != null) {
            this.certificateSupplier = certificateSupplier;
        } else {
            this.certificateSupplier = getCertificateSupplier();
        }
    }

    @JsonIgnore
    public Function<String, String> getCertificateSupplier() {
        // The bean is resolved on each call and receives the current issuer, the JWKS URI and the
        // token's key id.
        return (keyId) -> {
            IAuthenticationManager authenticationManager = (IAuthenticationManager) BeanConfigUtil.getInstance().getBean("authenticationManager");
            return authenticationManager.getCertificate(getIssuer(), getJwksUri(), keyId);
        };
    }

    @Override
    public boolean isApplicable(JWT data) {
        try {
            JWTClaimsSet claimsSet = data.getJWTClaimsSet();
            logger.traceString("Given Issuer: " +claimsSet.getIssuer()  + " configured Issuer:" + getIssuer());
            // A missing algorithm or issuer claim rejects the token before the prefix check. For
            // example, RS256 with a matching iss is accepted, but PS256 or HS256 is not.
            if(data.getHeader().getAlgorithm() == null || claimsSet.getIssuer() == null) {
                logger.traceString("Either algorithem is null or issuer is null");
                return false;
            }
            if (data.getHeader().getAlgorithm().getName().startsWith("RS") &&
                    data.getJWTClaimsSet().getIssuer().equals(getIssuer())) {
                return true;
            }
        } catch (ParseException e) {
            logger.debugString("Exception while processing JWT " +  e.getMessage());
            return false;
        }
        return false;
    }

    @JsonIgnore
    public String getJwksUri() {
        // The field is overwritten only when the alias has a local introspection config; otherwise
        // the previously read value is returned.
        AuthServerAlias authServer = getAuthServer();
        if (authServer != null) {
            if (authServer.getLocalIntrospectionConfig() != null) {
                jwksUri = authServer.getLocalIntrospectionConfig().getJwksuri();
            }
        }
        // A blank result is only logged, and the caller still receives it.
        if (StringUtils.isBlank(jwksUri)) {
            logger.debugString("JwksUri is blank, authentication might fail");
        }
        return jwksUri;
    }

    @Override
    public AuthStrategyResponse authenticate(JWT jwt, IdentityContext app) {

        try {
            logger.debugString("Authenticating jwt as JWT RSA.");
            // Parsing the serialized form gives a SignedJWT, whose header key id selects the key
            // and which can run signature verification.
            SignedJWT signedJWT = SignedJWT.parse(jwt.getParsedString());
            // The supplier's string is parsed as a JWK; a null or malformed value throws and leads
            // to the failure response.
            final RSAKey rsaKey = RSAKey.parse(certificateSupplier.apply(signedJWT.getHeader().getKeyID()));
            final RSASSAVerifier verifier = new RSASSAVerifier(rsaKey);

            // The checks short-circuit in order: signature first, then audience, then expiry.
            if (signedJWT.verify(verifier) && matchAudience(jwt.getJWTClaimsSet().getAudience(), app) && verifyExpiry(jwt.getJWTClaimsSet())) {

                logger.debugString("JWT RSA Authentication successful");
                return buildResponse(jwt, true);
            }
        } catch (Exception e) {
            logger.debugString("Exception while verifying JWT Token " + e.getMessage());
        }
        logger.debugString("JWT RSA Authentication unsuccessful");

        return buildResponse(jwt, false);
    }


    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder
    public static class Builder extends JWTAuthStrategyBuilder<Builder, JWTRSAuthStrategy> {

        protected Function<String, String> certificateSupplier;

        @Override
        public Builder getThis() {
            return this;
        }

        @Override
        public Builder newInstance() {
            Builder builder = new Builder();
            builder.copyAttributes(this);
            builder.certificateSupplier = this.certificateSupplier;
            return builder;
        }

        public Builder withCertificateSupplier(Function<String, String> certificateSupplier) {
            this.certificateSupplier = certificateSupplier;
            return this;
        }

        @Override
        public JWTRSAuthStrategy build() {

            // A null or empty id is replaced with a generated one.
            if (id == null || id.isEmpty()) {
                this.id = PGUuidStringGenerator.generate();
            }
            return new JWTRSAuthStrategy(id, name, description, authServerAlias, audience, issuerSupplier, certificateSupplier, audienceMatcher);
        }

    }
}
