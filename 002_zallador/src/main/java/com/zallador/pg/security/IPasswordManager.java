package com.zallador.pg.security;

import java.util.Set;

/**
 * Passwords are kept under string handles. storePassword overwrites an existing entry, while the
 * Internal variants skip the presence check against the internal store. removePassword returns
 * false when nothing was stored for the handle. handleInUse lets callers test a handle before
 * claiming it. Failures surface as Exception, so each caller decides whether to log or propagate;
 * PassManHelper only logs.
 */
public interface IPasswordManager {

    /**
     * Bean name under which the implementation is registered. PassManHelper.getPassMan looks the
     * bean up by this value.
     */
    public static final String DEFAULT_NAME = "passman";

    /**
     * Store the password in the PassMan for a handle. Overwrite password if required.
     *
     * @param handle   : The handle under which the password is stored
     * @param password : The password that needs to be stored
     * @return : True if password was stored successfully, else false
     * @throws Exception : Any generic exception thrown
     */
    public boolean storePassword(String handle, String password) throws Exception;

    /**
     * Store the password in the PassMan for a handle. If the password is
     * already stored, then over-write it.
     *
     * @param handle         : The handle for the password that needs to be stored
     * @param password       : The password that needs to be stored
     * @param encryptionCode : The encryption code used
     * @return : True if password was stored successfully, else false
     * @throws Exception : Any generic exception thrown
     */
    public boolean storePassword(String handle, String password, String encryptionCode)
            throws Exception;

    /**
     * Store the password without checking for presence of password in internal store.
     *
     * @param handle   : The handle for the password that needs to be stored
     * @param password : The password that needs to be stored
     * @return : True if password was stored successfully, else false
     * @throws Exception : Any generic exception thrown
     */
    public boolean storePasswordInternal(String handle, String password) throws Exception;

    /**
     * Returns the password stored in the handle.
     *
     * @param handle : The handle for the password to be retrieved
     * @throws Exception : Any generic exception thrown
     */
    public String retrievePassword(String handle) throws Exception;

    /**
     * Returns the encryption code stored for the handle.
     *
     * @param handle : The handle for the encryption code to be retrieved
     * @throws Exception : Any generic exception thrown
     */
    public String retrieveEncryptionCode(String handle) throws Exception;

    /**
     * Removes the password for a given handle.
     *
     * @param handle : The handle for the password to remove
     * @return : returns true if a password is removed. Returns false if no
     * password was stored for the given handle
     * @throws Exception : Any generic exception thrown
     */
    public boolean removePassword(String handle) throws Exception;

    /**
     * Removes the password for a given handle without checking for the
     * presence in internal store.
     *
     * @param handle : The handle for the password to remove
     * @return : True if password was removed, else false.
     * @throws Exception : Any generic exception thrown
     */
    public boolean removePasswordInternal(String handle) throws Exception;

    /**
     * Checks if a handle is already in use
     *
     * @param handle : string containing the handle to be checked
     * @return : true if the handle is already occupied, else false
     */
    public boolean handleInUse(String handle);

    /**
     * Returns the list of handles which are used by the API Gateway
     */
    public Set<String> listAllHandles();

    /**
     * Removes the stored password information for a given handle.
     */
    public void removePasswordFromStore(String handle) throws Exception;
}
