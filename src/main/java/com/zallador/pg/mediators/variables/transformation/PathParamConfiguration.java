/*
 * Holds path parameter name-to-value pairs for a mashup request, reported as the path variable
 * type. The builder collects them from the mashupPathParams children of one policy parameter, each
 * naming its parameter in mashupPathParamName and its value in mashupPathParamValue; a null
 * parameter leaves the map empty.
 */
package com.zallador.pg.mediators.variables.transformation;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.common.VariableNames;

import java.util.Map;

public class PathParamConfiguration extends TupleConfiguration {
    private static String MASHUP_PATH_PARAMS="mashupPathParams";
    private static String MASHUP_PATH_PARAM_NAME="mashupPathParamName";
    private static String MASHUP_PATH_PARAM_VALUE="mashupPathParamValue";

    public PathParamConfiguration(Map<String, String> tuples) {
        super(tuples);
    }

    @Override
    public VariableNames getType() {
        return VariableNames.path;
    }

    public static class PathParamConfigurationBuilder extends Builder {

        public PathParamConfigurationBuilder withPathParams(PolicyActionParameter parameter){
            if(parameter != null){
                this.tuples = getTuples(parameter,MASHUP_PATH_PARAMS, MASHUP_PATH_PARAM_NAME, MASHUP_PATH_PARAM_VALUE);
            }
            return this;
        }

        public PathParamConfiguration build(){
            return new PathParamConfiguration(this.tuples);
        }
    }
}
