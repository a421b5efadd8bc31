/*
 * Keeps OAuth2 scope records in step with API create, update and delete events. OAuth2APIListener
 * saves or deletes, through the oauth2ScopeManager bean, the OAuth2 scopes that
 * OAuth2Util.streamOAuth2Scopes derives for an API. It also strips removed scope names from the
 * gateway scopes found through the oAuth2Scopes reverse map. When the extended property
 * pg_oauth2_createDefaultScopes is true and the default auth server is "local", it additionally
 * adds or removes a default scope named after the API id, both on that auth server alias and as a
 * gateway scope. Collaborators are fetched from BeanConfigUtil on every call rather than held in
 * fields.
 */
package com.zallador.apigateway.core.security.oauth2;

import com.zallador.apigateway.api.events.GatewayEventListener;
import com.zallador.apigateway.api.model.GatewayAPI;
import com.zallador.apigateway.api.model.Scope;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.oauth2.OAuth2Scope;
import com.zallador.apigateway.api.model.solution.GatewayScope;
import com.zallador.apigateway.api.model.solution.IGatewayScopeManager;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.api.IAPIManager;
import com.zallador.pg.consumers.oauth2.IOAuth2Manager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.security.IOAuth2ScopeManager;
import com.zallador.pg.utils.CollectionUtils;
import com.zallador.pg.utils.Utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collector;
import java.util.stream.Collectors;

public class OAuth2Listeners {
    /**
     * Logging resources for the APPLICATION_MANAGEMENT facility. The nested listener shares the
     * logger derived from them.
     */
    private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(OAuth2Listeners.class,
            ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);

    private static final PGLogger logger = LOG_RES.logger();


    /**
     * Handles lifecycle events for GatewayAPI objects. Each handler returns at once on a null API
     * and otherwise works only through beans fetched at call time.
     */
    public static class OAuth2APIListener implements GatewayEventListener<GatewayAPI> {

        public static final String BEAN_NAME = "OAuth2APIListener";

        /**
         * Stays null when the no-argument constructor is used, until setoAuth2Manager is called.
         */
        private IOAuth2Manager oAuth2Manager;

        public OAuth2APIListener() {

        }

        public OAuth2APIListener(IOAuth2Manager oAuth2Manager) {
            this.oAuth2Manager = oAuth2Manager;
        }


        /**
         * The default scope and its mapping are created before the API's derived scopes are saved.
         */
        @Override
        public void onCreate(final GatewayAPI api) {
            if (api == null) {
                return;
            }
            logger.debugString(() -> "Calling onCreate of " + OAuth2APIListener.class.getName() + " for API - " + api.getApiName() + "[" + api.getApiVersion() + "]");
            final String apiName = api.getApiName();
            final IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
            final IOAuth2ScopeManager scopeManager = (IOAuth2ScopeManager) BeanConfigUtil.getInstance().getBean("oauth2ScopeManager");
            // Boolean.parseBoolean yields false for a missing property or any value other than
            // "true" (case ignored), so default scopes are opt-in.
            boolean createScope = Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("extended", "pg_oauth2_createDefaultScopes"));
            if (createScope) {
                IDefaultAuthServerHelper defaultAuthServerHelper = (IDefaultAuthServerHelper) BeanConfigUtil.getInstance().getBean(IDefaultAuthServerHelper.BEAN_NAME);
                String defaultAuthServerName = defaultAuthServerHelper.getDefaultAuthServer();
                // Only a default auth server named exactly "local" gets a default scope; any other
                // name skips this step.
                if ("local".equals(defaultAuthServerName)) {
                    createDefaultScopeAndMapping(api, defaultAuthServerName);
                }
            }
            // There is no try block here, so an exception from saveScope stops the loop and
            // propagates to the event caller.
            OAuth2Util.streamOAuth2Scopes(api, apiManager).forEach(oAuth2Scope -> {
                logger.debugString(() -> "Creating scope " + oAuth2Scope.getName() + " for api " + apiName + " with id " + api.getId());
                scopeManager.saveScope(oAuth2Scope);
            });
            logger.debugString(() -> OAuth2APIListener.class.getName() + " finished processing onCreate for API - " + api.getApiName() + "[" + api.getApiVersion() + "]");
        }

