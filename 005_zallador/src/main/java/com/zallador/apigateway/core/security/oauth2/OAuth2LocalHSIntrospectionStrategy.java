/*
 * Defines a locally introspected OAuth2 strategy that checks tokens with a shared secret. It does
 * so by building an embedded JWTHSAuthStrategy from the secret, audience, issuer supplier and
 * audience matcher, then handing it to OAuth2LocalIntrospectionStrategy, which runs it and then
 * applies scope matching. The secret is also kept on this class so that the Builder's copy
 * constructor can read it back. Jackson deserializes through the Builder, whose build() fills in a
 * generated id when none is set.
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
import com.zallador.apigateway.core.security.jwt.JWTHSAuthStrategy;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.function.BiFunction;
import java.util.function.Supplier;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = OAuth2LocalHSIntrospectionStrategy.Builder.class)
public class OAuth2LocalHSIntrospectionStrategy extends OAuth2LocalIntrospectionStrategy<OAuth2LocalHSIntrospectionStrategy> 
{
        private final String secret;
        
	public OAuth2LocalHSIntrospectionStrategy(String id, String name, String description, String authServerAlias, String clientId, String secret, String audience,
                DynamicClientRegistrationConfig dcrConfig, ClientRegistration clientRegistration, Supplier<String> issuerSupplier, AudienceMatcher audienceMatcher,
                BiFunction<String[], String, Boolean> scopeMatcher, Builder builder) 
	{
		// The embedded strategy's labels are derived from this one's: id "a1", name "hs" and
		// description "x" become "a1_embed", "hsembed" and "x - Embedded", with no separator
		// before "embed" in the name.
		super(AuthStrategy.Type.OAUTH2_LOCAL_HSA, id, name, description, authServerAlias, clientId,
				new JWTHSAuthStrategy(id + "_embed", name + "embed", description +" - Embedded", authServerAlias, audience, secret, issuerSupplier, audienceMatcher),dcrConfig,
                                clientRegistration, scopeMatcher, builder);
                this.secret = secret;
	}

        public String getSecret() {
            return secret;
        }

        
	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonPOJOBuilder
        public static class Builder extends LocalIntrospectionOAuth2Builder<Builder, OAuth2LocalHSIntrospectionStrategy> {

            /**
             * Held apart from the shared builder fields, so copyAttributes never copies it and
             * each copy path in this builder sets it explicitly.
             */
            private String secret;
            
            public Builder(){
            }
            
            /**
             * The superclass constructor is not given the secret, so it is read from the
             * strategy's private field right after.
             */
            public Builder(OAuth2LocalHSIntrospectionStrategy hsa) {
                super(hsa);
                this.secret = hsa.secret;
            }

            @Override
            public Builder getThis() {
                return this;
            }
            
            public Builder withSecret(String secret) {
                this.secret = secret;
                return this;
            }

            @Override
            public Builder newInstance() {
                // copyAttributes copies only the shared builder fields, so the secret has to be
                // carried over separately or the new builder would build with a null secret.
                Builder builder = new Builder();
                builder.copyAttributes(this);
                builder.secret = this.secret;
                return builder;
            }

            @Override
            public OAuth2LocalHSIntrospectionStrategy build() {
                // A null or empty id is replaced before construction, so a built strategy never
                // has an empty id and its embedded strategy's id is that value plus "_embed".
                if (this.id == null || this.id.isEmpty()) {
                    this.id = PGUuidStringGenerator.generate();
                }
                // The builder itself is passed along so the superclass constructor can read the
                // remaining shared attributes from it.
                return new OAuth2LocalHSIntrospectionStrategy(this.id, this.name, this.description, this.authServerAlias, this.clientId, secret, this.audience, this.dcrConfig,
                                this.clientRegistration, this.issuerSupplier, this.audienceMatcher, this.scopeMatcher, this);
            }
            
        }
    
}
