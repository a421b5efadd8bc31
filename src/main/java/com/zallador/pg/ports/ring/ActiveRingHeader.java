package com.zallador.pg.ports.ring;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.RegisteredApplication;
import com.zallador.apigateway.api.model.cache.CacheableType;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.oauth2.AuthCode;
import com.zallador.apigateway.api.model.oauth2.ClientRegistration;
import com.zallador.apigateway.api.model.oauth2.MaterializedToken;
import com.zallador.apigateway.api.model.oauth2.ScopeData;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.pg.ports.LocalPortConfig;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

/**
 * The ActiveRingHeader class represents the header information for an active ring. It includes the CacheableType of
 * the object and its key. Additionally, it provides information about local port configurations and cluster indexes.
 */
public class ActiveRingHeader {

    private CacheableType type;
    /**
     * Only this key, not the type, is passed to the ring for node selection, so equal keys of
     * different types land on the same nodes.
     */
    private String key;
    /**
     * Static and shared by every header in the process; addLocalPortConfig changes what all
     * callers of getLocalPortConfig see.
     */
    private static Map<CacheableType, LocalPortConfig> localPortConfigs = new HashMap<>();
    private static HashSet<ReverseIndexType> clusterIndexes = new HashSet<>();

    static {
        localPortConfigs.put(GatewayEntityType.APPLICATIONS,
                new LocalPortConfig(GatewayEntityType.APPLICATIONS, Application.class));
        localPortConfigs.put(GatewayEntityType.STRATEGY,
                new LocalPortConfig(GatewayEntityType.STRATEGY, BaseStrategy.class));
        localPortConfigs.put(GatewayEntityType.REGISTERED_APPLICATIONS,
                new LocalPortConfig(GatewayEntityType.REGISTERED_APPLICATIONS, RegisteredApplication.class));
        // OAuth entities
        localPortConfigs.put(GatewayEntityType.CLIENT_REGISTRATION,
                new LocalPortConfig(GatewayEntityType.CLIENT_REGISTRATION, ClientRegistration.class));
        localPortConfigs.put(GatewayEntityType.SCOPE_DATA,
                new LocalPortConfig(GatewayEntityType.SCOPE_DATA, ScopeData.class));
        localPortConfigs.put(GatewayEntityType.MATERIALIZED_TOKEN,
                new LocalPortConfig(GatewayEntityType.MATERIALIZED_TOKEN, MaterializedToken.class));
        localPortConfigs.put(GatewayEntityType.AUTH_CODE,
                new LocalPortConfig(GatewayEntityType.AUTH_CODE, AuthCode.class));

        // Cluster indexes come only from these three types; the OAuth types registered above
        // contribute none.
        clusterIndexes.addAll(GatewayEntityType.APPLICATIONS.getReverseIndexes());
        clusterIndexes.addAll(GatewayEntityType.STRATEGY.getReverseIndexes());
        clusterIndexes.addAll(GatewayEntityType.REGISTERED_APPLICATIONS.getReverseIndexes());

    }

    /**
     * Returns the cluster indexes for active ring header.
     *
     * @return a collection of ReverseIndexType objects representing the cluster indexes.
     */
    public static Collection<ReverseIndexType> getClusterIndices() {
        // Returns the live set, not a copy, so anything added or removed through it changes the
        // result for every caller.
        return clusterIndexes;
    }

    /**
     * Default constructor for ActiveRingHeader.
     */
    public ActiveRingHeader() {
    }

    /**
     * Constructor for ActiveRingHeader with the specified type and key.
     *
     * @param type The type (cacheable type) of the object.
     * @param key  The key associated with the object.
     */
    public ActiveRingHeader(CacheableType type, String key) {
        this.type = type;
        this.key = key;
    }

    /**
     * Returns the type (Cacheable type) of the ActiveRing object.
     *
     * @return The type of the object.
     */
    public CacheableType getType() {
        return type;
    }

    /**
     * Sets the type (CacheableType) of the ActiveRing object.
     *
     * @param type The type of the object.
     */
    public void setType(CacheableType type) {
        this.type = type;
    }

    /**
     * Returns the key associated with this ActiveRingHeader object.
     *
     * @return The key of the object.
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the key associated with this ActiveRingHeader object.
     *
     * @param key The key of the object.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Returns a string representation of the ActiveRingHeader object.
     *
     * @return A string representation of the object.
     */
    @Override
    public String toString() {
        // Prints as "{type,key}"; a header made with the default constructor prints "{null,null}".
        return "{" +
                type +
                "," +
                key +
                '}';
    }

    /**
     * Returns the local port configuration for the specified cacheable type.
     *
     * @param type The cacheable object type.
     * @return The LocalPortConfig for the specified cacheable type, or a new instance if type is a ReverseIndexType.
     */
    public static LocalPortConfig getLocalPortConfig(CacheableType type) {
        // Reverse index types get a fresh config with no class on every call and are never stored.
        // Any other type missing from the map yields null.
        if (type instanceof ReverseIndexType)
            return new LocalPortConfig(type, null);
        return localPortConfigs.get(type);
    }

    /**
     * Returns a collection of all local port configurations.
     *
     * @return A collection of LocalPortConfig objects.
     */
    public static Collection<LocalPortConfig> getAllLocalPortConfigs() {
        // A live view of the map's values, with no fixed order; it reflects later
        // addLocalPortConfig calls.
        return localPortConfigs.values();
    }

    /**
     * Adds a local port configuration for the specified cacheable type.
     *
     * @param type       The cacheable type for which the local port configuration is added.
     * @param portConfig The local port configuration to be added.
     */
    public static void addLocalPortConfig(CacheableType type, LocalPortConfig portConfig) {
        // Replaces any config already stored for the type.
        localPortConfigs.put(type, portConfig);
    }
}
