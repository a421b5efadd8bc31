/*
 * Holds query parameter name-to-value pairs for a mashup request, reported as the query variable
 * type. The builder collects them from the mashupQueryParams children of one policy parameter,
 * each holding its name in mashupQueryParamName and its value in mashupQueryParamValue; a null
 * parameter leaves the map empty.
 */
package com.zallador.pg.mediators.variables.transformation;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.common.VariableNames;

import java.util.Map;

public class QueryParamConfiguration extends TupleConfiguration {
    private static String MASHUP_QUERY_PARAMS="mashupQueryParams";
    private static String MASHUP_QUERY_PARAM_NAME="mashupQueryParamName";
    private static String MASHUP_QUERY_PARAM_VALUE="mashupQueryParamValue";

    public QueryParamConfiguration(Map<String,String> tuples) {
        super(tuples);
    }

    @Override
    public VariableNames getType() {
        return VariableNames.query;
    }

   public static class QueryParamConfigurationBuilder extends Builder{

       public QueryParamConfigurationBuilder withQueryParams(PolicyActionParameter parameter){
           if(parameter != null){
               this.tuples = getTuples(parameter,MASHUP_QUERY_PARAMS, MASHUP_QUERY_PARAM_NAME, MASHUP_QUERY_PARAM_VALUE);
           }
           return this;
       }

       public QueryParamConfiguration build(){
        return new QueryParamConfiguration(this.tuples);
       }
   }
}