        /**
         * Makes sure two things exist, each added only if missing, so repeated create or update
         * events do not duplicate them: an alias scope named after the API id, and a gateway scope
         * of the same name that maps the API scope to it. For example, API "Orders" v1 with id
         * "a1" gets alias scope "a1" described as "Orders/v1 - API Scope". It also gets gateway
         * scope "a1" with API scopes {"a1"}, which requires auth scope "a1" on the alias id.
         */
        private static void createDefaultScopeAndMapping(GatewayAPI api, String defaultAuthServerName) {
            IAliasManager aliasManager = (IAliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
            // The alias lookup sits outside the try, so a failure here reaches the event handler.
            // Everything after it is caught and only logged.
            AuthServerAlias defaultAuthServer = (AuthServerAlias) aliasManager.getAlias(defaultAuthServerName);
            try {
                // A new alias is built from the fetched one, and any change to it is saved with
                // updateAlias.
                AuthServerAlias newAlias = new AuthServerAlias.Builder(defaultAuthServer).build();
                final String apiId = api.getId();
                Set<AuthServerAlias.Scope> scopeList = newAlias.getScopes();
                final String description = getDescriptionForAuthScopes(api);
                // The alias is updated only when no existing scope already has the API id as its
                // name.
                if ((CollectionUtils.eitherNullOrEmpty(scopeList) || scopeList.stream().noneMatch(scope -> scope.getName().equals(apiId)))) {

                    newAlias.getScopes().add(new AuthServerAlias.Scope.Builder().withName(apiId).withDescription(description).build());
                    aliasManager.updateAlias(newAlias);
                }
                IGatewayScopeManager gatewayScopeManager = (IGatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
                IReverseMapFactory reverseMapFactory = (IReverseMapFactory) BeanConfigUtil.getInstance().getBean("reverseMapFactory");
                // This reverse map is read with a scope name as the key and yields ids of the
                // gateway scopes that refer to it.
                IReverseMap<GatewayScope> gatewayScopeMap = reverseMapFactory.getReverseMap(ReverseIndexType.oAuth2Scopes);
                // Without a reverse map, the gateway scope is written unconditionally.
                if (gatewayScopeMap == null || !isScopeAlreadyPresent(apiId, gatewayScopeMap, gatewayScopeManager)) {
                    GatewayScope.Builder builder = new GatewayScope.Builder();
                    builder.withScopeName(apiId);
                    builder.withScopeDescription(description);
                    builder.withApiScopes(Collections.singleton(apiId));
                    // The required auth scope refers to the alias by its id, not by the "local"
                    // name.
                    GatewayScope.AuthServerScope authServerScope = new GatewayScope.AuthServerScope.Builder().withAuthServerAlias(defaultAuthServer.getId()).withScopeName(apiId).build();
                    builder.withRequiredAuthScopes(Collections.singletonList(authServerScope));
                    GatewayScope gatewayScope = builder.build();
                    gatewayScopeManager.updateGatewayScope(gatewayScope);
                }

            } catch (Exception e) {
                logger.warnString("Exception occurred while creating oauth2 scope during api creation. Exception:" + e.getMessage());
            }
        }

        /**
         * Returns true only if an id found under apiId resolves to a gateway scope whose name
         * equals apiId. Ids that resolve to null, and scopes with other names, are skipped.
         */
        private static boolean isScopeAlreadyPresent(String apiId, IReverseMap<GatewayScope> gatewayScopeMap, IGatewayScopeManager gatewayScopeManager) {
            if (gatewayScopeMap == null) {
                return false;
            } else {
                final Collection<String> gatewayScopes = gatewayScopeMap.get(apiId);
                if (CollectionUtils.eitherNullOrEmpty(gatewayScopes)) {
                    return false;
                } else {
                    for (String scopeId : gatewayScopes) {
                        GatewayScope gatewayScope = gatewayScopeManager.getGatewayScope(scopeId);
                        if (gatewayScope != null && (CollectionUtils.neitherNullNorEmpty(gatewayScope.getScopeName())) && gatewayScope.getScopeName().equals(apiId)) {
                            return true;
                        }
                    }
                    return false;
                }
            }
        }


        /**
         * The default scope is cleaned up first. Then each derived OAuth2 scope is deleted and
         * unlinked in its own try, so one failure is logged and the remaining scopes are still
         * handled.
         */
        @Override
        public void onDelete(final GatewayAPI api) {

            if (api == null) {
                return;
            }
            logger.debugString(() -> "Calling onDelete of " + OAuth2APIListener.class.getName() + " for API - " + api.getApiName() + "[" + api.getApiVersion() + "]");
            // The same property that enables creation of default scopes also enables their removal
            // here.
            boolean deleteDefaultScope = Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("extended", "pg_oauth2_createDefaultScopes"));
            if (deleteDefaultScope) {
                IDefaultAuthServerHelper defaultAuthServerHelper = (IDefaultAuthServerHelper) BeanConfigUtil.getInstance().getBean(IDefaultAuthServerHelper.BEAN_NAME);
                String defaultAuthServerName = defaultAuthServerHelper.getDefaultAuthServer();
                if ("local".equals(defaultAuthServerName)) {
                    deleteDefaultScope(api, defaultAuthServerName);
                }
            }

            final IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
            final IOAuth2ScopeManager scopeManager = (IOAuth2ScopeManager) BeanConfigUtil.getInstance().getBean("oauth2ScopeManager");
            OAuth2Util.streamOAuth2Scopes(api, apiManager)
                    .forEach(oAuth2Scope -> {
                        logger.info("0003.0052", new Object[]{oAuth2Scope.getName()});
                        try {
                            // Deletion goes by entity id. If deleteScope throws, the gateway-scope
                            // unlinking for that scope is skipped.
                            scopeManager.deleteScope(oAuth2Scope.getEntityId());
                            remoteGatewayScopeAssociation(oAuth2Scope);
                        } catch (Exception ex) {
                            logger.warn("0003.0042", new Object[]{oAuth2Scope.getName()}, ex);
                        }
                    });

            logger.debugString(() -> OAuth2APIListener.class.getName() + " finished processing onDelete for API - " + api.getApiName() + "[" + api.getApiVersion() + "]");
        }

        /**
         * Removes the alias scope named after the API id, then deletes every gateway scope with
         * that name through the persistence handler. Unlike creation, updateAlias is called even
         * when nothing was removed.
         */
        private void deleteDefaultScope(GatewayAPI api, String defaultAuthServerName) {
            IAliasManager aliasManager = (IAliasManager) BeanConfigUtil.getInstance().getBean("aliasManager");
            AuthServerAlias defaultAuthServer = (AuthServerAlias) aliasManager.getAlias(defaultAuthServerName);
            try {
                AuthServerAlias newAlias = new AuthServerAlias.Builder(defaultAuthServer).build();
                final String apiId = api.getId();
                if (CollectionUtils.neitherNullNorEmpty(newAlias.getScopes())) {
                    Predicate<AuthServerAlias.Scope> condition = scope -> scope.getName().equals(apiId);
                    newAlias.getScopes().removeIf(condition);
                }
                aliasManager.updateAlias(newAlias);
                IGatewayScopeManager gatewayScopeManager = (IGatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
                IReverseMapFactory reverseMapFactory = (IReverseMapFactory) BeanConfigUtil.getInstance().getBean("reverseMapFactory");
                IReverseMap<GatewayScope> gatewayScopeMap = reverseMapFactory.getReverseMap(ReverseIndexType.oAuth2Scopes);
                // With no reverse map, only the alias update takes effect.
                if (gatewayScopeMap == null) {
                    return;
                }
                final Collection<String> gatewayScopes = gatewayScopeMap.get(apiId);
                if(gatewayScopes != null) {
                    for (String scopeId : gatewayScopes) {
                        GatewayScope gatewayScope = gatewayScopeManager.getGatewayScope(scopeId);
                        if (gatewayScope != null && (CollectionUtils.neitherNullNorEmpty(gatewayScope.getScopeName())) && gatewayScope.getScopeName().equals(apiId)) {
                            // The gateway scope entity is deleted directly by its id through the
                            // persistence handler.
                            gatewayScopeManager.getPersistenceHandler().deleteEntity(scopeId);
                        }
                    }
                }
            } catch (Exception e) {
                logger.warnString("Exception occurred while deleting oauth2 scope during api creation. Exception:" + e.getMessage());
            }
        }

        /**
         * Finds, through the reverse map, the gateway scopes that refer to this OAuth2 scope's
         * name. Each one is rewritten with that name removed from its API scopes. For example, API
         * scopes ["x", "y"] with "x" removed become ["y"]. A gateway scope whose list becomes
         * empty is kept, not deleted.
         */
        private void remoteGatewayScopeAssociation(OAuth2Scope oAuth2Scope) {
            IReverseMapFactory reverseMapFactory = (IReverseMapFactory) BeanConfigUtil.getInstance().getBean("reverseMapFactory");
            IGatewayScopeManager gatewayScopeManager = (IGatewayScopeManager) BeanConfigUtil.getInstance().getBean("scopeManager");
            IReverseMap<GatewayScope> gatewayScopeMap = reverseMapFactory.getReverseMap(ReverseIndexType.oAuth2Scopes);
            if (gatewayScopeMap != null) {
                Collection<String> gatewayScopes = gatewayScopeMap.get(oAuth2Scope.getName());
                if (gatewayScopes != null) {
                    gatewayScopes
                            .stream()
                            .map(gatewayScopeManager::getGatewayScope)
                            .filter(Objects::nonNull)
                            .forEach(s -> {
                                // The removal is done on a new list, not on the scope's own
                                // collection. List.remove drops only the first equal entry.
                                List<String> scopes = new ArrayList<>(s.getApiScopes());
                                scopes.remove(oAuth2Scope.getName());
                                gatewayScopeManager.updateGatewayScope(new GatewayScope.Builder(s)
                                        .withApiScopes(scopes)
                                        .build()
                                );
                            });
                }
            }
        }

        /**
         * Does nothing when either version is null. Scopes present in the old API but not the new
         * one are unlinked and deleted, then the default scope is ensured, and then every scope
         * derived for the new API is saved again. For example, old [s1, s2] and new [s2, s3]
         * removes s1.
         */
        @Override
        public void onUpdate(final GatewayAPI newApi, final GatewayAPI oldApi) {
            if (newApi == null || oldApi == null) {
                return;
            }
            logger.debugString(() -> "Calling onUpdate of " + OAuth2APIListener.class.getName() + " for API - " + oldApi.getApiName() + "[" + oldApi.getApiVersion() + "], updatedAPI - " + newApi.getApiName() + "[" + newApi.getApiVersion() + "]");
            final IAPIManager apiManager = (IAPIManager) BeanConfigUtil.getInstance().getBean("apiManager");
            final IOAuth2ScopeManager scopeManager = (IOAuth2ScopeManager) BeanConfigUtil.getInstance().getBean("oauth2ScopeManager");

            final Collector<Scope, ?, List<Scope>> scopeListCollector = Collectors.toList();

            List<Scope> oldScopes = oldApi.getScopes();
            if(oldScopes != null) {
                final List<Scope> deletedScopes = oldScopes
                        .stream()
                        .filter(scope -> newApi.getScopes() == null || !newApi.getScopes().contains(scope))
                        .collect(scopeListCollector);
                logger.traceString(() -> "Removing association for  API  - " + oldApi.getApiName() + "[" + oldApi.getApiVersion() + "]");
                // Unlinking runs before deleteScopes. Each removed scope is resolved by its OAuth2
                // scope name through scopeManager.getScope.
                deletedScopes
                        .stream()
                        .map(Scope::getoAuth2ScopeName)
                        .map(scpName -> scopeManager.getScope(scpName))
                        .forEach(this::remoteGatewayScopeAssociation);

                // Here scopes are deleted by OAuth2 scope name, whereas onDelete passes the entity
                // id.
                deleteScopes(deletedScopes);
                logger.traceString(() -> "Deleted scopes for  API  - " + oldApi.getApiName() + "[" + oldApi.getApiVersion() + "] , scopes " + deletedScopes);
            }

            boolean createScope = Boolean.parseBoolean((String) Utils.getConfigurationPropertyValue("extended", "pg_oauth2_createDefaultScopes"));
            if (createScope) {
                IDefaultAuthServerHelper defaultAuthServerHelper = (IDefaultAuthServerHelper) BeanConfigUtil.getInstance().getBean(IDefaultAuthServerHelper.BEAN_NAME);
                String defaultAuthServerName = defaultAuthServerHelper.getDefaultAuthServer();
                if ("local".equals(defaultAuthServerName)) {
                    createDefaultScopeAndMapping(newApi, defaultAuthServerName);
                }
            }

            logger.traceString(() -> "Adding new scopes for API - " + newApi.getApiName() + "[" + newApi.getApiVersion() + "]");
            OAuth2Util.streamOAuth2Scopes(newApi, apiManager)
                    .forEach(oAuth2Scope -> {
                        scopeManager.saveScope(oAuth2Scope);
                    });
            logger.debugString(() -> OAuth2APIListener.class.getName() + " finished processing onUpdate for API - " + oldApi.getApiName() + "[" + oldApi.getApiVersion() + "], updatedAPI - " + newApi.getApiName() + "[" + newApi.getApiVersion() + "]");
        }

        /**
         * Each name is deleted in its own try. A failure is logged with message key 0003.0042, and
         * the remaining names are still processed.
         */
        void deleteScopes(List<Scope> deletedScopes) {
            final IOAuth2ScopeManager scopeManager = (IOAuth2ScopeManager) BeanConfigUtil.getInstance().getBean("oauth2ScopeManager");
            deletedScopes
                    .stream()
                    .map(Scope::getoAuth2ScopeName)
                    .forEach(oAuth2ScopeName -> {
                        logger.info("0003.0052", new Object[]{oAuth2ScopeName});
                        try {
                            scopeManager.deleteScope(oAuth2ScopeName);
                        } catch (Exception ex) {
                            logger.warn("0003.0042", new Object[]{oAuth2ScopeName}, ex);
                        }
                    });
        }

        /**
         * Loading an API causes no scope changes.
         */
        @Override
        public void onLoad(GatewayAPI obj) {

        }

        public IOAuth2Manager getoAuth2Manager() {
            return oAuth2Manager;
        }

        public void setoAuth2Manager(IOAuth2Manager oAuth2Manager) {
            this.oAuth2Manager = oAuth2Manager;
        }

        /**
         * For example, name "Orders" and version "v1" give "Orders/v1 - API Scope". A null API
         * gives an empty string, and a null name or version appears as "null" in the text.
         */
        public static String getDescriptionForAuthScopes(GatewayAPI api) {
            if(api == null){
                return "";
            }
            return api.getApiName() + "/" + api.getApiVersion() + " - API Scope";

        }

    }
}
