/*
 * Stores OAuth client registrations, authorization codes, scope mappings and tokens through
 * injected gateway persistence handlers, and converts each record between the OAuth config model
 * and the gateway model with private convert and convertBack pairs. One MaterializedToken, keyed
 * by its base token id, holds a grant's base fields together with its access token and refresh
 * token. Access tokens are found through a reverse index keyed by access token id. Refresh tokens
 * are found by a key-value query on the nested refresh token id. The handlers, reverse map factory
 * and secrets writer are set through setters and are null until set. PKCE storage, token listing,
 * caching and bulk removal calls do nothing here and return null or empty results.
 */
package com.zallador.pg.oauth2;

import com.zallador.apigateway.api.model.PassmanSecret;
import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.cache.IReverseMap;
import com.zallador.apigateway.api.model.cache.IReverseMapFactory;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.oauth2.AuthCode;
import com.zallador.apigateway.api.model.oauth2.MaterializedToken;
import com.zallador.apigateway.api.model.oauth2.ScopeData;
import com.zallador.apigateway.api.model.security.DynamicClientRegistrationConfig;
import com.zallador.apigateway.core.datastore.query.GatewayQueryHelper;
import com.zallador.apigateway.persistence.PersistenceHandler;
import com.zallador.is.oauth.ConfigStore;
import com.zallador.is.oauth.cache.OAuthCacheLoader;
import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.AllowedGrants;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.PKCEData;
import com.zallador.is.oauth.config.RefreshToken;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;
import com.zallador.util.IDataMap;
import com.wm.data.IData;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class GatewayConfigStore extends ConfigStore {
    /**
     * Passed to PassmanSecret.writeSecret whenever a registration is converted for storage, so it
     * should be set through setSecretsWriter before registrations are stored.
     */
    SecretsStore.Writer secretsWriter;
    /**
     * Filled by initLoader and returned by getCacheLoader.
     */
    OAuthCacheLoader cacheLoader;

    /**
     * Only installs the cache loader; a subclass can override initLoader to install a different
     * loader.
     */
    public void init() throws Exception {
        initLoader();
    }

    /**
     * Every EmptyCacheLoader method is empty, so cache-load requests do nothing and each read
     * below goes straight to the persistence handlers.
     */
    protected void initLoader() {
        this.cacheLoader = new EmptyCacheLoader();
    }

    public OAuthCacheLoader getCacheLoader() {
        return this.cacheLoader;
    }

    /**
     * Gets a ClientRegistration based on clientId
     */
    public ClientRegistration getClientRegistration(String clientId) {
        // The handler is keyed by client id, and a null entity means no registration is stored
        // under that id.
        com.zallador.apigateway.api.model.oauth2.ClientRegistration client = clientRegistrationPersistenceHandler.getEntity(clientId);
        return client == null ? null : convertBack(client);
    }

    /**
     * Stores a clientregistration in the clientreg store
     */
    public void storeClientRegistration(String clientId, ClientRegistration clientRegData) {
        // Converting the registration also writes its client secret through secretsWriter, as a
        // side effect, before the entity is saved.
        clientRegistrationPersistenceHandler.saveEntity(clientId, convert(clientRegData));
    }

    /**
     * Removes a clientregistration from the clientreg store
     */
    public void removeClientRegistration(String clientId) throws Exception {
        // The handler entry is removed first, and then the persistor from getPersistor deletes its
        // own record for the same client id.
        clientRegistrationPersistenceHandler.deleteEntity(clientId);
        getPersistor().deleteClientRegistration(clientId);
    }

    /**
     * Lists all clientregistrations in the store
     */
    public IData[] listClientRegistrations() {
        // Null from the query is treated as an empty store.
        Collection<com.zallador.apigateway.api.model.oauth2.ClientRegistration> clients = clientRegistrationPersistenceHandler.getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
        if (clients == null) {
            return new IData[0];
        }
        // Each element of the collection takes one slot because i advances on every pass, so the
        // array length always equals clients.size().
        final IData[] result = new IData[clients.size()];
        int i = 0;
        IDataMap map;
        for (com.zallador.apigateway.api.model.oauth2.ClientRegistration client : clients) {
            map = new IDataMap();
            final ClientRegistration clientRegistration = convertBack(client);
            // When the element converts to null, the slot still gets the IData of an empty map
            // instead of null.
            if (clientRegistration != null) {
                clientRegistration.getAsMap(map);
            }
            result[i] = map.getIData();
            i++;
        }
        return result;
    }

    /**
     * Get client registration data where you don't know the clientId but know the
     * client name and version.
     */
    public ClientRegistration getClientRegUsingClientName(String clientName, String version) {
        // Matches on the stored name and version fields. For example, name "orders" with version
        // "1.0" finds only registrations carrying both values.
        Map<String, String> query = new HashMap<>();
        query.put("name", clientName);
        query.put("version", version);
        Collection<com.zallador.apigateway.api.model.oauth2.ClientRegistration> clients = clientRegistrationPersistenceHandler.getAllByQuery(GatewayQueryHelper.buildKeyValueQuery(query));
        if (clients == null || clients.isEmpty()) {
            return null;
        }
        // If several registrations match, whichever one the collection's iterator yields first is
        // used.
        com.zallador.apigateway.api.model.oauth2.ClientRegistration client = clients.iterator().next();
        // The match is read again by its client id rather than converted directly, and a null
        // re-read converts to null.
        return convertBack(clientRegistrationPersistenceHandler.getEntity(client.getClientId()));
    }

    /**
     * Gets the information associated with an authorization code.
     */
    public com.zallador.is.oauth.config.AuthCode getAuthCode(String authCodeId) {
        // convertBack returns null for a missing entity, so an unknown code gives null.
        return convertBack(authCodePersistenceHandler.getEntity(authCodeId));
    }

    /**
     * Stores information about an authorization code.
     */
    public void storeAuthCode(String authCodeId, com.zallador.is.oauth.config.AuthCode authCodeInfo) {
        authCodePersistenceHandler.saveEntity(authCodeId, convert(authCodeInfo));
    }

    /**
     * Removes the authorization code.
     */
    public void removeAuthCode(String authCodeId) {
        authCodePersistenceHandler.deleteEntity(authCodeId);
    }

    /**
     * PKCE data is not stored separately, so nothing is returned.
     */
    public PKCEData getPKCEData(String clientId) {
        // Always null, and the store and remove PKCE methods do nothing. The code challenge and
        // its method are kept with the authorization code instead.
        return null;
    }

    /**
     * Stores information about a PKCE code.
     */
    public void storePKCEData(String clientId, PKCEData pkceData) {
        // NOOP
    }

    /**
     * Removes the PKCEcode.
     */
    public void removePKCEData(String clientId) {
        // NOOP
    }

    /**
     * Remove all the tokens related to the supplied authorization code
     */
    public void removeAllTokensForAuthCode(String authCode) throws Exception {
        // NOOP
    }

    /**
     * Gets the information associated with a Token.
     */
    public Token getToken(String tokenId) {
        // Returns a flat Token built from the materialized record, or null when no record has this
        // base token id.
        MaterializedToken materializedToken = materializedTokenPersistenceHandler.getEntity(tokenId);
        return materializedToken == null ? null : extractToken(materializedToken);
    }

    /**
     * Stores information about a Token.
     */
    public void storeToken(String tokenId, Token tokenInfo) {
        // NOOP
    }

    /**
     * Removes the tokenId mapping. The secure token is invalid after this call.
     */
    public void removeToken(String tokenId) throws Exception {
        // Deleting the record drops the base token together with any access token and refresh
        // token attached to it.
        materializedTokenPersistenceHandler.deleteEntity(tokenId);
    }


    /**
     * Gets the accessTokenInfo for the accessTokenId.
     *
     */
    public AccessToken getAccessToken(String accessTokenId) {
        // Null when the factory has no access token index, and the lookup then reports no token.
        final IReverseMap<MaterializedToken> reverseMap = reverseMapFactory.getReverseMap(ReverseIndexType.accessToken);
        if (reverseMap == null) {
            return null;
        }
        // Find tokenId from accessToken in reverse map
        Collection<String> tokenIds = reverseMap.get(accessTokenId);
        // One access token id may map to several records, and only the first id the collection
        // yields is read.
        if (tokenIds == null || tokenIds.isEmpty()) {
            return null;
        }
        // Find MaterializedToken from tokenId from entity store
        MaterializedToken token = materializedTokenPersistenceHandler.getEntity(tokenIds.iterator().next());
        // The index can name a record that is no longer stored, and that case gives null.
        if (token == null) {
            return null;
        }
        com.zallador.apigateway.api.model.oauth2.AccessToken accessToken = token.getAccessToken();
        if (accessToken == null) {
            return null;
        }

        // An expire time of -1 means the token never expires. Otherwise it is compared with the
        // clock in milliseconds, so expire time 1000 read at 2000 counts as expired.
        if (accessToken.getExpireTime() != -1 && accessToken.getExpireTime() < System.currentTimeMillis()) {
            // Access token expired, remove it
            removeAccessToken(accessToken.getAccessTokenId());
            // An expired token is removed on the read that finds it, and the caller sees it as
            // absent.
            return null;
        }
        // The conversion also loads the base token again through getToken.
        return convertBack(accessToken);
    }

    /**
     * Stores information about an AccessToken.
     *
     *
     */
    public void storeAccessToken(String accessTokenId, AccessToken accessTokenInfo) {
        // A null token info is ignored, and the accessTokenId parameter is not read; the id comes
        // from accessTokenInfo.
        if (accessTokenInfo == null) {
            return;
        }
        // The record is found by the base token id carried in the access token info, not by the
        // access token id.
        MaterializedToken token = materializedTokenPersistenceHandler.getEntity(accessTokenInfo.getTokenId());
        if (token == null) {
            // Base token does not exist, create a new one and link to OAuth2 access token
            token = convert(accessTokenInfo.getBaseToken(), convert(accessTokenInfo), null);
            // The conversion gives null when the info has no base token, and nothing is saved
            // then. A new record starts with no refresh token.
            if (token != null) {
                materializedTokenPersistenceHandler.saveEntity(token.getTokenId(), token);
            }
        } else {
            // Remove the previous access token from the reverse index
            if (token.getAccessToken() != null) {
                // The old access token id is taken off the reverse index before it is replaced, so
                // the old id no longer leads to this record.
                String oldAccessTokenId = token.getAccessToken().getAccessTokenId();
                IReverseMap<MaterializedToken> reverseMap = reverseMapFactory.getReverseMap(ReverseIndexType.accessToken);
                reverseMap.removeFromIndex(oldAccessTokenId, token);
            }

            // Add oauth2 access token to base token and save base token
            token.setAccessToken(convert(accessTokenInfo));
            // Only the access token part is replaced, and any refresh token already linked stays
            // on the record.
            materializedTokenPersistenceHandler.saveEntity(token.getTokenId(), token);
        }
    }

    /**
     * There is no cache layer here, so nothing is done.
     */
    public void putAccessTokenToCache(String accessTokenId, AccessToken accessTokenInfo) {
        // NOOP
    }

    /**
     * Checks whether a scope mapping with the given name is stored.
     */
    public boolean isScopeInUse(String scopeName) {
        // True only when a mapping is stored under exactly this name; whether any client uses the
        // scope is not checked.
        return scopeDataPersistenceHandler.getEntity(scopeName) != null;
    }

    /**
     * Removes the accessTokenId mapping. The secure token is invalid after this
     * call.
     *
     */
    public void removeAccessToken(String accessTokenId) {
        // The query matches on the access token id nested inside the materialized record, and the
        // reverse index is not read here.
        Map<String, String> query = new HashMap<>();
        query.put("accessToken.accessTokenId", accessTokenId);
        Collection<MaterializedToken> tokens = materializedTokenPersistenceHandler.getAllByQuery(GatewayQueryHelper.buildKeyValueQuery(query));
        if (tokens == null || tokens.isEmpty()) {
            return;
        }
        // When several records match, only the first one the collection yields is changed.
        MaterializedToken token = tokens.iterator().next();

        // Remove the access token from the base token, if there is a refresh token linked
        if (token.getRefreshToken() != null && token.getRefreshToken().getRefreshTokenId() != null && !token.getRefreshToken().getRefreshTokenId().trim().isEmpty()) {
            // The base token and its refresh token are kept so the grant can still be refreshed,
            // and only the access token is cleared.
            token.setAccessToken(null);
            materializedTokenPersistenceHandler.saveEntity(token.getTokenId(), token);
        } else {
            // If there was no refresh token linked to it, delete the whole base token
            materializedTokenPersistenceHandler.deleteEntity(token.getTokenId());
        }
    }

    /**
     * Removes the access token.
     *
     */
    public void removeAccessToken(AccessToken accessToken, boolean isCalledFromWriter) throws Exception {
        // A null token is ignored, isCalledFromWriter is not read, and removal goes by the token's
        // id.
        if (accessToken == null) {
            return;
        }
        removeAccessToken(accessToken.getAccessTokenId());
    }

    /**
     * Removes the access token by its id.
     *
     */
    public boolean removeAccessTokenUsingId(String accessTokenId) throws Exception {
        // Returns true whether or not any stored record matched the id.
        removeAccessToken(accessTokenId);
        return true;
    }

    /**
     * Removes the refresh token.
     *
     */
    public void removeRefreshToken(RefreshToken refreshToken) throws Exception {
        // The record is found by the refresh token's base token id, not by a query on the refresh
        // token id.
        MaterializedToken token = materializedTokenPersistenceHandler.getEntity(refreshToken.getTokenId());
        if (token == null) {
            return;
        }
        // Unlink the refresh token from the base token and save the base token
        token.setRefreshToken(null);
        materializedTokenPersistenceHandler.saveEntity(token.getTokenId(), token);
    }

    /**
     * Gets the refreshTokenInfo for the refreshTokenId.
     *
     */
    public RefreshToken getRefreshToken(String refreshTokenId) {
        // A null or empty id returns null without running a query.
        if (refreshTokenId == null || "".equals(refreshTokenId)) {
            return null;
        }
        Map<String, String> query = new HashMap<>();
        query.put("refreshToken.refreshTokenId", refreshTokenId);
        Collection<MaterializedToken> tokens = materializedTokenPersistenceHandler.getAllByQuery(GatewayQueryHelper.buildKeyValueQuery(query));
        if (tokens == null || tokens.isEmpty()) {
            return null;
        }
        // With several matches, the refresh token of the first record the collection yields is
        // returned.
        MaterializedToken token = tokens.iterator().next();
        return convertBack(token.getRefreshToken());
    }

    /**
     * Stores information about a RefreshToken.
     *
     */
    public void storeRefreshToken(String refreshTokenId, RefreshToken refreshTokenInfo) {
        // A null token info is ignored.
        if (refreshTokenInfo == null) {
            return;
        }
        MaterializedToken token = materializedTokenPersistenceHandler.getEntity(refreshTokenInfo.getTokenId());
        // A refresh token is only attached to an existing record, so for a new grant the access
        // token must be stored first or the refresh token is dropped without any error.
        if (token == null) {
            return;
        }
        // Add oauth2 refresh token to base token and save base token
        token.setRefreshToken(convert(refreshTokenInfo));
        // The refreshTokenId parameter is not read; the stored id comes from refreshTokenInfo.
        materializedTokenPersistenceHandler.saveEntity(token.getTokenId(), token);
    }

    /**
     * Removes the refreshTokenId mapping. The secure token is invalid after this
     * call.
     *
     */
    public void removeRefreshToken(String refreshTokenId) {
        // Finds the record by its nested refresh token id and clears only that part, keeping the
        // base token and any access token.
        Map<String, String> query = new HashMap<>();
        query.put("refreshToken.refreshTokenId", refreshTokenId);
        Collection<MaterializedToken> tokens = materializedTokenPersistenceHandler.getAllByQuery(GatewayQueryHelper.buildKeyValueQuery(query));
        if (tokens == null || tokens.isEmpty()) {
            return;
        }
        MaterializedToken token = tokens.iterator().next();
        token.setRefreshToken(null);
        materializedTokenPersistenceHandler.saveEntity(token.getTokenId(), token);
    }

    /**
     * Stores the mapping between a scope name and the actual scope value(s).
     */
    public void storeScopeMapping(String scopeName, Scope scope) {
        // The key is the scopeName argument, not the name inside the scope, so the two can differ.
        scopeDataPersistenceHandler.saveEntity(scopeName, convert(scope));
    }

    /**
     * Gets the mapping between a scope name and the actual scope value(s).
     */
    public Scope getScopeMapping(String scopeName) {
        // A missing entity converts to null.
        return convertBack(scopeDataPersistenceHandler.getEntity(scopeName));
    }

    /**
     * Removes the mapping between a scope name and the actual scope value(s).
     */
    public void removeScopeMapping(String scopeName) {
        scopeDataPersistenceHandler.deleteEntity(scopeName);
    }

    /**
     * Gets the mapping between a scope name and the actual scope value(s).
     *
     * @return the list of scopes
     */
    public List<Scope> listScopeMappings() {
        // Null from the query is returned as an immutable empty list.
        Collection<ScopeData> scopeData = scopeDataPersistenceHandler.getAllByQuery(GatewayQueryHelper.buildGetAllQuery());
        if (scopeData == null) {
            return Collections.emptyList();
        }
        return scopeData.stream().map(sd -> convertBack(sd)).collect(Collectors.toList());
    }

    /**
     * Removes all the scope mappings
     */
    public void removeAllScopeMappings() {
        // NOOP
    }

    /** Remove all the tokens */
    public void removeAllTokens() throws Exception {
        // NOOP
    }

    /** List the tokens */
    public IData[] listTokens(String clientId) {
        // Token listings always return an empty array here, whatever the client id.
        return new IData[0];
    }

    /** List the access tokens */
    public IData[] listAccessTokens(String clientId) {
        return new IData[0];
    }

    /** List the refresh tokens */
    public IData[] listRefreshTokens(String clientId) {
        return new IData[0];
    }

    /**
     * Removes expired access tokens from the store through the persistor.
     *
     * @throws Exception
     */
    public Long removeExpiredAccessTokens(int maxRows) throws Exception {
        // The persistor supplies a remover function that is applied to maxRows, and its Long
        // result is returned unchanged.
        return getPersistor().expiredAccessTokensRemover().apply(maxRows);
    }

    /**
     * The handlers and the reverse map factory below are set through their setters and stay null
     * until then. Every read and write of the matching records goes through them.
     */
    PersistenceHandler.GatewayPersistenceHandler<String, com.zallador.apigateway.api.model.oauth2.ClientRegistration> clientRegistrationPersistenceHandler;
    PersistenceHandler.GatewayPersistenceHandler<String, MaterializedToken> materializedTokenPersistenceHandler;
    PersistenceHandler.GatewayPersistenceHandler<String, ScopeData> scopeDataPersistenceHandler;
    PersistenceHandler.GatewayPersistenceHandler<String, AuthCode> authCodePersistenceHandler;
    /**
     * Supplies the access token reverse index that is read by getAccessToken and updated by
     * storeAccessToken.
     */
    IReverseMapFactory reverseMapFactory;

    public void setClientRegistrationPersistenceHandler(
            PersistenceHandler.GatewayPersistenceHandler<String, com.zallador.apigateway.api.model.oauth2.ClientRegistration> clientRegistrationPersistenceHandler) {
        this.clientRegistrationPersistenceHandler = clientRegistrationPersistenceHandler;
    }

    public void setScopeDataPersistenceHandler(PersistenceHandler.GatewayPersistenceHandler<String, ScopeData> scopeDataPersistenceHandler) {
        this.scopeDataPersistenceHandler = scopeDataPersistenceHandler;
    }

    public void setMaterializedTokenPersistenceHandler(PersistenceHandler.GatewayPersistenceHandler<String, MaterializedToken> materializedTokenPersistenceHandler) {
        this.materializedTokenPersistenceHandler = materializedTokenPersistenceHandler;
    }

    public void setAuthCodePersistenceHandler(PersistenceHandler.GatewayPersistenceHandler<String, AuthCode> authCodePersistenceHandler) {
        this.authCodePersistenceHandler = authCodePersistenceHandler;
    }

    public void setReverseMapFactory(IReverseMapFactory reverseMapFactory) {
        this.reverseMapFactory = reverseMapFactory;
    }

    /**
     * Conversion methods between the IS OAuth model and the Gateway model
     */

    private com.zallador.apigateway.api.model.oauth2.RefreshToken convert(RefreshToken refreshToken) {
        // A null input gives null. Every other field of the refresh token is copied one to one.
        if (refreshToken == null) {
            return null;
        }
        com.zallador.apigateway.api.model.oauth2.RefreshToken result = new com.zallador.apigateway.api.model.oauth2.RefreshToken();
        result.setCreatedTime(refreshToken.getCreatedTime());
        result.setLastRefreshedTime(refreshToken.getLastRefreshedTime());
        result.setRefreshTokenId(refreshToken.getRefreshTokenId());
        result.setRemainingRefreshes(refreshToken.getRemainingRefreshes());
        result.setTokenId(refreshToken.getTokenId());
        return result;
    }

    /**
     * Copies the id, the times and the base token id. A null input gives null.
     */
    private com.zallador.apigateway.api.model.oauth2.AccessToken convert(AccessToken accessToken) {
        if (accessToken == null) {
            return null;
        }
        com.zallador.apigateway.api.model.oauth2.AccessToken result = new com.zallador.apigateway.api.model.oauth2.AccessToken();
        result.setAccessTokenId(accessToken.getAccessTokenId());
        result.setCreatedTime(accessToken.getCreatedTime());
        result.setExpireTime(accessToken.getExpireTime());
        result.setTokenId(accessToken.getTokenId());
        return result;
    }

    /**
     * Builds a record from the base token's fields plus the given access and refresh parts, either
     * of which may be null. A null base token gives null.
     */
    private MaterializedToken convert(Token token, com.zallador.apigateway.api.model.oauth2.AccessToken accessToken,
                                      com.zallador.apigateway.api.model.oauth2.RefreshToken refreshToken) {
        if (token == null) {
            return null;
        }
        final MaterializedToken matToken = new MaterializedToken();
        matToken.setAuthCode(token.getAuthCode());
        matToken.setTokenId(token.getTokenId());
        matToken.setClientId(token.getClientId());
        matToken.settScopes(token.getScopes());
        matToken.setOwnerId(token.getOwnerId());
        matToken.setGrantType(token.getGrantType());
        matToken.setTokenType(token.getTokenType());
        matToken.setAccessToken(accessToken);
        matToken.setRefreshToken(refreshToken);
        return matToken;
    }

    /**
     * Copies the name, description and values. A null scope gives null.
     */
    private ScopeData convert(Scope scope) {
        if (scope == null) {
            return null;
        }
        ScopeData scopeData = new ScopeData();
        scopeData.setName(scope.getName());
        scopeData.setDescription(scope.getDescription());
        scopeData.setValues(scope.getValues());
        return scopeData;
    }

    /**
     * Each convertBack marks its result with setUpdate(true). This one has no null check, so
     * callers pass a refresh token that is present.
     */
    private RefreshToken convertBack(com.zallador.apigateway.api.model.oauth2.RefreshToken oAuth2RefreshToken) {
        final RefreshToken refreshToken = new RefreshToken();
        refreshToken.setUpdate(true);
        refreshToken.setRefreshTokenId(oAuth2RefreshToken.getRefreshTokenId());
        refreshToken.setCreatedTime(oAuth2RefreshToken.getCreatedTime());
        refreshToken.setLastRefreshedTime(oAuth2RefreshToken.getLastRefreshedTime());
        refreshToken.setRemainingRefreshes(oAuth2RefreshToken.getRemainingRefreshes());
        refreshToken.setTokenId(oAuth2RefreshToken.getTokenId());
        return refreshToken;
    }

    /**
     * Besides copying fields, this reads the base record again through getToken, so the base token
     * is null when no record has that token id.
     */
    private AccessToken convertBack(com.zallador.apigateway.api.model.oauth2.AccessToken oAuth2AccessToken) {
        AccessToken token = new AccessToken();
        token.setUpdate(true);
        token.setAccessTokenId(oAuth2AccessToken.getAccessTokenId());
        token.setTokenId(oAuth2AccessToken.getTokenId());
        token.setCreatedTime(oAuth2AccessToken.getCreatedTime());
        token.setExpireTime(oAuth2AccessToken.getExpireTime());
        token.setBaseToken(getToken(oAuth2AccessToken.getTokenId()));
        return token;
    }

    /**
     * A null entity gives null, and the name, description and values are copied as they are.
     */
    private Scope convertBack(ScopeData scopeData) {
        if (scopeData == null) {
            return null;
        }
        final Scope scope = new Scope();
        scope.setUpdate(true);
        scope.setName(scopeData.getName());
        scope.setDescription(scopeData.getDescription());
        scope.setValues(scopeData.getValues());
        return scope;
    }

    /**
     * Builds the gateway registration field by field. The enabled flag, the secret, the allowed
     * grants and the PKCE setting are translated, not copied.
     */
    private com.zallador.apigateway.api.model.oauth2.ClientRegistration convert(ClientRegistration clientReg) {
        if (clientReg == null) {
            return null;
        }
        com.zallador.apigateway.api.model.oauth2.ClientRegistration clientRegistration = new com.zallador.apigateway.api.model.oauth2.ClientRegistration();
        clientRegistration.setClientId(clientReg.getClientId());
        clientRegistration.setName(clientReg.getName());
        clientRegistration.setVersion(clientReg.getVersion());
        clientRegistration.setType(clientReg.getType());
        clientRegistration.setTokenLifetime(clientReg.getTokenLifetime());
        clientRegistration.setTokenRefreshLimit(clientReg.getTokenRefreshLimit());
        // The mask is read from the newly built gateway object, and the secret is written through
        // secretsWriter before it is attached.
        final PassmanSecret secret = new PassmanSecret(clientRegistration.getClientSecretMask(), clientReg.getClientSecret());
        secret.writeSecret(secretsWriter);
        clientRegistration.setClientSecret(secret);
        // Only the integer 1 enables the client. For example, 1 gives true, while 0 or 2 give
        // false.
        clientRegistration.setEnabled(clientReg.getEnabledAsInt() == 1);
        clientRegistration.setNotes(clientReg.getNotes());
        clientRegistration.setApprovalpgTitle(clientReg.getApprovalPageTitle());
        clientRegistration.setApprovalpgHeading(clientReg.getApprovalPageHeading());
        clientRegistration.setApprovalpgLogoFilename(clientReg.getApprovalPageLogoFilename());
        clientRegistration.setApprovalpgFooter(clientReg.getApprovalPageFooter());
        clientRegistration.setApprovalpgFilename(clientReg.getApprovalPageFilename());
        clientRegistration.setRedirectUris(clientReg.getRedirectURIs());
        clientRegistration.setClScopes(clientReg.getScopes());
        // Owner-credentials permission on the OAuth side maps to resource-owner permission on the
        // gateway side.
        clientRegistration.setAuthCodeAllowed(clientReg.getAllowedGrants().isAuthCodeAllowed());
        clientRegistration.setImplicitAllowed(clientReg.getAllowedGrants().isImplicitAllowed());
        clientRegistration.setClientCredentialsAllowed(clientReg.getAllowedGrants().isClientCredentialsAllowed());
        clientRegistration.setResourceOwnerAllowed(clientReg.getAllowedGrants().isOwnerCredentialsAllowed());
        // The PKCE setting is mapped to a gateway PKCE type by getPKCEType.
        clientRegistration.setPkceType(DynamicClientRegistrationConfig.PKCEType.getPKCEType(clientReg.getRequirePKCE()));
        return clientRegistration;
    }

    @SuppressWarnings("deprecation")
    private ClientRegistration convertBack(com.zallador.apigateway.api.model.oauth2.ClientRegistration clientRegistration) {
        if (clientRegistration == null) {
            return null;
        }
        final ClientRegistration clientreg = new ClientRegistration();

        clientreg.setUpdate(true);
        clientreg.setClientId(clientRegistration.getClientId());
        clientreg.setName(clientRegistration.getName());
        clientreg.setVersion(clientRegistration.getVersion());
        clientreg.setType(clientRegistration.getType());
        clientreg.setTokenLifetime(clientRegistration.getTokenLifetime());
        clientreg.setTokenRefreshLimit(clientRegistration.getTokenRefreshLimit());
        // The secret is copied only when the gateway record has one; otherwise the config object's
        // secret is left unset.
        if (clientRegistration.getClientSecret() != null) {
            clientreg.setClientSecret(clientRegistration.getClientSecret().getSecret());
        }
        clientreg.setEnabled(clientRegistration.isEnabled());
        clientreg.setNotes(clientRegistration.getNotes());
        clientreg.setApprovalPageTitle(clientRegistration.getApprovalpgTitle());
        clientreg.setApprovalPageHeading(clientRegistration.getApprovalpgHeading());
        clientreg.setApprovalPageLogoFilename(clientRegistration.getApprovalpgLogoFilename());
        clientreg.setApprovalPageFooter(clientRegistration.getApprovalpgFooter());
        clientreg.setApprovalPageFilename(clientRegistration.getApprovalpgFilename());
        clientreg.setRedirectURIs(clientRegistration.getRedirectUris());
        clientreg.setScopes(clientRegistration.getClScopes());
        // The constructor arguments follow this order: auth code, implicit, client credentials,
        // resource owner.
        clientreg.setAllowedGrants(new AllowedGrants(
                clientRegistration.isAuthCodeAllowed(),
                clientRegistration.isImplicitAllowed(),
                clientRegistration.isClientCredentialsAllowed(),
                clientRegistration.isResourceOwnerAllowed()
        ));
        // The PKCE type's value becomes the require-PKCE setting again.
        clientreg.setRequirePKCE(clientRegistration.getPkceType().getValue());
        return clientreg;
    }

    /**
     * Flattens a record into a Token. The access token id and the refresh token id are copied only
     * when those parts are present, so either can stay unset.
     */
    private Token extractToken(MaterializedToken materializedToken) {
        Token token = new Token();
        token.setUpdate(true);
        if (materializedToken.getAccessToken() != null) {
            token.setAccessTokenId(materializedToken.getAccessToken().getAccessTokenId());
        }
        token.setTokenId(materializedToken.getTokenId());
        token.setClientId(materializedToken.getClientId());
        token.setOwnerId(materializedToken.getOwnerId());
        token.setGrantType(materializedToken.getGrantType());
        token.setAuthCode(materializedToken.getAuthCode());
        token.setTokenType(materializedToken.getTokenType());
        if (materializedToken.getRefreshToken() != null) {
            token.setRefreshTokenId(materializedToken.getRefreshToken().getRefreshTokenId());
        }
        token.setScopes(materializedToken.gettScopes());
        return token;
    }

    /**
     * Null in, null out. The gateway owner field becomes the resource owner, and the code
     * challenge and its method are carried over.
     */
    private com.zallador.is.oauth.config.AuthCode convertBack(AuthCode authCode) {
        if (authCode == null) {
            return null;
        }
        com.zallador.is.oauth.config.AuthCode result = new com.zallador.is.oauth.config.AuthCode();
        result.setAuthCode(authCode.getAuthCode());
        result.setClientId(authCode.getClientId());
        result.setScope(authCode.getScope());
        result.setRedirectUri(authCode.getRedirectUri());
        result.setResourceOwner(authCode.getOwner());
        result.setGrantType(authCode.getGrantType());
        result.setState(authCode.getState());
        result.setCodeChallenge(authCode.getCodeChallenge());
        result.setCodeChallengeMethod(authCode.getCodeChallengeMethod());
        return result;
    }

    /**
     * The mirror of convertBack: the resource owner is stored as the owner, and the code challenge
     * fields are kept with the code.
     */
    private AuthCode convert(com.zallador.is.oauth.config.AuthCode authCode) {
        if (authCode == null) {
            return null;
        }
        final AuthCode result = new AuthCode();
        result.setAuthCode(authCode.getAuthCode());
        result.setClientId(authCode.getClientId());
        result.setScope(authCode.getScope());
        result.setRedirectUri(authCode.getRedirectUri());
        result.setOwner(authCode.getResourceOwner());
        result.setGrantType(authCode.getGrantType());
        result.setState(authCode.getState());
        result.setCodeChallenge(authCode.getCodeChallenge());
        result.setCodeChallengeMethod(authCode.getCodeChallengeMethod());
        return result;
    }

    /**
     * Needed before storing client registrations, because their secrets are written through this
     * writer.
     */
    public void setSecretsWriter(SecretsStore.Writer secretsWriter) {
        this.secretsWriter = secretsWriter;
    }

    /**
     * Satisfies the cache loader contract with empty methods, so no load request preloads
     * anything.
     */
    public static class EmptyCacheLoader implements OAuthCacheLoader {
        public void loadCaches() throws Exception {
        }

        public void loadClientRegistrations() throws Exception {
        }

        public void loadScopeData() throws Exception {
        }

        public void loadTokens() throws Exception {
        }

        public void loadAccessTokens() throws Exception {
        }

        public void loadRefreshTokens() throws Exception {
        }

        public void loadAccessToken(String accessTokenId) throws Exception {
        }

        public void loadRefreshToken(String refreshTokenId) throws Exception {
        }
    }
}
