/*
 * Defines an OpenID Connect authentication strategy that hands its token checks to a
 * JWTHSAuthStrategy built from the same identity settings plus a client secret. Jackson
 * deserializes it through the nested Builder, mapping JSON properties to its with-prefixed
 * setters, which is Jackson's default. build() passes the builder's fields to the constructor. The
 * constructor creates the delegate and passes it up to OpenIDConnectAuthStrategy, tagging the
 * strategy with type OPENID_CONNECT_HSA.
 */
package com.zallador.apigateway.core.security.openid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.core.security.AudienceMatcher;
import com.zallador.apigateway.core.security.jwt.JWTHSAuthStrategy;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.function.BiFunction;
import java.util.function.Supplier;

/**
 * NON_NULL leaves null fields, such as an unset client secret, out of serialized JSON, and unknown
 * properties are ignored when reading it.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(
        ignoreUnknown = true)
@JsonDeserialize(
        builder = OpenIDConnectHSAuthStrategy.Builder.class)
public class OpenIDConnectHSAuthStrategy extends OpenIDConnectAuthStrategy<OpenIDConnectHSAuthStrategy> {

    private final String clientSecret;


    public OpenIDConnectHSAuthStrategy(String strategyId, String name, String description,
                                       String authServerAlias, String clientId, String audience, String clientSecret,
                                       DynamicClientRegistrationConfig dcrConfig, ClientRegistration clientRegistration,
                                       Supplier<String> issuerSupplier, AudienceMatcher audienceMatcher,
                                       BiFunction<String[], String, Boolean> scopeMatcher, Builder builder) {
        // Only the delegate JWTHSAuthStrategy receives the client secret, together with the issuer
        // supplier and audience matcher; the superclass stores the delegate and routes
        // isApplicable and authenticate through it.
        super(AuthStrategy.Type.OPENID_CONNECT_HSA, strategyId, name, description, authServerAlias, clientId,
              audience, dcrConfig, new JWTHSAuthStrategy(strategyId, name, description,
                                                                                 authServerAlias,
                                                                                 audience, clientSecret,
                                                                                 issuerSupplier, audienceMatcher),
              clientRegistration, scopeMatcher, builder);
        // Kept here as well so getClientSecret can return it, because the superclass only holds
        // the delegate.
        this.clientSecret = clientSecret;
    }


    public String getClientSecret() {
        return clientSecret;
    }


    @JsonIgnoreProperties(
            ignoreUnknown = true)
    @JsonPOJOBuilder
    public static class Builder extends OpenIDConnectAuthBuilder<Builder, OpenIDConnectHSAuthStrategy> {

        private String clientSecret;


        @Override
        public Builder getThis() {
            return this;
        }


        public Builder withClientSecret(String clientSecret) {
            this.clientSecret = clientSecret;
            return this;
        }


        @Override
        public Builder newInstance() {
            // copyAttributes copies the shared attributes; the secret is copied by hand because
            // the base builder does not know about it.
            Builder builder = new Builder();
            builder.copyAttributes(this);
            builder.clientSecret = clientSecret;
            return builder;
        }


        @Override
        public OpenIDConnectHSAuthStrategy build() {
            // A null or empty id is replaced with a generated one and written back into this
            // builder, so later build() calls on the same builder reuse that id instead of
            // generating a new one.
            if (id == null || id.isEmpty()) {
                id = PGUuidStringGenerator.generate();
            }
            return new OpenIDConnectHSAuthStrategy(id, name, description, authServerAlias, clientId, audience,
                                                   clientSecret, dcrConfig, clientRegistration, issuerSupplier,
                                                   audienceMatcher, scopeMatcher, this);
        }

    }

}
