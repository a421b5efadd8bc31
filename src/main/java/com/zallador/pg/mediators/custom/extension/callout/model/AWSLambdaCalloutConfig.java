/*
 * Holds the settings for invoking an AWS Lambda function from a callout and turns them into an
 * AWSLambda client. The nested Builder fills the function name, invocation type, region and key
 * pair either from PolicyActionParameter trees or from plain values, and build() freezes them into
 * an instance that has no setters. buildClientConfiguration reads optional name/value tuples under
 * the awsClientConfig parameter and maps the recognised ones onto an SDK ClientConfiguration
 * through populateConfiguration. getAwsLambda builds the client from these fields on its first
 * call and reuses it afterwards.
 */
package com.zallador.pg.mediators.custom.extension.callout.model;

import com.amazonaws.ClientConfiguration;
import com.amazonaws.Protocol;
import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.services.lambda.AWSLambda;
import com.amazonaws.services.lambda.AWSLambdaClientBuilder;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.mediators.variables.transformation.TupleConfiguration;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Every field except the cached client is set once by the private constructor and never changed,
 * so the getters and the client built from them stay consistent.
 */
public final class AWSLambdaCalloutConfig implements ICustomExtensionRuntimeConfig {

    private String functionName; // The functionName is the name of a lambda
    /**
     * Passed through as read; nothing here checks it against the Lambda invocation types.
     */
    private String invocationType;
    private String region; // AWS region the call is sent to
    private String accessKeyId; // is the AWS Acess Key Id Associated with your AWS user requesting the call.
    private String secretAccessKey; // is the AWS Secret Access Key associated with the AWS User that is requesting the call.
    /**
     * May be null when the policy gives no client settings; it is then handed to the SDK builder
     * unchanged.
     */
    private ClientConfiguration clientConfiguration; //ClientConfiguration to be used
    /**
     * Filled by getAwsLambda on its first call and null until then.
     */
    private AWSLambda awsLambda; //AWSLambda instance
    
    /**
     * Ids looked up in the policy parameter tree; the first five name the top-level settings read
     * by the Builder.
     */
    private static final String FUNCTION_NAME = "functionName";
    private static final String INVOCATION_TYPE = "invocationType";
    private static final String AWS_REGION = "region";
    private static final String ACCESS_KEY_ID = "accessKeyId";
    private static final String SECRET_ACCESS_KEY = "secretAccessKey";
    private static final String AWS_CLIENT_CONFIG = "awsClientConfig";
    //AWS client configs (from com.amazonaws.ClientConfiguration)
    private static final String CLIENT_CONFIGURATION = "clientConfiguration";
    /**
     * Setting names matched against the tuple names in populateConfiguration; a tuple whose name
     * is not one of these is ignored.
     */
    private static final String MAX_ERROR_RETRY = "maxErrorRetry";
    private static final String PROTOCOL = "protocol";
    private static final String MAX_CONNECTIONS = "maxConnections";
    private static final String SOCKET_TIMEOUT = "socketTimeout";
    private static final String CONNECTION_TIMEOUT = "connectionTimeout";
    private static final String REQUEST_TIMEOUT = "requestTimeout";
    private static final String CLIENT_EXECUTION_TIMEOUT = "clientExecutionTimeout";
    private static final String THROTTLE_RETRIES = "throttleRetries";
    private static final String SOCKET_SEND_BUFFER_SIZE_HINT = "socketSendBufferSizeHint";
    private static final String SOCKET_RECEIVE_BUFFER_SIZE_HINT = "socketReceiveBufferSizeHint";
    private static final String USE_REAPER = "useReaper";
    private static final String USE_GZIP = "useGzip";
    private static final String SIGNER_OVERRIDE = "signerOverride";
    private static final String CONNECTION_TTL = "connectionTTL";
    private static final String CONNECTION_MAX_IDLE = "connectionMaxIdle";
    private static final String VALIDATE_AFTER_INACTIVITY = "validateAfterInactivity";
    private static final String TCP_KEEP_ALIVE = "tcpKeepAlive";
    private static final String CACHE_RESPONSE_METADATA = "cacheResponseMetadata";
    private static final String RESPONSE_METADATA_CACHE_SIZE = "responseMetadataCacheSize";
    private static final String USE_EXPECT_CONTINUE = "useExpectContinue";
    private static final String MAX_CONSECUTIVE_RETRIES_BEFORE_THROTTLING = "maxConsecutiveRetriesBeforeThrottling";
    private static final String DISABLE_HOST_PREFIX_INJECTION = "disableHostPrefixInjection";
    /**
     * Ids of the name and value fields inside each client setting tuple.
     */
    private static final String AWS_CLIENT_CONFIG_NAME = "awsClientConfigName";
    private static final String AWS_CLIENT_CONFIG_VALUE = "awsClientConfigValue";

