/*
 * Defines the OpenID Connect strategy variant tagged OPENID_CONNECT_RSA. It hands token checks to
 * a JWTRSAuthStrategy that is given an issuer supplier and a certificate supplier mapping one
 * string to another. Jackson builds it through the nested Builder, whose build() fills in an id
 * when needed and passes the builder's fields to the constructor. The constructor creates two
 * JWTRSAuthStrategy instances: one goes to the superclass for isApplicable and authenticate, and
 * the other is kept here only to answer getJwksUri.
 */
package com.zallador.apigateway.core.security.openid;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.core.security.AudienceMatcher;
import com.zallador.apigateway.core.security.jwt.JWTRSAuthStrategy;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(
        ignoreUnknown = true)
@JsonDeserialize(
        builder = OpenIDConnectRSAuthStrategy.Builder.class)
public class OpenIDConnectRSAuthStrategy extends OpenIDConnectAuthStrategy<OpenIDConnectRSAuthStrategy> {

    /**
     * A separate instance from the superclass's jwtAuthStrategy; only getJwksUri reads it.
     */
    private final JWTRSAuthStrategy jwtrsAuthStrategy;


    public OpenIDConnectRSAuthStrategy(String strategyId, String name, String description, String authServerAlias,
                                       String clientId, String audience, DynamicClientRegistrationConfig dcrConfig,
                                       ClientRegistration clientRegistration, Supplier<String> issuerSupplier,
                                       Function<String, String> certificateSupplier, AudienceMatcher audienceMatcher,
                                       BiFunction<String[], String, Boolean> scopeMatcher, Builder builder) {
        super(AuthStrategy.Type.OPENID_CONNECT_RSA, strategyId, name, description, authServerAlias, clientId,
              audience, dcrConfig, new JWTRSAuthStrategy(strategyId, name, description, authServerAlias,
                                                                                 audience, issuerSupplier,
                                                                                 certificateSupplier, audienceMatcher),
              clientRegistration, scopeMatcher, builder);
        jwtrsAuthStrategy = new JWTRSAuthStrategy(strategyId, name, description, authServerAlias, clientId,
                                                  issuerSupplier, certificateSupplier, audienceMatcher);
    }


    /**
     * JsonIgnore keeps this derived value out of serialized JSON; the URI comes entirely from the
     * held delegate.
     */
    @JsonIgnore
    public String getJwksUri() {
        return jwtrsAuthStrategy.getJwksUri();
    }


    @JsonIgnoreProperties(
            ignoreUnknown = true)
    @JsonPOJOBuilder
    public static class Builder extends OpenIDConnectAuthBuilder<Builder, OpenIDConnectRSAuthStrategy> {


        /**
         * Handed to both JWTRSAuthStrategy instances that the constructor creates; the strategy
         * itself keeps no field for it.
         */
        protected Function<String, String> certificateSupplier;


        @Override
        public Builder getThis() {
            return this;
        }


        @Override
        public Builder newInstance() {
            // Shared attributes come from copyAttributes, and the certificate supplier is copied
            // by hand because the base builder does not know about it.
            Builder builder = new Builder();
            builder.copyAttributes(this);
            builder.certificateSupplier = certificateSupplier;
            return builder;
        }


        public Builder withCertificateSupplier(Function<String, String> certificateSupplier) {
            this.certificateSupplier = certificateSupplier;
            return this;
        }


        @Override
        public OpenIDConnectRSAuthStrategy build() {
            // Same id rule as the HS builder: a null or empty id is replaced by a generated one
            // and stored back in this builder.
            if (id == null || id.isEmpty()) {
                id = PGUuidStringGenerator.generate();
            }
            return new OpenIDConnectRSAuthStrategy(id, name, description, authServerAlias, clientId, audience,
                                                   dcrConfig, clientRegistration, issuerSupplier, certificateSupplier,
                                                   audienceMatcher, scopeMatcher, this);
        }
    }
}
