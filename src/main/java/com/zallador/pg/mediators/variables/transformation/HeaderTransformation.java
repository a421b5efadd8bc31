/*
 * Holds the header part of a mashup request transformation: a map of custom header names to
 * values, plus a flag saying whether the incoming request headers should be kept. The builder
 * reads both from one policy parameter, taking the pairs from its customHeaders children and the
 * flag from its useIncomingHeaders child.
 */
package com.zallador.pg.mediators.variables.transformation;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.common.VariableNames;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.Map;

public final class HeaderTransformation extends TupleConfiguration {

    private boolean useExisting;
    public static final String MASHUP_HEADER_USE_EXISTING = "useIncomingHeaders";
    private static final String HEADER_CUSTOM_HEADERS="customHeaders";
    private static final String HEADER_NAME = "headerName";
    private static final String HEADER_VALUE= "headerValue";

    private HeaderTransformation(boolean useExisting,Map<String,String> customHeaders){
        super(customHeaders);
        this.useExisting = useExisting;
    }

    public boolean isUseExisting() {
        return useExisting;
    }

    @Override
    public VariableNames getType() {
        return VariableNames.headers;
    }

    public static class HeaderTransformationBuilder extends Builder{
        /**
         * Defaults to true, so incoming headers are kept unless the parameter explicitly carries a
         * value; any string other than "true" (ignoring case) turns it off, as
         * Boolean.parseBoolean does.
         */
        boolean useExisting = true;

        public HeaderTransformationBuilder withUseExisting(PolicyActionParameter parameter){
            if(parameter != null) {
                PolicyActionParameter useExistingParameter = ConvertorHelper.getPolicyParameter(MASHUP_HEADER_USE_EXISTING, parameter.getParameters());
                if (useExistingParameter != null) {
                    String booleanValue = ConvertorHelper.getValue(useExistingParameter.getValues());
                    if(booleanValue != null) {
                        useExisting = Boolean.parseBoolean(booleanValue);
                    }
                }
            }
                return this;

        }

        public HeaderTransformationBuilder withCustomHeaders(PolicyActionParameter parameter){
            if(parameter != null){
                // Replaces the whole map rather than merging, so calling this twice keeps only the
                // last parameter's headers.
                this.tuples = getTuples(parameter,HEADER_CUSTOM_HEADERS, HEADER_NAME, HEADER_VALUE);
            }
            return this;
        }

        public HeaderTransformation build(){
            return new HeaderTransformation(useExisting,this.tuples);
        }
    }
}
