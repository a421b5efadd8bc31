/*
 * Provides the shared base for strategies that authenticate JWTs. It holds the configured
 * audience, a supplier that yields the expected issuer, and an audience matcher, and it offers the
 * claim checks and response building that subclasses call from authenticate. Issuer and
 * auth-server details are looked up through the alias manager bean on every call, so they follow
 * changes to the named auth-server alias. A subclass first checks the signature, then calls
 * matchAudience and verifyExpiry, and finally passes the token and the outcome to buildResponse.
 * The nested builder carries the same three settings so concrete builders can copy them and pass
 * them to constructors.
 */
package com.zallador.apigateway.core.security.jwt;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.nimbusds.jwt.JWT;
import com.nimbusds.jwt.JWTClaimsSet;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.security.ClaimsSet;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.AudienceMatcher;
import com.zallador.apigateway.core.security.oauth2.ScopedBaseStrategy;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.io.IOException;
import java.text.ParseException;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.function.Supplier;

/**
 * T is the concrete subclass, so the lifecycle hooks and builders can return that type without
 * casts at the call site.
 */
public abstract class JWTAuthStrategy<T extends JWTAuthStrategy<T>> extends BaseStrategy<JWT, T> {

    private final static PGLoggingResources LOG_RES = new PGLoggingResources(JWTAuthStrategy.class,
            ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
    private final static PGLogger logger = LOG_RES.logger();

    private final String audience;
    private final Supplier<String> issuerSupplier;
    private final AudienceMatcher audienceMatcher;

    public JWTAuthStrategy(AuthStrategy.Type type, String id, String name,
                           String description, String authServerAlias, String audience, Supplier<String> issuer, AudienceMatcher audienceMatcher) {
        super(type, id, name, description, authServerAlias);
        this.audience = audience;
        // A null issuer supplier falls back to one that reads the issuer from the auth-server
        // alias each time it is asked.
        if (issuer != null) {
            this.issuerSupplier = issuer;
        } else {
            this.issuerSupplier = getIssuerSupplier();
        }
        // With no matcher given, audience checks delegate to ScopedBaseStrategy.matchAPIAudience
        // with the same arguments.
        if (audienceMatcher != null) {
            this.audienceMatcher = audienceMatcher;
        } else {
            this.audienceMatcher = (audiences, context) -> ScopedBaseStrategy.matchAPIAudience(audiences, context);
        }
    }

    @JsonIgnore
    public Class<JWT> getTokenTypeClass() {
        return JWT.class;
    }

    @JsonIgnore
    public String getIssuer() {
        // The supplier is called on each request, so the value can change between calls and may be
        // null.
        return issuerSupplier.get();
    }

    @JsonIgnore
    public Supplier<String> getIssuerSupplier() {
        // Yields null when no alias name is set, when the alias is missing or is not an
        // auth-server alias, or when it has no local introspection config; only that config
        // supplies an issuer.
        return () -> {
            if (getAuthServerAlias() == null)
                return null;

            AuthServerAlias authServerAlias = getAuthServer();
            if (authServerAlias == null)
                return null;

            if (authServerAlias.getLocalIntrospectionConfig() != null) {
                return authServerAlias.getLocalIntrospectionConfig().getIssuer();
            }

            return null;
        };
    }

    protected AuthServerAlias getAuthServer() {
        // The alias manager bean is looked up by name on every call; a missing bean, a missing
        // alias or an alias of another type all yield null.
        IAliasManager aliasManager = (IAliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
        if (aliasManager == null) {
            return null;
        }
        Alias authServer = aliasManager.getAlias(getAuthServerAlias());
        if (authServer != null && authServer.getType() == AliasType.authServerAlias) {
            return (AuthServerAlias) authServer;
        }
        return null;
    }

    public String getAudience() {
        return audience;
    }

    protected boolean matchAudience(List<String> audiences, IdentityContext context) {
        return audienceMatcher.matchAudience(audiences, context);
    }

    /**
     * Fails when the not-before time lies in the future, or when the expiry is missing or already
     * past. For example, with now at 12:00, an nbf of 12:05 fails and an exp of 11:59 fails, while
     * no nbf and an exp of 12:30 passes.
     */
    protected boolean verifyExpiry(JWTClaimsSet claimsSet) {
        Date now = new Date();
        Date notBefore = claimsSet.getNotBeforeTime();
        if (notBefore != null && notBefore.after(now)) {
            logger.debugString("Not before validation failed");
            return false;
        }

        Date expiry = claimsSet.getExpirationTime();
        if (expiry == null || expiry.before(now)) {
            logger.debugString("JWT Token is expired at " + expiry);
            return false;
        }
        return true;
    }

    /**
     * The claims are copied by serializing them to a string and reparsing that string into the
     * gateway ClaimsSet. A parse failure is only logged and leaves the claims null, and the
     * response is still built. Without a token, only the audience, the issuer and the flag are
     * set.
     */
    public AuthStrategyResponse buildResponse(JWT token, boolean isAuthenticated) {
        final AuthStrategyResponse.ResponseBuilder builder =
                new AuthStrategyResponse.ResponseBuilder()
                        .withAudience(getAudience())
                        .withIssuer(getIssuer())
                        .withIsAuthenticated(isAuthenticated);

        if (token != null) {
            ClaimsSet claimsSet = null;
            try {
                claimsSet = ClaimsSet.buildFrom(token.getJWTClaimsSet().toString());
            } catch (IOException | ParseException e) {
                logger.debugString("Unable to parse claims set " + e.getMessage());
            }

            return new AuthStrategyResponse.ResponseBuilder()
                    .withAudience(getAudience())
                    .withIssuer(getIssuer())
                    .withIsAuthenticated(isAuthenticated)
                    .withIncomingToken(token.getParsedString())
                    .withClaimsSet(claimsSet)
                    .build();

        }
        return builder.build();
    }

    /**
     * These lifecycle hooks leave the strategy unchanged; the unchecked cast depends on T being
     * the concrete subclass.
     */
    @Override
    public T onCreate() {
        return (T) this;
    }

    public void onDelete() {

    }


    @Override
    public T onUpdate(T oldObject) {
        return (T) this;
    }

    @Override
    public T onLoad() {
        return (T) this;
    }


    /**
     * JWT strategies contribute no client ids to the index.
     */
    @Override
    public Collection<String> indexClientId() {
        return Collections.emptyList();
    }

    /**
     * T is the concrete builder and K the strategy it builds, so the with-methods return the
     * subclass builder for chaining.
     */
    public static abstract class JWTAuthStrategyBuilder
            <T extends JWTAuthStrategyBuilder<T, K>, K extends JWTAuthStrategy<K>> extends BaseStrategyBuilder<K, JWT, T> {

        protected String audience;
        protected Supplier<String> issuerSupplier;
        protected AudienceMatcher audienceMatcher;

        /**
         * Copies the JWT-level settings on top of the base ones; subclass builders copy their own
         * fields afterwards in newInstance.
         */
        @Override
        public void copyAttributes(T from) {
            super.copyAttributes(from);
            this.audience = from.audience;
            this.issuerSupplier = from.issuerSupplier;
            this.audienceMatcher = from.audienceMatcher;
        }

        public T withAudience(String audience) {
            this.audience = audience;
            return this.getThis();
        }

        public T withIssuerSupplier(final Supplier<String> issuerSupplier) {
            this.issuerSupplier = issuerSupplier;
            return this.getThis();
        }

        public T withAudienceMatcher(final AudienceMatcher audienceMatcher) {
            this.audienceMatcher = audienceMatcher;
            return this.getThis();
        }

    }
}
