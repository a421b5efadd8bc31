package com.zallador.pg.evaluate;

/**
 * This enum will provide the parameter types using which a consumer can be 
 * identified.
 * 
 */
public enum ParameterType {
    /**
     * Each constant selects an IChecker from PGCheckerFactory and keys the per-type lookup cache.
     */
    wssecX509Token,
    wssecUsernameToken,
    httpBasicAuth,
    ipAddressRange,
    hostNameAddress,
    UserID,
    oAuth2Token,
    apiKey,
    xpathAddress,
    httpsCertificate,
    kerberosAuth
}
