/*
 * Auth strategy for JWTs signed with an RSA algorithm: it claims tokens whose algorithm starts
 * with RS and whose issuer matches the configured auth server, and hands them to the RS validator
 * wrapped in a plain JWTAccessToken. Unlike the HMAC variant it holds no secret, so its lifecycle
 * hooks are the base no-ops. Jackson builds instances through the nested Builder, which fills in
 * an id and the validator when they are missing.
 */
package com.zallador.apigateway.core.security.jwt;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.zallador.apigateway.api.NonGatewayEntitySupplierType;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.text.ParseException;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = JWTRSAuthStrategy.Builder.class)
public class JWTRSAuthStrategy extends JWTAuthStrategy<JWTRSAuthStrategy> {

    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
            .getLoggingResources(JWTRSAuthStrategy.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    private static final ILogger logger = LOG_RES.logger();

    public JWTRSAuthStrategy(String id, String name, String description, String authServer, String audience,
            SupplierContext supplierContext,
            TokenValidator<? extends JWTValidationResponse, ? super JWTAccessToken, JWT> tokenValidator) {
        super(AuthStrategy.Type.JWT_RSA, id, name, description, authServer, audience, supplierContext, tokenValidator);
    }

    /**
     * Claims are parsed before the null checks so the given and configured issuer can be traced;
     * for example alg RS256 with iss equal to getIssuer() is applicable, while HS256, a null alg
     * or iss, a differing issuer, or a parse failure is not.
     */
    @Override
    public boolean isApplicable(JWT data) {

        try {
            JWTClaimsSet claimSet = data.getJWTClaimsSet();
            logger.traceString("Given Issuer: " + claimSet.getIssuer() + " configured Issuer:" + getIssuer());

            if (data.getHeader().getAlgorithm() == null || claimSet.getIssuer() == null) {
                logger.traceString("Either algorithem is null or issuer is null");
                return false;
            }

            if (!data.getHeader().getAlgorithm().getName().startsWith("RS")
                    || !data.getJWTClaimsSet().getIssuer().equals(getIssuer()))
                return false;
        } catch (ParseException e) {
            logger.debugString(() -> "Exception while processing JWT " + e.getMessage());
            return false;
        }
        return true;
    }

    /**
     * Replaces any validator given at construction with the one the new context supplies for
     * JWT_RS_VALIDATOR.
     */
    @Override
    public void setSupplierContext(SupplierContext supplierContext) {
        this.supplierContext = supplierContext;
        this.tokenValidator = supplierContext
                .getSupplier(NonGatewayEntitySupplierType.JWT_RS_VALIDATOR, TokenValidator.class).apply(null);
    }

    /**
     * Only the token, identity context, alias name and configured audience are passed, and the
     * response is mapped by buildResponse.
     */
    @Override
    public AuthStrategyResponse authenticate(JWT jwt, IdentityContext app) {
        JWTValidationResponse jwtValidationResponse = tokenValidator
                .validate(new JWTAccessToken(app, supplierContext, jwt, authServerAlias, this.getAudience()));

        return buildResponse(jwtValidationResponse);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder
    public static class Builder extends JWTAuthStrategy.JWTAuthStrategyBuilder<Builder, JWTRSAuthStrategy> {

        @Override
        public Builder getThis() {
            return this;
        }

        /**
         * This builder adds no fields of its own, so nothing beyond copyAttributes is copied; the
         * token validator is not carried over, and build looks it up again.
         */
        @Override
        public Builder newInstance() {
            Builder builder = new Builder();
            builder.copyAttributes(this);
            return builder;
        }

        /**
         * Generates an id when none is set and, when no validator was given, takes the RS
         * validator from the supplier context; with neither present the validator stays null.
         */
        @Override
        public JWTRSAuthStrategy build() {
            if (id == null || id.isEmpty())
                id = PGUuidStringGenerator.generate();
            if (tokenValidator == null && supplierContext != null)
                this.tokenValidator = supplierContext
                        .getSupplier(NonGatewayEntitySupplierType.JWT_RS_VALIDATOR, TokenValidator.class).apply(null);
            return new JWTRSAuthStrategy(id, name, description, authServerAlias, audience, supplierContext,
                    tokenValidator);
        }
    }
}
