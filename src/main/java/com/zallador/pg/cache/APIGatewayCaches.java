/*
 * Names fixed-type subclasses of the generic caches so that CacheManager can create each one from
 * a constructor reference and callers can pass its class token to get back a typed cache.
 */
package com.zallador.pg.cache;

import com.zallador.apigateway.api.model.policy.GlobalPolicyAPIMethodIndex;
import com.zallador.pg.pgmen.policy.ConsumerType;

import java.util.Set;

/**
 * a class contains set of caches
 */
public final class APIGatewayCaches {

    private APIGatewayCaches() {
        // private constructor, prevent the instantiation of this class
    }

    /**
     * Backs two separate cache types in CacheManager, each with its own instance, whose values are
     * lists of strings.
     */
    public static class ListPolicyActionCache extends APIGatewayCacheList<String, String> {
        private static final long serialVersionUID = 1L;
    }

    public static class GlobalPolicyAPIMethodCache extends APIGatewayCache<String, GlobalPolicyAPIMethodIndex> {
        private static final long serialVersionUID = 1L;
    }

    public static class APIGlobalPolicyCache extends APIGatewayCache<String, Set<String>> {
        private static final long serialVersionUID = 1L;
    }

    public static class ConsumerTypeAPIPolicyActionCache extends APIGatewayCache<ConsumerType, APIThrottlingPolicyActionIndex> {
        /**
         * Serial version id.
         */
        private static final long serialVersionUID = 1L;

    }

}
