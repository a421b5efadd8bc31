/*
 * Keeps process-wide lists of authentication strategies, keyed by auth server alias name, and
 * hands them out by token type. initialize loads every auth server alias from the alias manager
 * bean and passes each one to addAuthServer. addAuthServer appends two strategies to the JWT list
 * and one remote introspection strategy to the OAuth2 list, unless strategies for that alias name
 * already exist; removeAuthServer drops them again by name. getStrategies reads these static
 * lists, so every instance shares the same state, and it returns an empty list until initialize or
 * addAuthServer has run. The private helpers build fresh lists on each call from aliases and
 * configuration.
 */
package com.zallador.pg.security;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.alias.OpenIDProviderAlias;
import com.zallador.apigateway.api.model.alias.ThirdPartyOAuth2Alias;
import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.jwt.CertificateMapping;
import com.zallador.apigateway.api.model.jwt.ThirdPartyJWTConfiguration;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.core.security.jwt.JWTRSAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2LocalRSIntrospectionStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2RemoteIntrospectionAuthStrategy;
import com.zallador.apigateway.core.security.openid.OpenIDConnectRSAuthStrategy;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.strategy.IStrategyFactory;
import com.zallador.pg.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.apache.commons.lang.StringUtils;

/**
 * An simple implementation that reads from Global alias (Auth Servers in this case) and creates a
 * set of strategies to be used as global strategies. A strategy is created for every Auth Server
 * alias. A global strategy is any strategy that is not an endpoint specific.
 */
