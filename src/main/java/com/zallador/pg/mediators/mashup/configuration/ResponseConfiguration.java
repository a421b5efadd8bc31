/*
 * Decides how a mashup's response is shaped: whether the individual responses are aggregated, and
 * an optional custom payload template. The Builder reads both from named children of a policy
 * parameter. Each with-method leaves its default in place when the parameter or its child is
 * absent.
 */
package com.zallador.pg.mediators.mashup.configuration;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

/**
 * Response configuration for customizing mashup response.
 */
public final class ResponseConfiguration {

    /**
     * Only the value passed to the constructor is ever kept; the initializer is overwritten.
     */
    private boolean aggregateResponses = false;
    private String payload;

    private static final String PAYLOAD_TEMPLATE_KEY = "mashupResponseCustomPayload";
    private static final String AGGREGATERESPONSE = "aggregateResponse";

    private ResponseConfiguration(boolean aggregateResponse, String payload) {
        this.aggregateResponses = aggregateResponse;
        this.payload = payload;
    }

    public boolean isAggregateResponses() {
        return aggregateResponses;
    }

    public String getPayload() {
        return payload;
    }

    public static class Builder {
        boolean responseAggregator =  false;
        /**
         * An empty payload is the default when withPayload is never called or finds no entry.
         */
        String payload = "";

        /**
         * A null parameter, a missing aggregateResponse child or a null value all leave the flag
         * false. parseBoolean maps "TRUE" to true and "yes" to false.
         */
        public Builder withAggregateResponses(PolicyActionParameter parameter) {
            if(parameter!=null) {
                PolicyActionParameter useExistingParameter = ConvertorHelper.getPolicyParameter(AGGREGATERESPONSE,parameter.getParameters());
                if(useExistingParameter!=null) {
                    String booleanValue = ConvertorHelper.getValue(useExistingParameter.getValues());
                    if(booleanValue!=null) {
                        this.responseAggregator = Boolean.parseBoolean(booleanValue);
                    }
                }
            }
            return this;
        }

        public Builder withPayload(PolicyActionParameter parameter) {
            if(parameter!=null) {
                PolicyActionParameter policyParameter = ConvertorHelper.getPolicyParameter(PAYLOAD_TEMPLATE_KEY,parameter.getParameters());
                if(policyParameter!=null) {
                    // Unlike the aggregate flag, this is assigned without a null check, so it
                    // takes whatever getValue returns.
                    this.payload = ConvertorHelper.getValue(policyParameter.getValues());
                }
            }
            return this;
        }


        public ResponseConfiguration build() {
            return new ResponseConfiguration(responseAggregator,payload);
        }
    }
}
