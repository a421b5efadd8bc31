/*
 * Builds the transformation configurations for a mashup request from a list of policy action
 * parameters. Each build method looks up one named parameter in the list through ConvertorHelper
 * and passes it, possibly null, to the matching configuration builder, which keeps its defaults
 * when nothing is found. buildCommonMashupParams runs the header, query and path builders in that
 * order and hands each result to the request configuration builder. The payload configuration is
 * built separately because the caller supplies its parameter key.
 */
package com.zallador.pg.mediators.variables.factory;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.mediators.mashup.configuration.RequestConfiguration;
import com.zallador.pg.mediators.variables.transformation.HeaderTransformation;
import com.zallador.pg.mediators.variables.transformation.PathParamConfiguration;
import com.zallador.pg.mediators.variables.transformation.PayloadParamConfiguration;
import com.zallador.pg.mediators.variables.transformation.QueryParamConfiguration;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.List;

public class CommonVariablesParametersFactory {
    public static final String MASHUP_HEADER_TRANSFORMATION = "mashupHeaderTransformation";
    public static final String MASHUP_QUERY_PARAM_TRANSFORMATION = "mashupQueryParamsTransformation";
    public static final String MASHUP_PATH_PARAM_TRANSFORMATION = "mashupPathParamTransformation";

    public void buildCommonMashupParams(RequestConfiguration.Builder configurationBuilder,List<PolicyActionParameter> parameters){
        configurationBuilder = configurationBuilder.withTransformationsConfig(buildHeadersConfiguration(parameters));
        configurationBuilder = configurationBuilder.withTransformationsConfig(buildQueryParamConfiguration(parameters));
        configurationBuilder.withTransformationsConfig(buildPathParamsConfiguration(parameters));
    }

    public PathParamConfiguration buildPathParamsConfiguration(List<PolicyActionParameter> parameters){
        PolicyActionParameter pathParamsTransformation = ConvertorHelper.getPolicyParameter(MASHUP_PATH_PARAM_TRANSFORMATION,parameters);
        return new PathParamConfiguration.PathParamConfigurationBuilder()
                .withPathParams(pathParamsTransformation)
                .build();
    }

    public QueryParamConfiguration buildQueryParamConfiguration(List<PolicyActionParameter> parameters){
        PolicyActionParameter queryParamsTransformation = ConvertorHelper.getPolicyParameter(MASHUP_QUERY_PARAM_TRANSFORMATION,parameters);
        return new QueryParamConfiguration.QueryParamConfigurationBuilder()
                .withQueryParams(queryParamsTransformation).build();
    }

    /**
     * The same header parameter feeds both the custom header pairs and the useIncomingHeaders
     * flag; if it is absent, the result has no custom headers and useExisting stays true.
     */
    public HeaderTransformation buildHeadersConfiguration(List<PolicyActionParameter> parameters) {
        PolicyActionParameter headerTransformation = ConvertorHelper.getPolicyParameter(MASHUP_HEADER_TRANSFORMATION,parameters);
        return new HeaderTransformation.HeaderTransformationBuilder()
                .withCustomHeaders(headerTransformation)
                .withUseExisting(headerTransformation).build();
    }

    /**
     * templateKey names the outer parameter to find in the list, while the inner child holding the
     * template text is always looked up under "requestPayload", not under PAYLOAD_TEMPLATE_KEY.
     */
    public PayloadParamConfiguration buildPayloadConfiguration(final List<PolicyActionParameter> parameters,String templateKey){
        PolicyActionParameter payloadTransformation = ConvertorHelper.getPolicyParameter(templateKey,parameters);
        return new PayloadParamConfiguration.Builder()
                .withPayload(payloadTransformation,"requestPayload")
                .build();
    }
}