    /**
     * Private so instances come only from Builder.build(), which passes null for any field it was
     * never given.
     */
    private AWSLambdaCalloutConfig(String functionName, String invocationType, String region, String accessKeyId,
                                   String secretAccessKey, ClientConfiguration clientConfiguration) {

        this.functionName = functionName;
        this.invocationType = invocationType;
        this.region = region;
        this.accessKeyId = accessKeyId;
        this.secretAccessKey = secretAccessKey;
        this.clientConfiguration = clientConfiguration;
    }

    public String getFunctionName() {
        return functionName;
    }

    public String getInvocationType() {
        return invocationType;
    }

    public String getRegion() {
        return region;
    }

    public String getAccessKeyId() {
        return accessKeyId;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public ClientConfiguration getClientConfiguration() {
        return clientConfiguration;
    }

    @Override
    public String getConfigKey() {
        // Key identifying this kind of custom extension config, as "externalEndpoint" does for
        // ExternalCallout.
        return "awsLambda";
    }

    /**
     * Returns null when the root has no awsClientConfig child or that child yields no tuples, so
     * null means no custom client settings; otherwise a fresh ClientConfiguration starts from SDK
     * defaults and only the named settings are overwritten. The root parameter must not be null
     * because its children are read directly.
     */
    public static ClientConfiguration buildClientConfiguration(PolicyActionParameter awsLambdaRootParam) {
        final PolicyActionParameter awsClientConfig =
                ConvertorHelper.getPolicyParameterByID(AWS_CLIENT_CONFIG, awsLambdaRootParam.getParameters());
        if (awsClientConfig == null) {
            return null;
        }

        // Collects the setting tuples under the clientConfiguration id, each split into its
        // awsClientConfigName and awsClientConfigValue fields, keyed by name in the resulting map.
        final TupleConfiguration clientConfigs =
                new TupleConfiguration(new TupleConfiguration.Builder().getTuples(awsClientConfig, CLIENT_CONFIGURATION,
                        AWS_CLIENT_CONFIG_NAME, AWS_CLIENT_CONFIG_VALUE));
        final Map<String, String> clientConfigsMap = clientConfigs.get();

        if (clientConfigsMap.isEmpty()) {
            return null;
        }
        ClientConfiguration clientConfiguration = new ClientConfiguration();
        populateConfiguration(clientConfigsMap, clientConfiguration);
        return clientConfiguration;
    }

    /**
     * Applies each map entry by name, and unknown names fall through the switch untouched.
     * Integers go through Integer.parseInt, so "30000" sets 30000 while "30s" or an empty string
     * throws; booleans go through Boolean.valueOf, so only "true" in any letter case gives true
     * and any other text, a typo included, gives false. Map order does not matter because each key
     * sets a different property, except the two buffer hints, which are held back and applied
     * together after the loop.
     */
    private static void populateConfiguration(Map<String, String> clientConfigsMap, ClientConfiguration clientConfiguration) {
        // Held as Integer so that null marks a hint that was not given.
        Integer socketSendBufferSizeHint = null;
        Integer socketReceiveBufferSizeHint = null;
        for (Map.Entry<String, String> config : clientConfigsMap.entrySet()) {
            try {
                switch (config.getKey()) {
                    case MAX_ERROR_RETRY:
                        clientConfiguration.setMaxErrorRetry(Integer.parseInt(config.getValue()));
                        break;
                    case THROTTLE_RETRIES:
                        clientConfiguration.setUseThrottleRetries(Boolean.valueOf(config.getValue()));
                        break;
                    case USE_REAPER:
                        clientConfiguration.setUseReaper(Boolean.valueOf(config.getValue()));
                        break;
                    case USE_GZIP:
                        clientConfiguration.setUseGzip(Boolean.valueOf(config.getValue()));
                        break;
                    case SIGNER_OVERRIDE:
                        clientConfiguration.setSignerOverride(config.getValue());
                        break;
                    case CACHE_RESPONSE_METADATA:
                        clientConfiguration.setCacheResponseMetadata(Boolean.valueOf(config.getValue()));
                        break;
                    case RESPONSE_METADATA_CACHE_SIZE:
                        clientConfiguration.setResponseMetadataCacheSize(Integer.parseInt(config.getValue()));
                        break;
                    case USE_EXPECT_CONTINUE:
                        clientConfiguration.setUseExpectContinue(Boolean.valueOf(config.getValue()));
                        break;
                    case MAX_CONSECUTIVE_RETRIES_BEFORE_THROTTLING:
                        clientConfiguration.setMaxConsecutiveRetriesBeforeThrottling(Integer.parseInt(config.getValue()));
                        break;
                    case DISABLE_HOST_PREFIX_INJECTION:
                        clientConfiguration.setDisableHostPrefixInjection(Boolean.valueOf(config.getValue()));
                        break;
                    case MAX_CONNECTIONS:
                        clientConfiguration.setMaxConnections(Integer.parseInt(config.getValue()));
                        break;
                    case SOCKET_TIMEOUT:
                        clientConfiguration.setSocketTimeout(Integer.parseInt(config.getValue()));
                        break;
                    case CONNECTION_TIMEOUT:
                        clientConfiguration.setConnectionTimeout(Integer.parseInt(config.getValue()));
                        break;
                    case REQUEST_TIMEOUT:
                        clientConfiguration.setRequestTimeout(Integer.parseInt(config.getValue()));
                        break;
                    case CLIENT_EXECUTION_TIMEOUT:
                        clientConfiguration.setClientExecutionTimeout(Integer.parseInt(config.getValue()));
                        break;
                    case CONNECTION_TTL:
                        clientConfiguration.setConnectionTTL(Integer.parseInt(config.getValue()));
                        break;
                    case CONNECTION_MAX_IDLE:
                        clientConfiguration.setConnectionMaxIdleMillis(Integer.parseInt(config.getValue()));
                        break;
                    case VALIDATE_AFTER_INACTIVITY:
                        clientConfiguration.setValidateAfterInactivityMillis(Integer.parseInt(config.getValue()));
                        break;
                    case TCP_KEEP_ALIVE:
                        clientConfiguration.setUseTcpKeepAlive(Boolean.valueOf(config.getValue()));
                        break;
                    // The protocol is matched against the enum's string form exactly; an empty or
                    // unmatched value leaves the default protocol in place instead of failing.
                    case PROTOCOL:
                        Protocol protocolEnum = fromValue(config.getValue());
                        if (protocolEnum != null) {
                            clientConfiguration.setProtocol(protocolEnum);
                        }
                        break;
                    case SOCKET_SEND_BUFFER_SIZE_HINT:
                        socketSendBufferSizeHint = Integer.parseInt(config.getValue());
                        break;
                    case SOCKET_RECEIVE_BUFFER_SIZE_HINT:
                        socketReceiveBufferSizeHint = Integer.parseInt(config.getValue());
                        break;
                }
            } catch (NumberFormatException e) {
                // A bad number aborts the whole build with the provider's exception, which carries
                // the offending setting name so the policy author can find it; settings already
                // applied are lost because the configuration is never returned.
                throw IExceptionProvider
                        .inst()
                        .getException(null,
                                AWSLambdaCalloutConfig.class, "0300.0219", config.getKey());
            }
        }
        // Both hints are required: sending only socketSendBufferSizeHint=65536 sets nothing, since
        // the SDK call takes a send and a receive size together.
        if (null != socketSendBufferSizeHint && null != socketReceiveBufferSizeHint) {
            clientConfiguration.setSocketBufferSizeHints(socketSendBufferSizeHint, socketReceiveBufferSizeHint);
        }
    }

    /**
     * Linear scan over Protocol.values() comparing toString() case-sensitively; returns null for
     * null, empty or unknown text rather than throwing as Enum.valueOf would.
     */
    private static Protocol fromValue(String value) {
        if (StringUtils.isNotEmpty(value)) {
            for (Protocol enumEntry : Protocol.values()) {
                if (enumEntry.toString().equals(value)) {
                    return enumEntry;
                }
            }
        }
        return null;
    }

    /**
     * Two ways to set each field: the with...(PolicyActionParameter) methods read a named value
     * from a policy parameter, the with...Value methods take it directly. Calls can come in any
     * order and the last call for a field wins; fields never set reach the constructor as null.
     */
    public static class Builder {
        private String functionName;
        private String invocationType;
        private String region;
        private String accessKeyId;
        private String secretAccessKey;
        private ClientConfiguration clientConfiguration;

        public Builder withFunctionName(PolicyActionParameter parameter) {
            this.functionName = ConvertorHelper.getValueFromPolicyActionParameter(parameter, FUNCTION_NAME);
            return this;
        }

        public Builder withInvocationType(PolicyActionParameter parameter) {
            this.invocationType = ConvertorHelper.getValueFromPolicyActionParameter(parameter, INVOCATION_TYPE);
            return this;
        }

        public Builder withRegion(PolicyActionParameter parameter) {
            this.region = ConvertorHelper.getValueFromPolicyActionParameter(parameter, AWS_REGION);
            return this;
        }

        public Builder withAccessKeyId(PolicyActionParameter parameter) {
            this.accessKeyId = ConvertorHelper.getValueFromPolicyActionParameter(parameter, ACCESS_KEY_ID);
            return this;
        }

        public Builder withSecretAccessKey(PolicyActionParameter parameter) {
            this.secretAccessKey = ConvertorHelper.getValueFromPolicyActionParameter(parameter, SECRET_ACCESS_KEY);
            return this;
        }

        public Builder withClientConfiguration(PolicyActionParameter parameter) {
            // Runs buildClientConfiguration on the given root, so this may store null and can
            // throw when a numeric setting does not parse.
            this.clientConfiguration = buildClientConfiguration(parameter);
            return this;
        }

        // Value based

        public Builder withFunctionNameValue(String value) {
            this.functionName = value;
            return this;
        }

        public Builder withInvocationTypeValue(String value) {
            this.invocationType = value;
            return this;
        }

        public Builder withRegionValue(String value) {
            this.region = value;
            return this;
        }

        public Builder withAccessKeyIdValue(String value) {
            this.accessKeyId = value;
            return this;
        }

        public Builder withSecretAccessKeyValue(String value) {
            this.secretAccessKey = value;
            return this;
        }

        public Builder withClientConfigurationValue(ClientConfiguration value) {
            this.clientConfiguration = value;
            return this;
        }

        /**
         * Does no validation; a missing region or key surfaces only when the client is built.
         */
        public AWSLambdaCalloutConfig build() {
            return new AWSLambdaCalloutConfig(
                    functionName, invocationType, region, accessKeyId, secretAccessKey, clientConfiguration
            );
        }
    }

    /**
     * This method returns an AWS Lambda instance based on the specified parameters.
     *
     * @return AWSLambda instance based on the configured credentials and region
     */
    public AWSLambda getAwsLambda() {
        // Built on first use and kept; because the fields it reads never change after
        // construction, the cached client always matches the getters.
        if (awsLambda == null) {
            awsLambda = buildAWSLambda();
        }
        return awsLambda;
    }
    
    /**
     * Creates a new client on every call, bypassing the cache in getAwsLambda; the key pair is
     * fixed through a static credentials provider, and the region and client configuration come
     * from the getters.
     */
    public AWSLambda buildAWSLambda() {
        BasicAWSCredentials awsCreds = new BasicAWSCredentials(getAccessKeyId(), getSecretAccessKey());

        return AWSLambdaClientBuilder.standard()
                .withRegion(getRegion())
                .withCredentials(new AWSStaticCredentialsProvider(awsCreds))
                .withClientConfiguration(getClientConfiguration())
                .build();
    }
}
