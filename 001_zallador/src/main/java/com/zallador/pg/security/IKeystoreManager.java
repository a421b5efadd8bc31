package com.zallador.pg.security;

import com.zallador.pg.config.endpoints.address.SSLConfig;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;

import java.io.File;
import java.security.KeyStore;

import org.apache.axis2.context.MessageContext;

public interface IKeystoreManager {
    public static final String DEFAULT_NAME = "keystore";

    /**
     * Must run before the password, file and KeyStore getters are used; in PGKeystoreManager they
     * stay null until it does.
     */
    public void init();

    /**
     * In PGKeystoreManager the store handles hold the file paths, while the Pwd handles are keys
     * into the password manager.
     */
    public String getKeyStoreHandle();
    public void setKeyStoreHandle( String keyStoreHandle );

    public String getKeyStorePwdHandle();
    public void setKeyStorePwdHandle( String keyStorePwdHandle );

    public String getKeyStoreType();
    public void setKeyStoreType( String keyStoreType );

    public String getTrustStoreHandle();
    public void setTrustStoreHandle( String trustStoreHandle );

    public String getTrustStorePwdHandle();
    public void setTrustStorePwdHandle( String trustStorePwdHandle );

    public String getTrustStoreType();
    public void setTrustStoreType( String trustStoreType );

    public void setPassman( IPasswordManager passman );
    public IPasswordManager getPassMan();

    public String getKeyStorePwd();
    public String getTrustStorePwd();

    public File getKeyStoreFile();
    public File getTrustStoreFile();

    public KeyStore getKeyStore();
    public KeyStore getTrustStore();

    public void setClientSecurityCredentials( SSLConfig cfg, MessageContext axis2Ctx );

    /**
     * Returns the password of a key alias in a keystore alias of the host server, read through
     * the host's keystore accessor (empty when the key was stored without one).
     *
     * @param keyStoreAlias the host keystore alias
     * @param keyAlias the key alias in it
     * @return the key password
     */
    default String getAliasPassword(String keyStoreAlias, String keyAlias) throws Exception {
        return new String(ISKeyStoreAccessorUtil.getAliasPassword(keyStoreAlias, keyAlias));
    }

}
