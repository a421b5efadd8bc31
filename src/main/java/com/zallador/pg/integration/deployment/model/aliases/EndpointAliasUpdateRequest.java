package com.zallador.pg.integration.deployment.model.aliases;

/** Class for holding all necessary information for adding a new alias,
 *  or updating an existing alias described as an endpoint alias. */
public class EndpointAliasUpdateRequest extends AliasUpdateRequest {

    String endpointValue;
    /**
     * Integer rather than int, so an unset timeout stays null, as in the endpoint alias itself.
     */
    Integer connectionTimeout;
    Integer readTimeout;
    /**
     * Spelled as in the endpoint alias (soapOptimzation).
     */
    String soapOptimzation;
    String wssHeaders;
    String keystoreAlias;
    String keyAlias;

    public String getEndpointValue() {
        return endpointValue;
    }

    public void setEndpointValue(final String endpointValue) {
        this.endpointValue = endpointValue;
    }

    public Integer getConnectionTimeout() {
        return connectionTimeout;
    }

    public void setConnectionTimeout(final Integer connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public Integer getReadTimeout() {
        return readTimeout;
    }

    public void setReadTimeout(final Integer readTimeout) {
        this.readTimeout = readTimeout;
    }

    public String getSoapOptimzation() {
        return soapOptimzation;
    }

    public void setSoapOptimzation(final String soapOptimzation) {
        this.soapOptimzation = soapOptimzation;
    }

    public String getWssHeaders() {
        return wssHeaders;
    }

    public void setWssHeaders(final String wssHeaders) {
        this.wssHeaders = wssHeaders;
    }

    public String getKeystoreAlias() {
        return keystoreAlias;
    }

    public void setKeystoreAlias(final String keystoreAlias) {
        this.keystoreAlias = keystoreAlias;
    }

    public String getKeyAlias() {
        return keyAlias;
    }

    public void setKeyAlias(final String keyAlias) {
        this.keyAlias = keyAlias;
    }
}
