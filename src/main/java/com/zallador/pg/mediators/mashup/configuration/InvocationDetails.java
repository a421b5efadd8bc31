/*
 * Describes how one mashup call is made: the gateway API key, resource and method, and whether the
 * outbound authentication policy runs. The Builder reads each value from a named child of a
 * PolicyActionParameter. The url is the only field set after construction, through setUrl.
 */
package com.zallador.pg.mediators.mashup.configuration;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.List;

/**
 * Invocation details to be used while invoking various API's.
 */
public final class InvocationDetails {
    /**
     * Names of the child parameters that the builder methods look up under the given policy
     * parameter.
     */
    private static String GATEWAY_API_KEY = "gatewayAPIKey";
    private static String GATEWAY_API_RESOURCE = "gatewayAPIResource";
    private static String GATEWAY_API_METHOD = "gatewayAPIMethod";
    private static String GATEWAY_OUTBOUND_AUTHENTICATION = "shouldExecuteOutboundAuthPolicy";
    /**
     * The Builder starts this at true, and none of its with-methods change it.
     */
    private boolean isAPIGatewayInvoke;
    private String gatewayAPIKey;
    /**
     * Not set by the builder; it stays null until setUrl is called.
     */
    private String url;
    private String gatewayAPIResource;
    private String gatewayAPIMethod;
    private boolean shldExecuteOutBoundAuthentication;

    private InvocationDetails(boolean invoke, String api, String resource, String method,boolean shldAuthenticate) {
        this.isAPIGatewayInvoke = invoke;
        this.gatewayAPIKey = api;
        this.gatewayAPIResource = resource;
        this.gatewayAPIMethod = method;
        this.shldExecuteOutBoundAuthentication = shldAuthenticate;
    }

    public boolean isAPIGatewayInvoke() {
        return isAPIGatewayInvoke;
    }

    public String getGatewayAPIKey() {
        return gatewayAPIKey;
    }

    public String getGatewayAPIResource() {
        return gatewayAPIResource;
    }

    public String getGatewayAPIMethod() {
        return gatewayAPIMethod;
    }

    public boolean isShldExecuteOutBoundAuthentication() {
        return shldExecuteOutBoundAuthentication;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public static class Builder {
        boolean gatewayInvoke = true;
        String gatewayAPI;
        String gatewayResource;
        String gatewayMethod;
        boolean authentication = false;

        /**
         * Looks up the gatewayAPIKey child among the parameter's children and keeps the value
         * ConvertorHelper.getValue returns. The parameter must be non-null, because getParameters
         * is called on it directly.
         */
        public Builder withGatewayAPI(PolicyActionParameter parameter) {
            final List<String> apigatewayAPIKey = ConvertorHelper.getPolicyParameterValue(GATEWAY_API_KEY,parameter
                            .getParameters());
            this.gatewayAPI = ConvertorHelper.getValue(apigatewayAPIKey);
            return this;
        }

        /**
         * Same lookup as withGatewayAPI, using the gatewayAPIResource child.
         */
        public Builder withGatewayResource(PolicyActionParameter parameter) {
            final List<String> resourceName = ConvertorHelper.getPolicyParameterValue(GATEWAY_API_RESOURCE,parameter
                            .getParameters());
            this.gatewayResource = ConvertorHelper.getValue(resourceName);
            return this;
        }

        /**
         * Same lookup pattern, using the gatewayAPIMethod child.
         */
        public Builder withGatewayMethod(PolicyActionParameter parameter) {
            final List<String> resourceName = ConvertorHelper.getPolicyParameterValue(GATEWAY_API_METHOD,parameter
                    .getParameters());
            this.gatewayMethod = ConvertorHelper.getValue(resourceName);
            return this;
        }

        /**
         * Boolean.valueOf is true only for "true" in any letter case. A null value, "yes" or "1"
         * all give false, so a missing entry leaves authentication off.
         */
        public Builder withOutboundAuthentication(PolicyActionParameter parameter) {
            final List<String> resourceName = ConvertorHelper.getPolicyParameterValue(GATEWAY_OUTBOUND_AUTHENTICATION,parameter
                    .getParameters());
            final String valueAsString = ConvertorHelper.getValue(resourceName);
            this.authentication = Boolean.valueOf(valueAsString);
            return this;
        }

        public InvocationDetails build() {
            return new InvocationDetails(gatewayInvoke, gatewayAPI, gatewayResource, gatewayMethod,authentication);
        }
    }
}
