/*
 * Defines an OpenID Connect auth strategy built on the RS local introspection parent, together
 * with the builder Jackson uses to create it from JSON. Unknown JSON properties are ignored on
 * both the class and the builder, and null fields are omitted when serializing. Jackson fills the
 * Builder, whose build() generates an id when none was set. build() then calls the constructor
 * with the builder's fields and the builder itself. The constructor fixes the type and forwards
 * the rest to the superclass. Unlike the HS variant, no client secret is taken or passed.
 */
package com.zallador.apigateway.core.security.openid;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.apigateway.core.security.jwt.JWTAccessToken;
import com.zallador.apigateway.core.security.oauth2.OAuth2LocalRSIntrospectionStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2ValidationResponse;
import com.zallador.pg.utils.PGUuidStringGenerator;

/**
 * Represents the implementation of an RS OpenID Connect auth strategy.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = OpenIDConnectRSAuthStrategy.Builder.class)
public final class OpenIDConnectRSAuthStrategy extends OAuth2LocalRSIntrospectionStrategy<OpenIDConnectRSAuthStrategy> {

    /**
     * Arguments are forwarded in the same order they arrive, with audience directly after
     * clientId. There is no secret parameter to place between them.
     */
    public OpenIDConnectRSAuthStrategy(String strategyId, String name, String description, String authServerAlias,
                                        String clientId, String audience, DynamicClientRegistrationConfig dcrConfig,
                                        ClientRegistration clientRegistration, SupplierContext context,
                                        TokenValidator<? extends OAuth2ValidationResponse, ? super JWTAccessToken, JWT> validator,
                                        Builder builder) {
        // The type is fixed to OPENID_CONNECT_RSA for every instance, regardless of builder
        // content.
        super(AuthStrategy.Type.OPENID_CONNECT_RSA, strategyId, name, description, authServerAlias, clientId, audience,
                dcrConfig, clientRegistration, context, validator, builder);
    }


    /**
     * A Builder implementation for some advanced instantiation of the general auth strategy.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder
    public static final class Builder
            extends OAuth2LocalIntrospectionRSBuilder<Builder, OpenIDConnectRSAuthStrategy> {

        /**
         * {@inheritDoc}
         */
        @Override
        public Builder getThis() {
            // Returns the concrete builder type so inherited setters chain on this builder rather
            // than on the generic parent type.
            return this;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Builder newInstance() {
            // Produces an independent builder object carrying copies of this builder's attributes
            // via copyAttributes.
            Builder builder = new Builder();
            builder.copyAttributes(this);
            return builder;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public OpenIDConnectRSAuthStrategy build() {
            // Null or empty ids get a generated value written back into the builder field.
            // Repeated build() calls on one builder therefore share that id.
            if (id == null || id.isEmpty()) {
                id = PGUuidStringGenerator.generate();
            }

            // The builder itself goes to the superclass constructor as the last argument, after
            // the values read from it.
            return new OpenIDConnectRSAuthStrategy(id, name, description, authServerAlias, clientId, audience, dcrConfig,
                    clientRegistration, supplierContext, validator, this);
        }

    }
}
