package com.zallador.pg.security;

import com.zallador.pg.config.endpoints.address.SSLConfig;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.security.keystore.ISKeyStoreManager;

import java.io.File;
import java.security.KeyStore;
import java.util.HashMap;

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

    /**
     * Returns the file path ("filePath"), password ("password") and type ("type") of a keystore
     * of the host server. A value that cannot be read is left out, so callers check for empty
     * values.
     *
     * @param handler the host keystore alias
     * @return map of keystore parameters
     */
    default HashMap<String, String> getKeyStoreDetails(String handler) {
        return getStoreDetails(handler, false);
    }

    /**
     * Returns the file path ("filePath"), password ("password") and type ("type") of a truststore
     * of the host server, as getKeyStoreDetails does for keystores.
     *
     * @param handler the host truststore alias
     * @return map of truststore parameters
     */
    default HashMap<String, String> getTrustStoreDetails(String handler) {
        return getStoreDetails(handler, true);
    }

    /**
     * Reads a store's location and type from the host keystore manager and its password from the
     * password manager under "wm.security.keystore." plus the alias.
     */
    default HashMap<String, String> getStoreDetails(String handler, boolean trustStore) {
        HashMap<String, String> details = new HashMap<String, String>();
        try {
            ISKeyStoreManager isKeyStrMgr = ISKeyStoreManager.getInstance();
            if (!isKeyStrMgr.isStoresLoaded) {
                isKeyStrMgr.loadAllStores();
            }
            IData storeData = trustStore ? isKeyStrMgr.getTrustStoreAsIData(handler) : isKeyStrMgr.getKeyStoreAsIData(handler);
            if (storeData != null) {
                IDataCursor idc = storeData.getCursor();
                details.put("filePath", IDataUtil.getString(idc, "keyStoreLocation"));
                details.put("type", IDataUtil.getString(idc, "keyStoreType"));
                idc.destroy();
            }
            if (getPassMan() != null) {
                details.put("password", getPassMan().retrievePassword("wm.security.keystore." + handler));
            }
        } catch (Exception e) {
            // the values not read stay out of the map
        }
        return details;
    }

}
