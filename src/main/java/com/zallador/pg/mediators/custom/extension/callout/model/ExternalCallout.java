/*
 * Describes an external HTTP endpoint that a callout sends to: its URL, HTTP method, timeouts, SSL
 * aliases, basic-auth credentials, path parameter settings and namespace map. The Builder fills
 * these from policy parameters or direct values, and build() hands them to a private constructor,
 * giving an instance with no setters. getEndpoint turns the stored method, timeouts and SSL
 * settings into a fresh BaseEndpoint on each call.
 */
package com.zallador.pg.mediators.custom.extension.callout.model;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.pg.config.endpoints.address.BaseEndpoint;
import com.zallador.pg.config.endpoints.address.SSLConfig;
import com.zallador.pg.dispatch.ServiceFinderMatch;
import com.zallador.pg.http.HttpTimeouts;
import com.zallador.pg.mediators.variables.transformation.PathParamConfiguration;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.endpoints.EndpointDefinition;

public final class ExternalCallout implements ICustomExtensionRuntimeConfig {
    private String endpointurl;
    private SSLConfig sslConfig;
    private HttpBasicAuthCredentials credentials;
    private PathParamConfiguration pathParamConfiguration;
    private static final String POL_ACTION_METHOD = "externalEndpointMethod";
    private static final String HTTP_BASIC_AUTHENTICATION = "httpAuthCredentials";
    private HttpTimeouts timeouts;
    private String method;
    /**
     * Stored as the Builder received it, so later changes to that map show through
     * getNameSpaceMap.
     */
    private Map<String, String> nameSpaceMap;

    private ExternalCallout(String endpoint, HttpTimeouts timeouts, SSLConfig config, HttpBasicAuthCredentials credentials,
                            PathParamConfiguration configuration, String method, Map<String, String> nameSpaceMap) {
        this.endpointurl = endpoint;
        this.sslConfig = config;
        this.credentials = credentials;
        this.pathParamConfiguration = configuration;
        this.timeouts = timeouts;
        this.method = method;
        this.nameSpaceMap = nameSpaceMap;
    }



    public PathParamConfiguration getPathParameterConfiguration() {
        return this.pathParamConfiguration;
    }

    public String getEndpointurl() {
        return endpointurl;
    }

    public SSLConfig getSslConfig() {
        return sslConfig;
    }

    public HttpBasicAuthCredentials getCredentials() {
        return credentials;
    }

    /**
     * Builds a new endpoint on every call rather than caching one, so each caller gets its own
     * instance.
     */
    public BaseEndpoint getEndpoint() {
        return createEndpoint();
    }

    public Map<String, String> getNameSpaceMap() {
        return nameSpaceMap;
    }

    public HttpTimeouts getTimeouts() {
        return this.timeouts;
    }

    /**
     * The anonymous subclass gives BaseEndpoint an empty sendBack. MethodType.valueOf needs method
     * to match a constant name exactly, such as "POST", and throws on a null or unmatched value.
     * timeouts must be non-null, and whatever getReadTimeoutMsec reports becomes the
     * EndpointDefinition timeout duration.
     */
    private BaseEndpoint createEndpoint() {
        BaseEndpoint baseEndpoint = new BaseEndpoint() {
            @Override
            public void sendBack(MessageContext ctx) {

            }
        };

        baseEndpoint.setTimeouts(timeouts);
        baseEndpoint.setSslConfig(getSslConfig());
        baseEndpoint.setHttpMethod(MethodType.valueOf(method));
        EndpointDefinition endpointDefinition = new EndpointDefinition();
        endpointDefinition.setTimeoutDuration(timeouts.getReadTimeoutMsec());
        baseEndpoint.setDefinition(endpointDefinition);
        return baseEndpoint;
    }

    @Override
    public String getConfigKey() {
        // Key identifying this kind of custom extension config.
        return "externalEndpoint";
    }


    /**
     * Fields not set stay null except timeouts, which starts as a fresh HttpTimeouts so the
     * timeout methods have an object to update.
     */
    public static class Builder {
        PathParamConfiguration configuration;
        String endpointurl;
        String method;
        SSLConfig sslConfig;
        HttpTimeouts timeouts = new HttpTimeouts();
        HttpBasicAuthCredentials credentials;
        ServiceFinderMatch sfm;
        Map<String, String> nameSpaceMap;

        public Builder withPathParameterConfiguration(PathParamConfiguration config) {
            this.configuration = config;
            return this;
        }

