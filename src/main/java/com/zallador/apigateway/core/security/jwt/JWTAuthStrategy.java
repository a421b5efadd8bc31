/*
 * Base for JWT-based auth strategies: it fixes the token type to JWT, resolves the configured
 * issuer from the auth server alias, and turns a JWTValidationResponse into an
 * AuthStrategyResponse. Subclasses override isApplicable and authenticate, since the defaults here
 * reject every token and return no response; they build an access token, pass it to the
 * tokenValidator field, and finish with buildResponse. The self-typed T lets the lifecycle hooks
 * and the nested builder return the concrete subclass.
 */
package com.zallador.apigateway.core.security.jwt;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.TokenValidator;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.config.ConfigProvider;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Supplier;

public class JWTAuthStrategy<T extends JWTAuthStrategy<T>> extends BaseStrategy<JWT, T> {

    private final String audience;

    /**
     * Protected and non-final so subclasses can replace it when a supplier context is set; the
     * wildcards accept any validator that takes a JWTAccessToken or a supertype of it.
     */
    protected TokenValidator<? extends JWTValidationResponse, ? super JWTAccessToken, JWT> tokenValidator;

    public JWTAuthStrategy(AuthStrategy.Type type, String id, String name, String description, String authServer, String audience,
            SupplierContext supplierContext,
            TokenValidator<? extends JWTValidationResponse, ? super JWTAccessToken, JWT> tokenValidator) {
        super(type, id, name, description, authServer, supplierContext);
        this.audience = audience;
        this.tokenValidator = tokenValidator;
    }

    @JsonIgnore
    @Override
    public Class<JWT> getTokenTypeClass() {
        return JWT.class;
    }

    @Override
    public boolean isApplicable(JWT data) {
        return false;
    }

    @Override
    public AuthStrategyResponse authenticate(JWT data, IdentityContext incomingRequest) {
        return null;
    }

    /**
     * Looks the alias up through the supplier context and returns null when the alias is unknown
     * or has no local introspection config; a token issuer compared against that null never
     * matches.
     */
    @JsonIgnore
    public String getIssuer() {
        AuthServerAlias authServerAlias = supplierContext
                .getSupplier(GatewayEntityType.ALIAS, AuthServerAlias.class).apply(getAuthServerAlias());
        if (authServerAlias == null || authServerAlias.getLocalIntrospectionConfig() == null) {
            return null;
        }
        return authServerAlias.getLocalIntrospectionConfig().getIssuer();
    }

    /**
     * Audience, claims, authentication flag and raw token come from the validator's response,
     * while the issuer is the configured one from getIssuer and the user name is the sub claim.
     */
    public AuthStrategyResponse buildResponse(JWTValidationResponse jwtResponse) {
        return new AuthStrategyResponse.ResponseBuilder().withAudience(jwtResponse.getAudience())
                .withIssuer(getIssuer()).withUserName(getSubject(jwtResponse.getClaims()))
                .withIsAuthenticated(jwtResponse.isAuthenticated()).withClaimsSet(jwtResponse.getClaims())
                .withIncomingToken(jwtResponse.getIncomingToken()).build();
    }

    public String getSubject(ClaimsSet claimSet) {
        return (claimSet == null) ? null : claimSet.getClaimValue("sub", String.class);
    }

    /**
     * Unlike getIssuer, resolves the alias lazily through the aliasManager bean each time the
     * supplier is called, returning null at any missing step.
     */
    @JsonIgnore
    public Supplier<String> getIssuerSupplier() {

        return () -> {
            if (getAuthServerAlias() == null) {
                return null;
            }

            AuthServerAlias authServer = getAuthServer();
            if (authServer == null) {
                return null;
            }

            return (authServer.getLocalIntrospectionConfig() != null)
                    ? authServer.getLocalIntrospectionConfig().getIssuer()
                    : null;
        };
    }

    /**
     * Returns null if the aliasManager bean is absent, the alias is unknown, or the alias is of
     * another type, so the cast below only runs on an auth server alias.
     */
    protected AuthServerAlias getAuthServer() {
        IAliasManager aliasManager = (IAliasManager) ConfigProvider.getInstance().getBeanProvider().getBean("aliasManager");
        if (aliasManager == null) {
            return null;
        }

        Alias alias = aliasManager.getAlias(getAuthServerAlias());
        if (alias == null || alias.getType() != AliasType.authServerAlias) {
            return null;
        }

        return (AuthServerAlias) alias;
    }

    public String getAudience() {
        return audience;
    }

    @Override
    public T onCreate(SecretsStore secretsStore) {
        return (T) this;
    }

    public void onDelete(SecretsStore secretsStore) {
    }

    @Override
    public T onUpdate(AuthStrategy oldStrategy, SecretsStore secretsStore) {
        return (T) this;
    }

    @Override
    public T onLoad(SecretsStore secretsStore) {
        return (T) this;
    }

    @Override
    public Collection<String> indexClientId() {
        return Collections.emptyList();
    }

    /**
     * Always exactly one entry, which is null when no audience was configured.
     */
    @Override
    public Collection<String> indexAudience() {
        return Collections.singletonList(audience);
    }

    /**
     * Builder state shared by the concrete builders; the copy constructor and copyAttributes carry
     * the audience but not the token validator, which the subclasses' build methods look up from
     * the supplier context when it is still null.
     */
    public static abstract class JWTAuthStrategyBuilder<T extends JWTAuthStrategyBuilder<T, K>, K extends JWTAuthStrategy<K>>
            extends BaseStrategy.BaseStrategyBuilder<K, JWT, T> {
        protected String audience;
        protected TokenValidator<? extends JWTValidationResponse, ? super JWTAccessToken, JWT> tokenValidator;

        public JWTAuthStrategyBuilder() {
            super();
        }

        public JWTAuthStrategyBuilder(K strategy) {
            super(strategy);
            this.audience = strategy.getAudience();
        }

        @Override
        public void copyAttributes(T from) {
            super.copyAttributes(from);
            this.audience = from.audience;
        }

        public T withAudience(String audience) {
            this.audience = audience;
            return getThis();
        }

        public T withTokenValidator(TokenValidator<? extends JWTValidationResponse, ? super JWTAccessToken, JWT> tokenValidator) {
            this.tokenValidator = tokenValidator;
            return getThis();
        }
    }
}
