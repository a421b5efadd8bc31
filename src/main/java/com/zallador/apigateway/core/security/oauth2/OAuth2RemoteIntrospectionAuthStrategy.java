/*
 * Strategy for opaque string tokens that validates every token through a TokenValidator. Each
 * token is wrapped as an OpaqueOAuth2AccessToken with the auth server alias, identity, supplier
 * context, configured audience and any previous response. The validator's result is logged at
 * trace level and mapped field by field into an AuthStrategyResponse, so the verdict comes
 * entirely from the validator. Instances come from the nested Builder, which Jackson uses for
 * deserialization and which supplies a generated id and the context's default opaque-token
 * validator when missing. setSupplierContext later replaces the validator with that default again
 * and needs a non-null context.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;
import com.fasterxml.jackson.databind.annotation.JsonPOJOBuilder;
import com.zallador.apigateway.api.NonGatewayEntitySupplierType;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.PGUuidStringGenerator;

import java.util.Collection;
import java.util.Collections;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonDeserialize(builder = OAuth2RemoteIntrospectionAuthStrategy.Builder.class)
public class OAuth2RemoteIntrospectionAuthStrategy extends ScopedBaseStrategy<String, OAuth2RemoteIntrospectionAuthStrategy> {

    /**
     * Logging resources are resolved once, at class initialization, through the global config
     * provider under the application-management facility.
     */
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(OAuth2RemoteIntrospectionAuthStrategy.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    private static final ILogger logger = LOG_RES.logger();

    /**
     * Not final so setSupplierContext can swap in the default opaque-token validator; it is null
     * if built with neither a validator nor a supplier context, and authenticate then throws
     * NullPointerException.
     */
    protected TokenValidator<? extends OAuth2ValidationResponse, ? super OpaqueOAuth2AccessToken, String> validator;

    /**
     * Fixed at construction; forwarded with every token to the validator and used as the single
     * audience index entry.
     */
    protected final String audience;

    public OAuth2RemoteIntrospectionAuthStrategy(String strategyId, String name, String description,
                                                 String authServerAlias, String clientId, String audience,
                                                 DynamicClientRegistrationConfig dcrConfig, ClientRegistration clientRegistration,
                                                 SupplierContext context,
                                                 TokenValidator<? extends OAuth2ValidationResponse, ? super OpaqueOAuth2AccessToken, String> validator,
                                                 Builder builder) {
        super(AuthStrategy.Type.OAUTH2, strategyId, name, description, authServerAlias, clientId, dcrConfig, clientRegistration, context, builder);
        this.validator = validator;
        this.audience = audience;
    }

    @Override
    @JsonIgnore
    public Class<String> getTokenTypeClass() {
        return String.class;
    }

    @Override
    public boolean isApplicable(String token) {
        // any string is treated as an applicable incoming token
        return true;
    }

    public String getAudience() {
        return audience;
    }

    @Override
    public void setSupplierContext(SupplierContext supplierContext) {
        this.supplierContext = supplierContext;
        // Any validator given to the builder is discarded here in favour of the context's default;
        // a null context throws NullPointerException.
        this.validator = supplierContext.getSupplier(NonGatewayEntitySupplierType.OAUTH2_OPAQUE_VALIDATOR, TokenValidator.class).apply(null);
    }

    @Override
    public AuthStrategyResponse authenticate(String token, IdentityContext identity) {
        // The two-argument form passes no previous response, so the validator sees null for it.
        return authenticate(token, identity, null);
    }

    @Override
    public AuthStrategyResponse authenticate(String token, IdentityContext identity, AuthStrategyResponse prevResponse) {
        // A new access token wrapper is built per call; prevResponse lets the validator see a
        // response produced earlier for the same request.
        OAuth2ValidationResponse response = validator.validate(new OpaqueOAuth2AccessToken(token, authServerAlias, identity, supplierContext, audience, prevResponse));

        if (response.isAuthenticated()) {
            logger.traceString("Remote introspection succeeded");
        } else {
            logger.traceString("Remote introspection failed");
        }

        return buildResponse(token, response);
    }

    private AuthStrategyResponse buildResponse(String token, OAuth2ValidationResponse response) {
        // Starts from an empty builder rather than from prevResponse, so nothing from an earlier
        // response carries over. The raw token is kept as the incoming token, and the resource
        // owner becomes the user name, whereas the local JWT strategies set it as the user id.
        return new AuthStrategyResponse.ResponseBuilder()
                .withClientId(response.getClientId())
                .withAudience(response.getAudience())
                .withScopes(response.getScopes())
                .withIncomingToken(token)
                .withUserName(response.getResourceOwner())
                .withIsAuthenticated(response.isAuthenticated())
                .withClaimsSet(response.getClaims())
                .build();
    }

    @Override
    public Collection<String> indexAudience() {
        // Always a one-element list; when the audience is null the element is null, since
        // singletonList accepts null.
        return Collections.singletonList(audience);
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    @JsonPOJOBuilder
    public static class Builder extends ScopedBaseStrategy.ScopedBaseStrategyBuilder<String, OAuth2RemoteIntrospectionAuthStrategy, Builder> {

        /**
         * Package-private and not copied by newInstance, so a copied builder relies on build to
         * look up a default validator.
         */
        TokenValidator<? extends OAuth2ValidationResponse, ? super OpaqueOAuth2AccessToken, String> validator;

        private String audience;

        public Builder(OAuth2RemoteIntrospectionAuthStrategy strategy) {
            super(strategy);
            // Only the audience is read back from the strategy here; the validator starts empty.
            this.audience = strategy.getAudience();
        }

        public Builder() {
        }

        @Override
        public Builder newInstance() {
            Builder builder = new OAuth2RemoteIntrospectionAuthStrategy.Builder();
            // The audience is copied by hand because the inherited copyAttributes cannot reach
            // this private field; the validator is not copied.
            builder.audience = this.audience;
            builder.copyAttributes(this);
            return builder;
        }

        public Builder withAudience(String audience) {
            this.audience = audience;
            return this;
        }

        public Builder withValidator(TokenValidator<? extends OAuth2ValidationResponse, ? super OpaqueOAuth2AccessToken, String> validator) {
            this.validator = validator;
            return this;
        }

        @Override
        public Builder getThis() {
            return this;
        }

        @Override
        public OAuth2RemoteIntrospectionAuthStrategy build() {
            // Only a null id triggers generation; an empty id is kept as it is, whereas the RSA
            // builder also replaces empty ids.
            if (id == null) {
                this.id = PGUuidStringGenerator.generate();
            }
            if (validator == null) {
                // look up the default OAuth2 opaque token validator
                if (supplierContext != null) {
                    validator = supplierContext.getSupplier(NonGatewayEntitySupplierType.OAUTH2_OPAQUE_VALIDATOR, TokenValidator.class).apply(null);
                }
            }
            return new OAuth2RemoteIntrospectionAuthStrategy(id, name, description, authServerAlias, clientId, audience,
                    dcrConfig, clientRegistration, supplierContext, validator, this);
        }
    }
}
