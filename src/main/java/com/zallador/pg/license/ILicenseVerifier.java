package com.zallador.pg.license;

/**
 * This interface defines contract for license verification
 */
public interface ILicenseVerifier {

    /**
     * Bean / service name corresponding to this interface.
     */
    String BEAN_NAME = "licenseTAMVerifier";

    /**
     * Determines if metering is allowed for customer
     *
     * @return true if metering is allowed, otherwise false
     */
    boolean isMeteringEnabled();
}
