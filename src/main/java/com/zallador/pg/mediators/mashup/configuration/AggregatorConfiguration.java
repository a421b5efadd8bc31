/*
 * Holds the request and response settings for a mashup, which are assembled through the nested
 * Builder. At construction the request's transformation configs are indexed by their VariableNames
 * type, so a lookup is a single map get. The constructor reads the request configuration's
 * transformation list, so build needs a request configuration to have been supplied.
 */
package com.zallador.pg.mediators.mashup.configuration;

import com.zallador.pg.common.VariableNames;
import com.zallador.pg.mediators.variables.transformation.ITransformationConfig;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Mashup configuration.
 */
public final class AggregatorConfiguration {

    private RequestConfiguration requestConfiguration;
    private ResponseConfiguration responseConfiguration;
    /**
     * Keyed by each transformation's type. If two transformations report the same type, the later
     * one in the list replaces the earlier, because put overwrites.
     */
    Map<VariableNames,ITransformationConfig> cache;

    private AggregatorConfiguration(RequestConfiguration requestConfiguration, ResponseConfiguration responseConfiguration) {
        this.requestConfiguration = requestConfiguration;
        this.responseConfiguration = responseConfiguration;
        this.cache = new HashMap<>();
        List<ITransformationConfig> transformations = requestConfiguration.getTransformations();
        for(ITransformationConfig transformation:transformations) {
            cache.put(transformation.getType(), transformation);
        }
    }

    public RequestConfiguration getRequestConfiguration() {
        return requestConfiguration;
    }

    public ResponseConfiguration getResponseConfiguration() {
        return responseConfiguration;
    }

    /**
     * Returns null when no transformation of that type was configured.
     */
    public ITransformationConfig getTransformationConfigOfType(VariableNames variableNames) {
        return cache.get(variableNames);
    }

    public static class Builder {
        RequestConfiguration rconfig;
        ResponseConfiguration resConfig;

        public Builder withRequestConfiguration(RequestConfiguration inConfig) {
            this.rconfig = inConfig;
            return this;
        }

        public Builder withResponseConfiguration(ResponseConfiguration inConfig) {
            this.resConfig = inConfig;
            return this;
        }

        public AggregatorConfiguration build() {
            return new AggregatorConfiguration(rconfig,resConfig);
        }

        /**
         * Ignores anything set on this builder and uses the default builders. The request side
         * gets an empty transformation list, so the cache is empty. The response side gets an
         * aggregate flag of false and an empty payload.
         */
        public AggregatorConfiguration buildEmptyAggregator() {
            return new AggregatorConfiguration(new RequestConfiguration.Builder().build(),new ResponseConfiguration.Builder().build());
        }

    }

}
