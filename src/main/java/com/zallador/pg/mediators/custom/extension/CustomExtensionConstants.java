package com.zallador.pg.mediators.custom.extension;

/**
 * <p><b>Title:</b><br></br> - CustomExtensionConstants</p>
 * <p><b>Description:</b><br></br> All the constants related to the policy are defined here</p>
 */
public final class CustomExtensionConstants {

    /**
     * Throws so the class cannot be instantiated, even through reflection.
     */
    private CustomExtensionConstants() {
        throw new IllegalStateException("Utility class");
    }

    /**
     * <p>The configuration options of the custom extension mediator</p>
     */

    public static final String EXTERNAL_ENDPOINT = "externalEndpoint";
    /**
     * Matched case-sensitively when a runtime is chosen, unlike the other keys, which are compared
     * ignoring case.
     */
    public static final String INVOKE_ESB_RUNTIME = "esbServices";
    public static final String MESSAGING_RUNTIME = "messaging";
    public static final String SSL_CONFIG = "endpointSSLConfig";
    public final static String AWS_LAMBDA = "awsLambda";

}
