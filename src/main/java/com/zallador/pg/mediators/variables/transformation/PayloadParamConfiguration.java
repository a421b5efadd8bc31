/*
 * Holds the payload template text for a mashup request, reported as the payload variable type. The
 * builder pulls the text from one child of a policy parameter, found by a template key that
 * defaults to "payload".
 */
package com.zallador.pg.mediators.variables.transformation;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.common.VariableNames;
import com.zallador.pg.policy.ConvertorHelper;

public final class PayloadParamConfiguration implements ITransformationConfig {
    private String payload;
    public static final String PAYLOAD_TEMPLATE_KEY = "payload";

    private PayloadParamConfiguration(String payload){
        this.payload = payload;
    }

    @Override
    public VariableNames getType() {
        return VariableNames.payload;
    }

    public String getPayload() {
        return payload;
    }

    public static class Builder {

        /**
         * Stays empty when the parameter or its template child is missing; PayloadTransformer
         * treats an empty or null payload as no template and falls back to other sources.
         */
        String payload = "";

        public Builder withPayload(PolicyActionParameter parameter){
            withPayload(parameter,PAYLOAD_TEMPLATE_KEY);
            return this;
        }

        public Builder withPayload(PolicyActionParameter parameter,String templateKey){
            if(parameter != null){
                PolicyActionParameter policyParameter = ConvertorHelper.getPolicyParameter(templateKey,parameter.getParameters());
                if(policyParameter!=null){
                   this.payload = ConvertorHelper.getValue(policyParameter.getValues());
                }
            }
            return this;
        }

        public PayloadParamConfiguration build(){
            return new PayloadParamConfiguration(this.payload);
        }

    }
}
