/*
 * Declares a single yes-or-no license check, registered under licenseChecker.
 */
package com.zallador.pg.security;

public interface ILicenseChecker {
    public static final String DEFAULT_NAME = "licenseChecker";

    public boolean isLicensed();

}
