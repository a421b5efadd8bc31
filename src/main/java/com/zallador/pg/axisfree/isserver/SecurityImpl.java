/*
 * Manages the client certificate credentials held on the current InvokeState, which HttpImpl.http
 * forwards as clientSecurityCredentials on outbound requests. setKeyAndChainUsingKeyStore looks up
 * a private key entry by keystore alias and key alias. It stores both the credentials and the IAIK
 * key-and-certificate pair, creating the state if needed; clearKeyAndChain resets both. Each
 * public method returns the Values it was given.
 */
package com.zallador.pg.axisfree.isserver;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.security.ClientSecurityCredentials;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.Values;

import iaik.security.ssl.KeyAndCert;

import java.security.KeyStore;
import java.security.cert.X509Certificate;

public final class SecurityImpl {

    static final SecurityImpl _instance = new SecurityImpl();

    static SecurityImpl _newInstance() {
        return new SecurityImpl();
    } static SecurityImpl _cast(Object o) {
        return (SecurityImpl)o;
    }

    /*
     * Clears KeyAndChain from InvokeState
     *
     * @input Values objects
     *
     * @output Values objects Usage: Call this to clear client certificates
     */
    public static Values clearKeyAndChain(Values in) {
        Values out = in;
        InvokeState state = InvokeState.getCurrentState();
        // With no current state there is nothing to clear and none is created; afterwards
        // HttpImpl.http forwards null credentials.
        if (state != null)
        {
          state.setKeyAndChain(null);
          state.setClientSecurityCredentials(null);
        }

        return out;
    }

    /*
     * Sets KeyAndChain in InvokeState using the keyStore alias and the keyAlias
     *
     * @input Values objects (keyStoreAlias and keyAlias are mandatory)
     *
     * @output Values objects Usage: Call this to set client certs to
     * InvokeState
     */
    public static Values setKeyAndChainUsingKeyStore(Values in) throws ServiceException {
        Values out = in;
        String keyAlias = in.getNonEmptyString("keyAlias");
        String keyStoreAlias = in.getNonEmptyString("keyStoreAlias");
        if (Strings.isEmpty(keyAlias))
          throw new ServiceException(PubExceptionBundle.class, PubExceptionBundle.SECURITY_INPUT_NOT_NULL , "");

        if (Strings.isEmpty(keyStoreAlias))
          throw new ServiceException(PubExceptionBundle.class, PubExceptionBundle.SECURITY_INPUT_NOT_NULL , "");

        try {
            // HSM keystores are rejected before any key lookup.
            if (ISKeyStoreAccessorUtil.isHsm(keyStoreAlias)) {
              throw new ServiceException(PubExceptionBundle.class, PubExceptionBundle. HSM_KEYSTORE_NOT_SUPPORTED, "");
            }

            KeyStore.PrivateKeyEntry keyEntry = ISKeyStoreAccessorUtil.getPrivateKeyEntry(keyStoreAlias, keyAlias);
            if (keyEntry == null) {
              // A missing entry fails with an error that names the requested key alias.
              throw new ServiceException(PubExceptionBundle.class, PubExceptionBundle. PKCS7_KEY_ENTRY_NULL, "", new Object[]{keyAlias});
            }
            ClientSecurityCredentials clientCreds = new ClientSecurityCredentials(keyStoreAlias, keyAlias);
            // The certificate chain is converted to IAIK certificates and paired with the entry's
            // private key.
            KeyAndCert kac = new KeyAndCert(ISKeyStoreAccessorUtil.getIaikCertificates((X509Certificate[])keyEntry.getCertificateChain()), keyEntry.getPrivateKey());
            setKACtoInvokeState(clientCreds, kac);
        } catch (ServerException se) {
            // Keystore access errors of type ServerException are rethrown wrapped in a
            // ServiceException.
            throw new ServiceException(se);
        }

        return out;
    }

    private static void setKACtoInvokeState(ClientSecurityCredentials clientCreds, KeyAndCert kac) {
        InvokeState state = InvokeState.getCurrentState();
        // Creates and installs a state when none exists, so the credentials are still kept for
        // later calls in this invocation.
        if (state == null)
        {
            state = new InvokeState();
            InvokeState.setCurrentState(state);
        }
          state.setClientSecurityCredentials(clientCreds);
          state.setKeyAndChain(kac);
    }
}
