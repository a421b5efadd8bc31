package com.zallador.pg.security;

import com.zallador.pg.config.endpoints.address.SSLConfig;

import java.io.File;
import java.security.KeyStore;
import java.util.HashMap;

import org.apache.axis2.context.MessageContext;

/**
 * Keystore Manager
 */
public interface IKeystoreManager {

    /**
     * internal name for keystore manager where the instance is registered with spring and
     *  looked up from external configuration
     */
	public final static String DEFAULT_NAME = "keystore";
	
	/**
	 * Set-up entry point for implementations. The handle, password handle and type properties
	 * below describe the key store and the trust store it works with.
	 */
	public void init();
	
	public String getKeyStoreHandle();

	/**
	 * The parameter is named as an alias but is what getKeyStoreHandle returns.
	 */
	public void setKeyStoreHandle(String keyStoreAlias);

	/**
	 * Password handles name entries in the password manager. getKeyStorePwd and getTrustStorePwd
	 * return the passwords themselves.
	 */
	public String getKeyStorePwdHandle();

	public void setKeyStorePwdHandle(String keyStorePwdHandle);

	public String getKeyStoreType();

	public void setKeyStoreType(String keyStoreType);
	
	public String getTrustStoreHandle();

	public void setTrustStoreHandle(String trustStoreAlias);
	
	public String getTrustStorePwdHandle();

	public void setTrustStorePwdHandle(String trustStorePwdHandle);

	public String getTrustStoreType();

	public void setTrustStoreType(String trustStoreType);

	/**
	 * The password manager that resolves the password handles. The setter is spelled setPassman
	 * and the getter getPassMan.
	 */
	void setPassman(IPasswordManager passman);

	public IPasswordManager getPassMan();

	public String getKeyStorePwd();

	public String getTrustStorePwd();

	public File getKeyStoreFile();

	public File getTrustStoreFile();
	
	/**
	 * The key store holds this side's keys. The trust store holds the certificates trusted when
	 * checking peers.
	 */
	public KeyStore getKeyStore();

	public KeyStore getTrustStore();

    /**
     * Sets up the SSL Configuration for outgoing routing.
     * @param sslConfig: The SSL config to set
     * @param messageContext - messageContext for which the details are being setup
     */
	void setClientSecurityCredentials(SSLConfig sslConfig, MessageContext messageContext);

    /**
     * returns a list of parameters used to store the KeyStore passed in handler
     * @param handler - keystore handler.
     * @return - map of keystore parameters.
     */
	HashMap<String, String> getKeyStoreDetails(String handler);

    /**
     * Returns a list of parameters used to store the TrustStore passed in handler
     * @param handler - truststore handler.
     * @return - map of truststore parameters.
     */
	HashMap<String, String> getTrustStoreDetails(String handler);

    /**
     * Returns the certificate password for a particular alias
     * @param alias - alias to be used.
     * @param keyStorePwdHandle - keystore password handler.
     * @return - password
     */
    String getAliasPassword(String alias, String keyStorePwdHandle);

    /**
     * Update the default keystore setting and re-inititalise
     * @param pwdHandle - keystore password handler
     * @throws Exception - any generic exceptions
     */
    void updateDefaultKeystore(String pwdHandle) throws Exception;

    /**
     * Update the default truststore setting, and set new settings
     * @param pwdHandle - keystore password handler
     * @throws Exception  - any generic exceptions
     */
    void updateDefaultTruststore(String pwdHandle) throws Exception;
}
