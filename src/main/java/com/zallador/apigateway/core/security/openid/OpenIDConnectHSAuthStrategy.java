/*
 * Defines an OpenID Connect auth strategy built on the HS local introspection parent, together
 * with the builder Jackson uses to create it from JSON. The class and its builder both ignore
 * unknown JSON properties, and null fields are left out when the strategy is serialized. Jackson
 * fills the Builder, and its build() supplies a generated id when none was given. build() then
 * passes the builder's fields, and the builder itself, to the constructor. The constructor fixes
 * the strategy type and forwards everything else to the superclass.
 */
package com.zallador.apigateway.core.security.openid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.GatewaySecret;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.apigateway.core.security.jwt.JWTAccessToken;
import com.zallador.apigateway.core.security.oauth2.OAuth2LocalHSIntrospectionStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2ValidationResponse;
import com.zallador.pg.utils.PGUuidStringGenerator;

/**
 * Represents the implementation of an HS OpenID Connect auth strategy.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = OpenIDConnectHSAuthStrategy.Builder.class)
public final class OpenIDConnectHSAuthStrategy extends OAuth2LocalHSIntrospectionStrategy<OpenIDConnectHSAuthStrategy> {

    /**
     * The parameter order differs from the superclass call: audience comes before clientSecret
     * here, but the two are swapped when forwarded, so callers must pass audience first and the
     * secret second.
     */
    public OpenIDConnectHSAuthStrategy(String strategyId, String name, String description, String authServerAlias,
                                        String clientId, String audience, GatewaySecret clientSecret,
                                        DynamicClientRegistrationConfig dcrConfig,
                                        ClientRegistration clientRegistration, SupplierContext context,
                                        TokenValidator<? extends OAuth2ValidationResponse, ? super JWTAccessToken, JWT> validator,
                                        Builder builder) {
        // The type is hard-wired to OPENID_CONNECT_HSA, so every instance reports that type
        // whatever the builder holds.
        super(AuthStrategy.Type.OPENID_CONNECT_HSA, strategyId, name, description, authServerAlias, clientId,
                clientSecret, audience, dcrConfig, clientRegistration, context, validator, builder);
    }


    /**
     * A Builder implementation for some advanced instantiation of the general auth strategy.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder
    public static final class Builder
            extends OAuth2LocalIntrospectionHSBuilder<Builder, OpenIDConnectHSAuthStrategy> {

        /**
         * {@inheritDoc}
         */
        @Override
        public Builder getThis() {
            // Returning this concrete type lets the inherited fluent setters, typed by the Builder
            // type parameter, keep chaining on this builder up to build().
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Builder newInstance() {
            // Creates a separate builder seeded with this one's attributes through copyAttributes,
            // so the copy can be adjusted and built on its own.
            Builder builder = new Builder();
            builder.copyAttributes(this);
            return builder;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public OpenIDConnectHSAuthStrategy build() {
            // A null or empty id is replaced by a generated one. The result is stored back in the
            // builder's field, so calling build() twice on the same builder reuses that id instead
            // of generating a second one.
            if (id == null || id.isEmpty()) {
                id = PGUuidStringGenerator.generate();
            }

            // The builder is handed on to the superclass constructor alongside the fields taken
            // from it.
            return new OpenIDConnectHSAuthStrategy(id, name, description, authServerAlias, clientId, audience, secret,
                    dcrConfig, clientRegistration, supplierContext, validator, this);
        }

    }
}