        public Builder withEndpointURI(PolicyActionParameter parameter) {
           endpointurl = ConvertorHelper.getValueFromPolicyActionParameter(parameter, "endpointUri");
           return this;
        }

        /**
         * Sets the connect timeout only when connectTimeout is present; Integer.valueOf throws
         * NumberFormatException on text such as "5s". Because it mutates the current timeouts
         * object, a later withTimeOuts discards this value, while an earlier one means the
         * passed-in object itself is changed.
         */
        public Builder withConnectionTimeout(PolicyActionParameter parameter) {
            String connect = ConvertorHelper.getValueFromPolicyActionParameter(parameter, "connectTimeout");
            if (connect != null) {
                timeouts.setConnectionTimeout(Integer.valueOf(connect));
            }
            return this;
        }

        /**
         * Same pattern for readTimeout, which createEndpoint also copies into the
         * EndpointDefinition.
         */
        public Builder withReadTimeout(PolicyActionParameter parameter) {
            String timeout = ConvertorHelper.getValueFromPolicyActionParameter(parameter, "readTimeout");
            if (timeout != null) {
                timeouts.setReadTimeout(Integer.valueOf(timeout));
            }
            return this;
        }

        /**
         * Leaves sslConfig unchanged when there is no endpointSSLConfig child; otherwise each of
         * the three aliases is read on its own and stays null if its child is absent.
         */
        public Builder withSSLConfig(PolicyActionParameter parameter) {
            PolicyActionParameter sslParam = ConvertorHelper.getPolicyParameter("endpointSSLConfig", parameter.getParameters());
            if (sslParam != null) {
                String keystoreParam = null;
                String keyaliasParam = null;
                String truststoreAliasParam = null;
                PolicyActionParameter keyStoreParam = ConvertorHelper.getPolicyParameter("keyStoreAlias", sslParam.getParameters());
                if (keyStoreParam != null) {
                    keystoreParam = ConvertorHelper.getValue(keyStoreParam.getValues());
                }
                PolicyActionParameter keyAlias = ConvertorHelper.getPolicyParameter("keyAlias", sslParam.getParameters());
                if (keyAlias != null) {
                    keyaliasParam = ConvertorHelper.getValue(keyAlias.getValues());
                }
                PolicyActionParameter truststoreAlias = ConvertorHelper.getPolicyParameter("truststoreAlias", sslParam.getParameters());
                if (truststoreAlias != null) {
                    truststoreAliasParam = ConvertorHelper.getValue(truststoreAlias.getValues());
                }
                sslConfig = new SSLConfig(keystoreParam, keyaliasParam);
                sslConfig.setTruststoreAlias(truststoreAliasParam);

            }
            return this;
        }

        public Builder withHttpAuthentication(PolicyActionParameter parameter) {
            // The httpAuthCredentials child is looked up once and the same parameter goes to all
            // three credential steps, which read userName, password and domain from it;
            // credentials set earlier are always replaced.
            PolicyActionParameter basicAuthParam = ConvertorHelper.getPolicyParameter(HTTP_BASIC_AUTHENTICATION, parameter.getParameters());
            credentials = new HttpBasicAuthCredentials.Buider().withUsername(basicAuthParam).withPassword(basicAuthParam)
                    .withDomain(basicAuthParam).build();
            return this;
        }

        public Builder withHTTPMethod(PolicyActionParameter parameter) {
            method = ConvertorHelper.getValueFromPolicyActionParameter(parameter, POL_ACTION_METHOD);
            return this;
        }

        public Builder withNameSpace(Map<String, String> nameSpaceMap) {
            this.nameSpaceMap = nameSpaceMap;
            return this;
        }

        //value based


        public Builder withEndpointURIValue(String endpointurl) {
            this.endpointurl = endpointurl;
            return this;
        }



        /**
         * Replaces the whole timeouts object, including values set earlier by
         * withConnectionTimeout or withReadTimeout.
         */
        public Builder withTimeOuts(HttpTimeouts timeout) {
            this.timeouts = timeout;
            return this;
        }

        public Builder withSSLConfigValue(SSLConfig sslConfig) {
            this.sslConfig = sslConfig;
            return this;
        }

        public Builder withCredentials(HttpBasicAuthCredentials credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder withHTTPMethodValue(String method) {
            this.method = method;
            return this;
        }

        /**
         * No checks are made here; a missing method or timeouts surfaces only when getEndpoint is
         * called.
         */
        public ExternalCallout build() {
            return new ExternalCallout(endpointurl, timeouts, sslConfig, credentials, configuration, method, nameSpaceMap);
        }

    }
}
