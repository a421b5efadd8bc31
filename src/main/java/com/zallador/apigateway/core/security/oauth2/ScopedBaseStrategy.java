/*
 * Base for auth strategies that authorize by OAuth2 scope and may own a client registered on an
 * auth server. The constructors normalize the registration config, filling client name and version
 * and stamping the strategy's auth server alias. The lifecycle hooks call the 'oAuth2Manager' bean
 * to create, update, re-register or remove that client. They return a strategy built through the
 * stored builder with the resulting client id and registration. A scope matcher decides whether
 * any value configured for a token's scopes covers the request URI.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.exceptions.BadRequestException;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.utils.CollectionUtils;

import java.util.Arrays;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.Collection;
import java.util.Collections;

public abstract class ScopedBaseStrategy<K, T extends ScopedBaseStrategy<K, T>> extends BaseStrategy<K, T> {
    private static final ILoggingResources LOG_RES = ConfigProvider
            .getInstance().getLoggingProvider()
            .getLoggingResources(ScopedBaseStrategy.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    private static final ILogger LOGGER = LOG_RES.logger();

    /**
     * Passed to the manager on update and delete, and used as the index key.
     */
    protected final String clientId;
    /**
     * Null means no client registration is managed: onCreate and onRestore, and onUpdate after its
     * check on the old strategy, return this strategy unchanged.
     */
    protected final DynamicClientRegistrationConfig dcrConfig;
    protected final ClientRegistration clientRegistration;
    /**
     * The hooks build their result through this builder. onCreate, onRestore and setDCRConfig set
     * values on it directly, while onUpdate starts from builder.newInstance().
     */
    protected final ScopedBaseStrategyBuilder<K, T, ?> builder;

    public ScopedBaseStrategy(final AuthStrategy.Type type, final String strategyId, final String name, final String description,
                        final String authServerAlias, final String clientId, final DynamicClientRegistrationConfig dcrConfig, final ClientRegistration clientRegistration, SupplierContext context, final ScopedBaseStrategyBuilder<K, T, ?> builder) {
        super(type, strategyId, name, description, authServerAlias, context);
        this.clientId = clientId;
        // fillMissingAttributes reads the inherited name and auth server alias, so it has to run
        // after the super call has set them.
        this.dcrConfig = fillMissingAttributes(dcrConfig);
        this.clientRegistration = clientRegistration;
        this.builder = builder;
    }

    /**
     * Matches the token's scopes against the request URI; set by the constructor that takes it.
     */
    protected BiFunction<String[], String, Boolean> scopeMatcher;

    /**
     * Creates the strategy with a scope matcher; without one, the matcher of getScopeMatcher is
     * used.
     */
    public ScopedBaseStrategy(AuthStrategy.Type type, String strategyId, String name, String description, String authServerAlias,
            String clientId, DynamicClientRegistrationConfig dcrConfig, ClientRegistration clientRegistration, BiFunction<String[], String, Boolean> scopeMatcher, ScopedBaseStrategyBuilder<K, T, ?> builder) {
        super(type, strategyId, name, description, authServerAlias);
        this.clientId = clientId;
        this.dcrConfig = fillMissingAttributes(dcrConfig);
        this.clientRegistration = clientRegistration;
        this.builder = builder;
        if (scopeMatcher != null) {
            this.scopeMatcher = scopeMatcher;
        } else {
            this.scopeMatcher = getScopeMatcher();
        }
    }

    /**
     * Returns a Bi-function for matching the scope and request URI
     * @return the bi-function to match
     */
    protected BiFunction<String[], String, Boolean> getScopeMatcher() {
        // Looks up the 'oAuth2Manager' bean on every call and returns true at the first configured
        // value that fits. Example: value 'get/orders' becomes the regex 'get.orders' and matches
        // 'get/orders/v1/items' at its start, while value 'get:orders:v1' must equal the URI
        // exactly.
        return (scopes, requestURI) -> {
            IOAuth2Manager oAuthMgr = (IOAuth2Manager) ConfigProvider.getInstance().getBeanProvider().getBean("oAuth2Manager");
            for (String scopeName : scopes) {
                for (String scopeValue : oAuthMgr.getScopeValues(scopeName)) {
                    LOGGER.traceString(() -> "Matching scope: " + scopeValue + " requestUri: " + requestURI);
                    // A ':' at index 0 does not count, so such a value falls through to the regex
                    // branch.
                    if (scopeValue.indexOf(':') > 0) { // scope containing ':' must match exactly
                        if ( scopeValue.equals(requestURI) ) { return true; }
                    } else { // otherwise the scope is used as a regular expression on the start of the request
                        if ( scopeMatchesStartOfRequest(requestURI, scopeValue, true) ) { return true;}
                    }
                }
            }
            return false;
        };
    }

    /**
     * Replaces '/' and ':' with '.', which in a regex matches any character, then requires a match
     * only at the start of the URI, not through to its end. The pattern is compiled on each call,
     * and an invalid one throws PatternSyntaxException.
     */
    private static boolean scopeMatchesStartOfRequest(String requestURI, String scope, boolean replace) {
        String toMatch = scope;
        if(replace) {
            toMatch = scope.replaceAll("/", ".").replaceAll(":", ".");
        }
        Pattern pattern = Pattern.compile(toMatch);
        Matcher matcher = pattern.matcher(requestURI);
        return matcher.lookingAt();
    }

    public String getClientId() {
        return clientId;
    }

    public DynamicClientRegistrationConfig getDcrConfig() {
        return dcrConfig;
    }

    public ClientRegistration getClientRegistration() {
        return clientRegistration;
    }

    /**
     * Copies the config and fills blanks: an empty or whitespace client name becomes the strategy
     * name, and an empty version becomes '1.0'. The auth server is always set to this strategy's
     * alias. Example: name 'Orders' and a config with a blank name and version 'v2' give client
     * name 'Orders', version 'v2'. Null in gives null out.
     */
    private DynamicClientRegistrationConfig fillMissingAttributes(DynamicClientRegistrationConfig dcrConfig) {
        if(dcrConfig != null) {
            DynamicClientRegistrationConfig.Builder builder = new DynamicClientRegistrationConfig.Builder(dcrConfig);
            if(dcrConfig.getClientName() == null || dcrConfig.getClientName().trim().isEmpty()) {
                builder.withClientName(this.name);
            }
            if(dcrConfig.getClientVersion() == null || dcrConfig.getClientVersion().trim().isEmpty()) {
                builder.withClientVersion("1.0");
            }
            builder.withAuthServer(this.authServerAlias);
            return builder.build();
        }
        return null;
    }

    @Override
    public void validate() {
        super.validate();
        if (this.dcrConfig != null) {
            if (this.dcrConfig.getAllowedGrantTypes() != null && this.dcrConfig.getAllowedGrantTypes().contains(DynamicClientRegistrationConfig.GrantType.client_credentials) && this.dcrConfig.getClientType() == DynamicClientRegistrationConfig.ClientType.PUBLIC) {
                throw new BadRequestException("Public clients cannot use client credentials grant type");
            }
        }
    }

    @Override
    public T onCreate(SecretsStore secretsStore) {
        if(this.dcrConfig == null) {
            return (T) this;
        }
        IOAuth2Manager oAuthMgr = (IOAuth2Manager) ConfigProvider.getInstance().getBeanProvider().getBean("oAuth2Manager");
        ClientRegistration clientRegistration = null;

        try {
            clientRegistration = oAuthMgr.create(this.dcrConfig, this.getAuthServerAlias());
            if(clientRegistration == null) {
                throw new IllegalArgumentException("Unable to register client");
            }
        } catch(IllegalArgumentException ex) {
            throw ex;
        } catch(Exception e) {
            throw new BadRequestException(e.getMessage(), e);
        }
        return this.builder.withClientId(clientRegistration.getClientId()).withClientRegistration(clientRegistration).withDcrConfig(dcrConfig).build();
    }

    /**
     * Without a config, a client is removed by clientId only when the alias is exactly 'local';
     * with a config, the manager deletes the registration. Manager failures are wrapped in
     * BadRequestException.
     */
    public void onDelete(SecretsStore secretsStore) {
        IOAuth2Manager oAuthMgr = (IOAuth2Manager) ConfigProvider.getInstance().getBeanProvider().getBean("oAuth2Manager");
        if(this.dcrConfig == null) {
            if(this.getAuthServerAlias().equals("local")) {
                try {
                    oAuthMgr.removeClientRegistration(this.clientId, this.getAuthServerAlias());
                } catch (Exception e) {
                    throw new BadRequestException(e.getMessage(), e);
                }
            }
            return;
        }
        try {
            oAuthMgr.delete(this.dcrConfig, this.clientId, this.getAuthServerAlias());
        } catch (Exception e) {
            throw new BadRequestException(e.getMessage(), e);
        }
    }

    @Override
    public T onUpdate(AuthStrategy oldObject, SecretsStore secretsStore) {
        if(oldObject instanceof ScopedBaseStrategy) {
            if(((ScopedBaseStrategy) oldObject).getDcrConfig() != null) {
                if(this.clientRegistration == null || CollectionUtils.eitherNullOrEmpty(this.clientId) || !this.clientId.equals(this.clientRegistration.getClientId())) {
                    String localizedMessage = LOG_RES.getLocalizedMessage("0003.0097", this.getName());
                    LOGGER.errorString(() -> localizedMessage);
                    throw new BadRequestException(localizedMessage);
                }
            }
        }

        if(this.dcrConfig == null) {
            return (T) this;
        }
        IOAuth2Manager oAuthMgr = (IOAuth2Manager) ConfigProvider.getInstance().getBeanProvider().getBean("oAuth2Manager");
        ClientRegistration clientRegistration = null;
        try {
            // An old object that is not a ScopedBaseStrategy goes to update as well.
            if(oldObject instanceof ScopedBaseStrategy) {
                if (((ScopedBaseStrategy) oldObject).getDcrConfig() == null) {
                    clientRegistration = oAuthMgr.create(this.dcrConfig, this.getAuthServerAlias());
                } else {
                    clientRegistration = oAuthMgr.update(this.dcrConfig, this.clientId, this.getAuthServerAlias());
                }
            } else {
                clientRegistration = oAuthMgr.update(this.dcrConfig, this.clientId, this.getAuthServerAlias());
            }
        } catch (Exception e) {
            throw new BadRequestException(e.getMessage(), e);
        }
        // A null registration leaves this strategy unchanged.
        if(clientRegistration != null) {
            return (T) ((ScopedBaseStrategyBuilder) this.builder.newInstance()).withClientId(clientRegistration.getClientId()).withClientRegistration(clientRegistration).withDcrConfig(this.dcrConfig).build();
        }
        return (T) this;
    }

    /**
     * Fills blanks in the config from the stored registration: client id, secret and scopes. The
     * secret falls back to getXRAYView when getSecret is null. Requires non-null dcrConfig and
     * clientRegistration, which onRestore checks first.
     */
    private DynamicClientRegistrationConfig createNewDcrConfig() {
        DynamicClientRegistrationConfig.Builder builder = new DynamicClientRegistrationConfig.Builder(this.dcrConfig);
        if(CollectionUtils.isBlank(this.dcrConfig.getClientId())) {
            builder.withClientId(this.clientRegistration.getClientId());
        }
        if(CollectionUtils.isBlank(this.dcrConfig.getClientSecret())) {
            String secret = this.clientRegistration.getClientSecret().getSecret();
            if(secret == null) {
                secret = this.clientRegistration.getClientSecret().getXRAYView();
            }
            builder.withClientSecret(secret);
        }
        if(CollectionUtils.eitherNullOrEmpty(this.dcrConfig.getScopes())) {
            if(this.clientRegistration.getClScopes() != null) {
                builder.withScopes(Arrays.asList(this.clientRegistration.getClScopes()));
            }
        }
        return builder.build();
    }

    @Override
    public T onRestore(SecretsStore secretsStore) {
        if(this.dcrConfig == null || this.clientRegistration == null || this.clientRegistration.getClientId() == null) {
            return (T) this;
        }
        DynamicClientRegistrationConfig newDcrConfig = createNewDcrConfig();

        ClientRegistration registration = null;
        IOAuth2Manager oAuthMgr = (IOAuth2Manager) ConfigProvider.getInstance().getBeanProvider().getBean("oAuth2Manager");
        try {
            ClientRegistration oldClientRegistration = oAuthMgr.getClientRegistration(newDcrConfig, this.clientRegistration.getClientId(), this.getAuthServerAlias());
            if(oldClientRegistration == null) {
                registration = oAuthMgr.create(newDcrConfig, this.getAuthServerAlias());
            } else {
                registration = oAuthMgr.update(newDcrConfig, this.clientRegistration.getClientId(), this.getAuthServerAlias());
            }
        } catch (Exception ex) {
            throw new BadRequestException(ex.getMessage(), ex);
        }
        if (registration != null) {
            // Credentials are not kept in the stored configuration
            newDcrConfig = new DynamicClientRegistrationConfig.Builder(newDcrConfig).withClientId("").withClientSecret("").build();
            return builder.withClientId(registration.getClientId()).withClientRegistration(registration).withDcrConfig(newDcrConfig).build();
        } else {
            return (T) this;
        }
    }

    @Override
    public T onLoad(SecretsStore secretsStore) {
        return (T) this;
    }

    @Override
    public Collection<String> indexClientId() {
        return Collections.singletonList(clientId);
    }


    /**
     * Builder for the three fields added at this level. The constructor that takes a strategy also
     * carries its auth server alias over.
     */
    public abstract static class ScopedBaseStrategyBuilder<D, T extends ScopedBaseStrategy<D, T>, B extends  ScopedBaseStrategyBuilder<D, T, B>> extends  BaseStrategy.BaseStrategyBuilder<T, D, B> {
        protected String clientId;
        protected DynamicClientRegistrationConfig dcrConfig;
        protected ClientRegistration clientRegistration;

        public ScopedBaseStrategyBuilder() {
        }

        /**
         * Copies the base attributes first, then this level's fields.
         */
        public void copyAttributes(B from) {
            super.copyAttributes(from);
            this.clientId = from.clientId;
            this.dcrConfig = from.dcrConfig;
            this.clientRegistration = from.clientRegistration;
        }

        public ScopedBaseStrategyBuilder(T strategy) {
            super(strategy);
            this.clientId = strategy.getClientId();
            this.authServerAlias = strategy.getAuthServerAlias();
            this.dcrConfig = strategy.getDcrConfig();
            this.clientRegistration = strategy.getClientRegistration();
        }
        public B withClientId(final String clientId) {
            this.clientId = clientId;
            return getThis();
        }
        public B withDcrConfig(final DynamicClientRegistrationConfig dcrConfig) {
            this.dcrConfig = dcrConfig;
            return getThis();
        }
        public B withClientRegistration(final ClientRegistration clientRegistration) {
            this.clientRegistration = clientRegistration;
            return getThis();
        }
    }

    /**
     * Builds a new strategy with the given config through the stored builder, which keeps that
     * config afterwards; this strategy itself is unchanged.
     */
    public T setDCRConfig(DynamicClientRegistrationConfig dcrConfig) {
        return this.builder.withDcrConfig(dcrConfig).build();
    }
}
