/*
 * Concrete OAuth2 strategy of type OAUTH2_LOCAL_RSA that Jackson deserializes through its nested
 * Builder. When they are missing, the builder fills in a generated id and the default JWT
 * validator from the supplier context. It then passes itself to the constructor along with the
 * explicit values. Token handling is inherited from the local introspection base.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.NonGatewayEntitySupplierType;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.apigateway.core.security.jwt.JWTAccessToken;
import com.zallador.pg.utils.PGUuidStringGenerator;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = OAuth2RSAuthStrategy.Builder.class)
public final class OAuth2RSAuthStrategy extends OAuth2LocalRSIntrospectionStrategy<OAuth2RSAuthStrategy> {

	public OAuth2RSAuthStrategy(String id, String name, String description, String authServerAlias,
								String clientId, String audience,
								DynamicClientRegistrationConfig dcrConfig, ClientRegistration clientRegistration,
								SupplierContext supplierContext,
								TokenValidator<? extends OAuth2ValidationResponse, ? super JWTAccessToken, JWT> validator,
								OAuth2LocalIntrospectionRSBuilder<?, OAuth2RSAuthStrategy> builder) {
		super(AuthStrategy.Type.OAUTH2_LOCAL_RSA, id, name, description, authServerAlias, clientId, audience, dcrConfig,
				clientRegistration, supplierContext, validator, builder);
	}

	@JsonIgnoreProperties(ignoreUnknown = true)
	@JsonPOJOBuilder
	public final static class Builder extends OAuth2LocalIntrospectionRSBuilder<Builder, OAuth2RSAuthStrategy> {

		public Builder() {
		}

		public Builder(OAuth2RSAuthStrategy strategy) {
			super(strategy);
		}

		@Override
		public Builder getThis() {
			return this;
		}

		@Override
		public Builder newInstance() {
			// The new builder receives what copyAttributes copies, including the audience; the
			// validator is not among them, so build may fall back to the context default.
			Builder builder = new Builder();
			builder.copyAttributes(this);
			return builder;
		}

		@Override
		public OAuth2RSAuthStrategy build() {
			// Both a null and an empty id are replaced by a freshly generated one.
			if (id == null || id.isEmpty()) {
				this.id = PGUuidStringGenerator.generate();
			}
			if (validator == null) {
				// look up the default OAuth2 JWT validator
				if (supplierContext != null) {
					validator = supplierContext.getSupplier(NonGatewayEntitySupplierType.OAUTH2_JWT_VALIDATOR, TokenValidator.class).apply(null);
				}
			}
			// This builder is handed on to the base constructors along with the explicit values it
			// holds.
			return new OAuth2RSAuthStrategy(id, name, description, authServerAlias, clientId, audience, dcrConfig,
					clientRegistration, supplierContext, validator, this);
		}
	}

}
