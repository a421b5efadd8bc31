/*
 * Collects what one mashup request needs: a name, its invocation details, an ordered list of
 * transformation configs, namespace prefix-to-uri pairs and custom pipeline variable name-to-value
 * pairs. The pairs are pulled out of policy parameters by a TupleConfiguration.Builder. Name and
 * details can still be replaced after the object is built.
 */
package com.zallador.pg.mediators.mashup.configuration;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.mediators.variables.transformation.ITransformationConfig;
import com.zallador.pg.mediators.variables.transformation.TupleConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Request Configuration from context.
 */

public final class RequestConfiguration {

    private String name;
    private InvocationDetails details;
    private List<ITransformationConfig> transformations;
    /**
     * Namespace prefix mapped to uri, taken from the "namespace" group of the policy parameter.
     */
    private TupleConfiguration namespaceDetails;
    /**
     * Custom pipeline variable name mapped to value.
     */
    private TupleConfiguration customPipelineVariables;
    private static final String NAMESPACE = "namespace";
    private static final String PREFIX = "prefix";
    private static final String URI = "uri";
    private static final String CUSTOM_PIPELINE_VARIABLES = "customPipelineVariables";
    private static final String NAME = "name";
    private static final String VALUE = "value";

    private RequestConfiguration(InvocationDetails details, String name,List<ITransformationConfig> trans,TupleConfiguration namespaceDetails,TupleConfiguration custom) {
        this.details = details;
        this.name = name;
        this.transformations = trans;
        this.namespaceDetails = namespaceDetails;
        this.customPipelineVariables = custom;
    }

    public InvocationDetails getDetails() {
        return details;
    }

    public void setDetails(InvocationDetails details) {
        this.details = details;
    }

    public List<ITransformationConfig> getTransformations() {
        return transformations;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public TupleConfiguration getNamespaceDetails() {
        return namespaceDetails;
    }

    public TupleConfiguration getCustomPipelineVariables() {
        return customPipelineVariables;
    }

    public static class Builder {
        TupleConfiguration.Builder tupleBuilder = new TupleConfiguration.Builder();
        String name;
        InvocationDetails details;
        /**
         * Starts as an empty list, so a configuration built here never has a null transformation
         * list.
         */
        List<ITransformationConfig> configs = new ArrayList<>();
        /**
         * Stays null unless withNamespaces is called, and customVars likewise needs
         * withCustomPipelineVariables, so their getters can return null.
         */
        TupleConfiguration configuration;
        TupleConfiguration customVars;


        public Builder withName(String name) {
            this.name = name;
            return this;
        }

        public Builder withInvocationDetails(InvocationDetails details) {
            this.details = details;
            return this;
        }

        /**
         * Appends, so repeated calls keep their order. AggregatorConfiguration later keeps only
         * the last config of each type.
         */
        public Builder withTransformationsConfig(ITransformationConfig config) {
            this.configs.add(config);
            return this;
        }

        /**
         * Reads the "namespace" entries, using each "prefix" as the key and each "uri" as the
         * value.
         */
        public Builder withNamespaces(PolicyActionParameter parameter) {
            this.configuration = buildTupleConfiguration(parameter,NAMESPACE,PREFIX,URI);
            return this;
        }

        public Builder withCustomPipelineVariables(PolicyActionParameter parameter) {
            this.customVars = buildTupleConfiguration(parameter,CUSTOM_PIPELINE_VARIABLES,NAME,VALUE);
            return this;
        }

        /**
         * A null parameter yields a TupleConfiguration over an empty map rather than null. For
         * example, withNamespaces(null) still gives an empty namespace table.
         */
        public TupleConfiguration buildTupleConfiguration(PolicyActionParameter parameter,String tupleParent,String tupleKey,String tupleValue) {
            Map<String,String> tuples = new HashMap<>();
            if(parameter!=null) {
               tuples = tupleBuilder.getTuples(parameter,tupleParent,tupleKey,tupleValue);
            }
            return new TupleConfiguration(tuples);
        }

        public RequestConfiguration build() {
            return new RequestConfiguration(details, name,configs,configuration,customVars);
        }
    }
}