public class GlobalAuthStrategyFactory implements IStrategyFactory {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(GlobalAuthStrategyFactory.class,
            ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
    private static final PGLogger logger = LOG_RES.logger();

    /**
     * Strategies that take parsed JWT tokens. The copy-on-write list lets getStrategies stream a
     * snapshot while addAuthServer or removeAuthServer change the list.
     */
    private static final List<BaseStrategy<JWT,?>> jwtStrategies = new CopyOnWriteArrayList<>();
    /**
     * Strategies that take raw String tokens, matched to aliases through getAuthServerAlias just
     * like the JWT list.
     */
    private static final List<BaseStrategy<String, ?>> oauth2Strategies = new CopyOnWriteArrayList<>();


    /**
     * Compares the class by identity, so only JWT.class gets the JWT list. A JWT subclass such as
     * SignedJWT.class, String.class or null all get the OAuth2 list. Each call builds a new list
     * through an unchecked cast, so callers can change the result without touching the shared
     * lists.
     */
    @Override
    public <T> List<AuthStrategy<T, ?>> getStrategies(Class<T> tokenClass) {
        //Since the class type is not so configurable (unless the interface is updated with additional generics parameters
        //we do a simple if-else check on the token class passed in.

        //If tokenClass is JWT return the JWT strategies.
        if (tokenClass == JWT.class) {
            return jwtStrategies.stream().map(s -> (BaseStrategy<T, ?>) s).collect(Collectors.toList());
        } else { //return OAuth2 strategies
            return oauth2Strategies.stream().map(s -> (BaseStrategy<T, ?>) s).collect(Collectors.toList());
        }
    }

    /**
     * Initializes global strategies for every auth server alias.
     */
    public static void initialize() {
        // Looks up the alias manager as a named bean. The cast throws ClassCastException if that
        // bean has another type.
        IAliasManager aliasManager = (IAliasManager)BeanConfigUtil.getInstance().getBean("aliasManager");
        // Queries aliases whose type field equals the enum constant's name, so the string always
        // matches the enum.
        Collection<Alias> aliases = aliasManager.getAliasByQuery(null, "type", AliasType.authServerAlias.name());
        aliases.forEach( (Alias e) -> {
            // Expects each alias of this type to be an AuthServerAlias. A failed cast ends the
            // loop, and aliases handled before it stay registered.
            AuthServerAlias alias = (AuthServerAlias)e;
            GlobalAuthStrategyFactory.addAuthServer(alias);
        });
    }

    /**
     * Duplicate detection uses only the alias name. For alias "as1" this adds
     * "as1-global-strategy-jwt-rsa" and "as1-global-oauth2-rsa" to the JWT list and
     * "as1-global-oauth2-remote" to the OAuth2 list. A second call with "as1" adds nothing.
     */
    public static void addAuthServer(AuthServerAlias authServerAlias) {

        //if no jwt strategy is added yet for this auth server alias
        if (jwtStrategies.stream().noneMatch((BaseStrategy<JWT, ?> jwtAuthStrategy) -> jwtAuthStrategy.getAuthServerAlias().equals(authServerAlias.getName()))) {
            //set-up a jwt strategy based on the auth server alias
            jwtStrategies.add(new JWTRSAuthStrategy.Builder()
                    .withName(authServerAlias.getName()+"-global-strategy-jwt-rsa")
                    .withAuthServerAlias(authServerAlias.getName())
                    .build());
            // The JWT list also gets a local introspection strategy. Both JWT-list entries sit
            // under one check, so they are added or skipped together.
            jwtStrategies.add(new OAuth2LocalRSIntrospectionStrategy.Builder()
                    .withName(authServerAlias.getName()+"-global-oauth2-rsa")
                    .withAuthServerAlias(authServerAlias.getName())
                    .build());
        }

        // The OAuth2 list has its own check, so an alias that exists in only one list still gets
        // its strategy in the other.
        if (oauth2Strategies.stream().noneMatch((BaseStrategy<String, ?> s) -> s.getAuthServerAlias().equals(authServerAlias.getName()))) {
            oauth2Strategies.add(new OAuth2RemoteIntrospectionAuthStrategy.Builder()
                    .withName(authServerAlias.getName()+"-global-oauth2-remote")
                    .withAuthServerAlias(authServerAlias.getName())
                    .build());
        }
    }

    /**
     * Matches on the alias name alone; other fields of the alias are ignored. An unknown name
     * leaves both lists unchanged.
     */
    public static void removeAuthServer(AuthServerAlias authServerAlias) {
        // remove all the strategies which have the Auth server alias name that needs to be removed.
        jwtStrategies.removeIf((BaseStrategy<JWT, ?> jwtBaseStrategy) -> jwtBaseStrategy.getAuthServerAlias().equals(authServerAlias.getName()));
        oauth2Strategies.removeIf((BaseStrategy<String, ?> s) -> s.getAuthServerAlias().equals(authServerAlias.getName()));
    }

    /**
     * Builds a new list on each call and keeps no shared state. tokenClass only fixes the generic
     * type.
     */
    private <T> List<AuthStrategy<T,?>> getOAuthStrategies(Class<T> tokenClass) {
        logger.traceString("Getting Global OAuth2 Strategies");
        List<AuthStrategy<T, ?>> oauthStrategies = new ArrayList<>();
        // A strategy bound to the fixed alias "local" always comes first, even when no third-party
        // aliases exist.
        AuthStrategy<T,?> local = (new OAuth2RemoteIntrospectionAuthStrategy.Builder())
                .withName("local(oauth2)")
                .withAuthServerAlias("local")
                .build();
        oauthStrategies.add(local);

        IAliasManager aliasManager = (IAliasManager) BeanConfigUtil.getInstance()
                .getBean("aliasManager");
        // Here the alias type is a string literal, not an AliasType constant.
        List<Alias> aliases = aliasManager.getAliasByQuery(null, "type", "thirdPartyOAuth2Alias");
        for (Alias alias: aliases) {
            ThirdPartyOAuth2Alias thirdPartyOAuth2Alias = (ThirdPartyOAuth2Alias)alias;
            // Each third-party alias gets a strategy named after it, so alias "x" gives
            // "x(oauth2)".
            AuthStrategy<T,?> oauth2Alias = new OAuth2RemoteIntrospectionAuthStrategy.Builder()
                    .withName(thirdPartyOAuth2Alias.getName() + "(oauth2)")
                    .withAuthServerAlias(thirdPartyOAuth2Alias.getName())
                    .build();
            oauthStrategies.add(oauth2Alias);
        }
        logger.traceString(() -> "Returning strategies " +
                    oauthStrategies.stream().map(s -> s.getName()).collect(Collectors.toList()));
        return oauthStrategies;
    }

    /**
     * Concatenates the local strategy, then third-party issuers, then auth server aliases. That
     * order is kept in the returned list.
     */
    private <T> List<AuthStrategy<T,?>> getJWTStrategies(Class<T> tokenClass) {
        logger.traceString("Getting Global JWT Strategies");
        List<AuthStrategy<T,?>> strategies = new ArrayList<>();
        strategies.addAll(getLocalJWTStrategy(tokenClass));
        strategies.addAll(getThirdPartyJWTStrategies(tokenClass));
        strategies.addAll(getAuthServerAliasJWTStrategies(tokenClass));
        logger.traceString(() -> "Returning strategies " +
                    strategies.stream().map(s -> s.getName()).collect(Collectors.toList()));
        return strategies;
    }

    /**
     * Unlike addAuthServer, the strategies built here get no name or description. They carry only
     * the alias name.
     */
    private <T> Collection<? extends AuthStrategy<T, ?>> getAuthServerAliasJWTStrategies(Class<T> tokenClass) {

        IAliasManager aliasManager = (IAliasManager) BeanConfigUtil.getInstance()
                .getBean("aliasManager");
        Collection<Alias> aliases = aliasManager.getAliasByQuery(null, "type",AliasType.authServerAlias.name());
        List<AuthStrategy<T, ?>> result = new ArrayList<>();
        for (Alias alias: aliases) {
            AuthServerAlias authServerAlias = (AuthServerAlias)alias;
            JWTRSAuthStrategy.Builder builder = new JWTRSAuthStrategy.Builder();
            result.add(builder.withAuthServerAlias(authServerAlias.getName()).build());
        }
        return result;
    }

    /**
     * Returns an empty list when the "externalJWTConfig" configuration is absent, has no
     * properties, lacks the "thirdPartyJWTConfiguration" key or has no certificate mappings.
     */
    private <T> List<AuthStrategy<T,?>> getThirdPartyJWTStrategies(Class<T> tokenClass) {
        logger.traceString("Getting Thirdparty JWT Strategies");

        IConfigurationManager configMgr = (IConfigurationManager) BeanConfigUtil.getInstance()
                .getBean("configManager");
        Configuration configuration = configMgr.getConfiguration("externalJWTConfig");
        if (configuration == null || configuration.getProperties().isEmpty()) {
            return Collections.emptyList();
        }
        ObjectMapper objectMapper = new ObjectMapper();

        // Jackson's convertValue turns the untyped property value into the configuration class. A
        // missing key yields null, which the next check handles.
        ThirdPartyJWTConfiguration thirdPartyJWTConfiguration = objectMapper
                .convertValue(configuration.getProperties().get("thirdPartyJWTConfiguration"), ThirdPartyJWTConfiguration.class);
        if (thirdPartyJWTConfiguration == null) {
            return Collections.emptyList();
        }
        if (thirdPartyJWTConfiguration.getCertificateMappings() == null || thirdPartyJWTConfiguration.getCertificateMappings().isEmpty()) {
            return Collections.emptyList();
        }
        List<AuthStrategy<T,?>> strategies = new ArrayList<>();
        // One builder is reused for every mapping. Each iteration overwrites the alias, name and
        // description before build, so issuer "abc" gives a strategy named "thirdparty(abc)".
        JWTRSAuthStrategy.Builder builder = new JWTRSAuthStrategy.Builder();
        for (CertificateMapping mapping: thirdPartyJWTConfiguration.getCertificateMappings()) {
            builder.withAuthServerAlias(mapping.getIssuer());
            builder.withName("thirdparty(" + mapping.getIssuer() + ")");
            builder.withDescription(mapping.getDescription());
            strategies.add(builder.build());
        }
        return strategies;
    }

    /**
     * Returns at most one strategy, and only when the "jsonWebToken" configuration exists.
     */
    private <T> List<AuthStrategy<T,?>> getLocalJWTStrategy(Class<T> tokenClass) {
        logger.traceString("Getting Local JWT Strategy");
        IConfigurationManager configMgr = (IConfigurationManager) BeanConfigUtil.getInstance()
                .getBean("configManager");
        Configuration localJWTconfiguration = configMgr.getConfiguration("jsonWebToken");

        JWTRSAuthStrategy.Builder builder = new JWTRSAuthStrategy.Builder();
        List<AuthStrategy<T,?>> strategies = new ArrayList<>();
        if (localJWTconfiguration != null) {
            // A missing issuer property makes string concatenation produce the name "local(null)".
            // The auth server alias is still "local".
            String issuer = (String)localJWTconfiguration.getProperties().get("issuer");
            builder.withAuthServerAlias("local");
            builder.withName("local("+issuer+")");
            builder.withDescription("Local JWT Configuration");
            strategies.add(builder.build());
        }
        return strategies;
    }

    /**
     * Reads the active provider id from the "extended" configuration. A null or blank value
     * returns an empty list.
     */
    private <T> List<AuthStrategy<T,?>> getOpenIDJWTStrategies(Class<T> tokenClass) {
        logger.traceString("Getting Global OpenID JWT Strategies");

        String activeOpenIDProvider = (String) Utils.getConfigurationPropertyValue("extended",
                "pg_Active_OpenID_Provider");
        OpenIDConnectRSAuthStrategy.Builder builder = new OpenIDConnectRSAuthStrategy.Builder();
        List<AuthStrategy<T,?>> strategies = new ArrayList<>();
        if (StringUtils.isNotBlank(activeOpenIDProvider))  {
            IAliasManager aliasManager = (IAliasManager) BeanConfigUtil.getInstance()
                    .getBean("aliasManager");
            OpenIDProviderAlias openIDProviderAlias = (OpenIDProviderAlias) aliasManager.getAliasById(activeOpenIDProvider);
            // The strategy's auth server alias is the provider's issuer, not its alias name.
            builder.withAuthServerAlias(openIDProviderAlias.getIssuer());
            builder.withName("OpenID (" + openIDProviderAlias.getName()+")");
            builder.withDescription(openIDProviderAlias.getDescription());
            builder.withClientId(openIDProviderAlias.getClientId());
            // The provider's client id serves as both the client id and the expected audience.
            builder.withAudience(openIDProviderAlias.getClientId());
            strategies.add(builder.build());
        }
        return strategies;
    }
}
