/*
 * Defines a locally introspected OAuth2 strategy whose embedded JWTRSAuthStrategy is built from
 * the audience, issuer supplier, a certificate supplier function and the audience matcher. The
 * strategy is tagged OAUTH2_LOCAL_RSA, and all token checking and scope matching runs through the
 * OAuth2LocalIntrospectionStrategy superclass. The certificate supplier is held only by the
 * builder and the embedded strategy, not by this class. Jackson deserializes through the Builder,
 * whose build() generates an id when it is null or empty.
 */
package com.zallador.apigateway.core.security.oauth2;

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
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = OAuth2LocalRSIntrospectionStrategy.Builder.class)
public class OAuth2LocalRSIntrospectionStrategy extends OAuth2LocalIntrospectionStrategy<OAuth2LocalRSIntrospectionStrategy> 
{
    public OAuth2LocalRSIntrospectionStrategy(String id, String name, String description, String authServerAlias, String clientId, String audience, DynamicClientRegistrationConfig dcrConfig,
                        ClientRegistration clientRegistration, Supplier<String> issuerSupplier, Function<String, String> certificateSupplier,  AudienceMatcher audienceMatcher,
                        BiFunction<String[], String, Boolean> scopeMatcher, Builder builder) {
        // The embedded labels use different suffixes from the HS variant: id "a1", name "rs" and
        // description "x" become "a1_embed", "rs_embed" and "x Embedded".
        super(AuthStrategy.Type.OAUTH2_LOCAL_RSA, id, name, description, authServerAlias, clientId,
                        new JWTRSAuthStrategy(id + "_embed", name + "_embed", description + " Embedded", authServerAlias, audience, issuerSupplier, certificateSupplier, audienceMatcher), dcrConfig,
                        clientRegistration, scopeMatcher, builder);
    }
    
    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder
    public static class Builder extends LocalIntrospectionOAuth2Builder<Builder, OAuth2LocalRSIntrospectionStrategy> {
        
        /**
         * Passed straight into the embedded JWT strategy at build time; this builder never calls
         * it itself.
         */
        protected Function<String, String> certificateSupplier;
        
        public Builder() {
        }
        
        /**
         * The certificate supplier is not recovered from the strategy, so a builder created this
         * way builds with a null supplier unless withCertificateSupplier is called.
         */
        public Builder(OAuth2LocalRSIntrospectionStrategy strategy) {
            super(strategy);
        }
        
        @Override
        public Builder getThis() {
            return this;
        }
        
        @Override
        public Builder newInstance() {
            Builder builder = new Builder();
            // copyAttributes skips the certificate supplier, so it is copied by hand on the next
            // line.
            builder.copyAttributes(this);
            builder.certificateSupplier = this.certificateSupplier;
            return builder;
        }
        public Builder withCertificateSupplier(Function<String, String> certificateSupplier) {
            this.certificateSupplier = certificateSupplier;
            return this;
        }

        @Override
        public OAuth2LocalRSIntrospectionStrategy build() {
            // Null and empty ids are both replaced, so the embedded strategy's id is never just
            // "_embed".
            if(this.id == null || this.id.isEmpty()) {
                this.id = PGUuidStringGenerator.generate();
            }
            return new OAuth2LocalRSIntrospectionStrategy(this.id, this.name, this.description, 
                    this.authServerAlias, this.clientId, this.audience, this.dcrConfig,
                    this.clientRegistration, this.issuerSupplier, this.certificateSupplier, this.audienceMatcher, this.scopeMatcher, this);
        }
        
    }
    
}
