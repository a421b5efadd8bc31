/*
 * Declares password storage under string handles, with an optional encryption code kept alongside
 * each password. Lookups by handle return the password or the code, and every operation except
 * handleInUse may throw.
 */
package com.zallador.pg.security;

public interface IPasswordManager {
    public static final String DEFAULT_NAME = "passman";

    public boolean storePassword( String handle, String password ) throws Exception;

    public boolean storePassword( String handle, String password, String encryptionCode ) throws Exception;

    public String retrievePassword( String handle ) throws Exception;

    public String retrieveEncryptionCode( String handle ) throws Exception;

    public boolean removePassword( String handle) throws Exception;

    public boolean handleInUse( String handle );

}
