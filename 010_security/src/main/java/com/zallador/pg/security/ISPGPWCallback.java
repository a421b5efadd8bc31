package com.zallador.pg.security;

import com.wm.passman.PasswordManager;
import com.wm.security.OutboundPasswordStore;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;
import com.wm.util.security.WmSecureString;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.lang.StringUtils;
import org.apache.ws.security.WSPasswordCallback;

public class ISPGPWCallback implements CallbackHandler {

    /**
     * Static, so every handler instance shares this handle, and each setter call changes it for
     * all of them.
     */
    private static String keyStrHandle;
    private static String keyStrPassword;

    /**
     * Get the identifier password and set it in the callback object.
     *
     * @param callbacks
     * @throws IOException
     * @throws UnsupportedCallbackException
     */
    @Override
    public void handle(final Callback[] callbacks)
            throws IOException, UnsupportedCallbackException {

        // Callbacks are handled in order, so an unrecognized one throws only after earlier ones
        // have already been given passwords; a null array throws NullPointerException.
        for (int i = 0; i < callbacks.length; i++) {
            if (callbacks[i] instanceof WSPasswordCallback) {
                WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];

                // Usages not listed here are skipped without a password and without an exception.
                if (pc.getUsage() == 1) {
                    // set the password for our message.
                    setCallbackPassword(pc);
                }
                else if (pc.getUsage() == 3) {
                    // set the password for our message.
                    setCallbackPassword(pc);
                }
                else if (pc.getUsage() == 2
                        || pc.getUsage() == 5
                        || pc.getUsage() == 0
                        || pc.getUsage() == 7) {
                    // set the password for our message.
                    setCallbackPassword(pc);
                }
            }
            else {
                throw new UnsupportedCallbackException(callbacks[i],
                        "Unrecognized Callback");
            }
        }
    }

    /**
     * Set password in callback object.
     *
     * @param pc
     *            instance of WSPasswordCallback
     */
    private void setCallbackPassword(final WSPasswordCallback pc) {
        String pwd = getIdentifierPassword(pc);
        // A null or empty password leaves the callback's existing password unchanged.
        if (!StringUtils.isEmpty(pwd)) {
            pc.setPassword(pwd);
        }
    }

    /**
     * Fetch the password for the identifier from webMethods.
     *
     * @param pc
     *            instance of WSPasswordCallback
     * @return password
     */
    private String getIdentifierPassword(final WSPasswordCallback pc) {
        String password = null;
        // usages 0, 2, 5 and 7 are looked up in the outbound password store,
        // all others in the keystores
        if (pc.getUsage() == 2
                || pc.getUsage() == 5
                || pc.getUsage() == 0
                || pc.getUsage() == 7) {
            PasswordManager passman = OutboundPasswordStore.getStore();

            try {
                // The store key is the prefix plus the identifier, so identifier "client1" gives
                // "UserNameToken_Outbound_Message_Client_Passclient1".
                WmSecureString passwordSecStr = passman
                        .retrievePassword("UserNameToken_Outbound_Message_Client_Pass"
                                + pc.getIdentifier());
                // The Kerberos entry is tried only when no UsernameToken entry exists.
                if (passwordSecStr == null) {
                    passwordSecStr = passman
                            .retrievePassword("KERBEROS_OUTBOUND_CLIENT_PWD"
                                    + pc.getIdentifier());
                }
                if (passwordSecStr != null) {
                    password = passwordSecStr.toString();
                }
            }
            catch (Exception e) {
                // An empty result makes setCallbackPassword skip setting a password.
                password = "";
                e.printStackTrace();
            }
        }
        else {
            try {
                // Lookup order is the configured keystore, then a scan of all keystores, then the
                // static keystore password.
                password = new String(ISKeyStoreAccessorUtil.getAliasPassword(
                        keyStrHandle, pc.getIdentifier()));
            }
            catch (Throwable t) {
                // Any Throwable, including Errors, becomes empty so that the fallbacks below still
                // run.
                password = "";
                t.printStackTrace();
            }

            if (StringUtils.isEmpty(password)) {
                password = getAliasPassword(pc.getIdentifier());
                if (StringUtils.isEmpty(password)) {
                    // This may be null if setKeyStorePwd was never called, which also leaves the
                    // callback unchanged.
                    password = keyStrPassword;
                }
            }
        }

        return password;
    }

    /**
     * Set the keystore handle to be used for getting the Key identifier.
     *
     * @param keyStoreHandle
     *            keystore handle
     */
    public static void setKeyStoreHandle(final String keyStoreHandle) {
        keyStrHandle = keyStoreHandle;
    }

    /**
     * Set the keystore password to be used for getting the Key identifier.
     *
     * @param password - key store password
     */
    public static void setKeyStorePwd(final String password) {
        keyStrPassword = password;
    }

    /**
     * Method to get correct password for the private key alias.
     *
     * @param pkAlias - Alias name
     * @return private key password
     */
    public String getAliasPassword(final String pkAlias) {
        // Returns empty when no keystore holds the alias or any lookup fails.
        String password = "";
        try {
            String[] keystoreArray = ISKeyStoreManager.getInstance().
                        listKeyStoreNames();
            if (keystoreArray != null) {
                for (String keystore : keystoreArray) {
                    String[] keyAliases = ISKeyStoreManager.getInstance().
                                listKeyAliases(keystore);
                    if (keyAliases != null) {
                        for (String keyAlias : keyAliases) {
                            // The match is exact and case-sensitive, and the first keystore in
                            // list order that has the alias wins.
                            if (keyAlias.equals(pkAlias)) {
                                password = new String(ISKeyStoreAccessorUtil.
                                            getAliasPassword(keystore,
                                                    pkAlias));
                                return password;
                            }
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            password = "";
        }
        return password;
    }
}
