package com.zallador.pg.axis2.contenttype;

/**
 * Per-service default request and response content types, keyed by service name, plus the charset
 * taken from the request default. DEFAULT_NAME equals the bean name the deployment handler looks
 * up. Setters may throw the unchecked DeploymentException for an unregistered content type.
 */
public interface DefaultContentTypeHandler {
    public static final String DEFAULT_NAME = "defaultContentTypeHandler";

    /**
     * Gets the default content Type for this service
     * 
     * @param serviceName
     * @return
     */
    String getDefaultRequestContentTypeForService(String serviceName);

    /**
     * Sets the default request content type for this service
     * 
     * @param serviceName
     * @param string
     */
    void setDefaultRequestContentTypeForService(String serviceName, String string);

    /**
     * Get the default Response Content Type for this service
     * 
     * @param serviceName
     * @return
     */
    String getDefaultResponseContentTypeForService(String serviceName);

    /**
     * Set the default Response Content Type for this service
     * 
     * @param serviceName
     * @param string
     *            the content type for this service
     */
    void setDefaultResponseContentTypeForService(String serviceName, String string);

    /**
     * Gets the default character set encoding for this service
     * 
     * @param serviceName
     * @return
     */
    String getDefaultCharSetEncodingForService(String serviceName);

    /**
     * Removes the default request content type for this service.
     * 
     * @param serviceName
     */
    void removeDefaultRequestContentTypeForService(String serviceName);

    /**
     * Removes the default response content type for this service
     * 
     * @param serviceName
     */
    void removeDefaultResponseContentTypeForService(String serviceName);
}
