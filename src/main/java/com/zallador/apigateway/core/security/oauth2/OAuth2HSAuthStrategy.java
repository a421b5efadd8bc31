/*
 * Defines the OAuth2 local-introspection auth strategy of type OAUTH2_LOCAL_HSA, along with the
 * builder Jackson uses to read it from JSON, ignoring unknown properties and leaving null fields
 * out of output. Before constructing the strategy, the builder fills in a generated id and, when
 * none was given, a JWT validator taken from the supplier context. The strategy receives the
 * builder itself as its last constructor argument.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.NonGatewayEntitySupplierType;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.GatewaySecret;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.apigateway.core.security.jwt.JWTAccessToken;
import com.zallador.pg.utils.PGUuidStringGenerator;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = OAuth2HSAuthStrategy.Builder.class)
public final class OAuth2HSAuthStrategy extends OAuth2LocalHSIntrospectionStrategy<OAuth2HSAuthStrategy> {
    public OAuth2HSAuthStrategy(String id, String name, String description, String authServerAlias,
                                String clientId, GatewaySecret secret, String audience,
                                DynamicClientRegistrationConfig dcrConfig, ClientRegistration clientRegistration,
                                SupplierContext supplierContext, TokenValidator<? extends OAuth2ValidationResponse, ? super JWTAccessToken,
        JWT> validator, OAuth2LocalIntrospectionHSBuilder<?, OAuth2HSAuthStrategy> builder) {
        // Every instance gets the OAUTH2_LOCAL_HSA type, whatever the builder holds.
        super(AuthStrategy.Type.OAUTH2_LOCAL_HSA, id, name, description, authServerAlias, clientId, secret, audience,
            dcrConfig, clientRegistration, supplierContext, validator, builder);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder
    public static final class Builder extends OAuth2LocalIntrospectionHSBuilder<Builder, OAuth2HSAuthStrategy> {
        public Builder() {
        }

        public Builder(final OAuth2HSAuthStrategy strategy) {
            super(strategy);
        }

        @Override
        public Builder getThis() {
            return this;
        }

        @Override
        public Builder newInstance() {
            // Returns a new Builder seeded from this one through copyAttributes, rather than
            // returning this.
            final Builder builder = new Builder();
            builder.copyAttributes(this);
            return builder;
        }

        @Override
        public OAuth2HSAuthStrategy build() {
            // A null or empty id is replaced by a generated string before construction.
            if (id == null || id.isEmpty()) {
                id = PGUuidStringGenerator.generate();
            }

            // An explicitly set validator wins; otherwise the OAUTH2_JWT_VALIDATOR supplier is
            // asked with a null key, and with no supplier context the validator stays null.
            if (validator == null && supplierContext != null) {
                validator = supplierContext
                    .getSupplier(NonGatewayEntitySupplierType.OAUTH2_JWT_VALIDATOR, TokenValidator.class)
                    .apply(null);
            }

            return new OAuth2HSAuthStrategy(id, name, description, authServerAlias, clientId, secret, audience,
                dcrConfig, clientRegistration, supplierContext, validator, this);
        }
    }
}
