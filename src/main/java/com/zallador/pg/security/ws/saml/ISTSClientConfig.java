package com.zallador.pg.security.ws.saml;

import java.util.Properties;

import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.neethi.Policy;

/**
 * STS client configuration interface
 */
public interface ISTSClientConfig extends ILogger {
  /** WS-Trust specification versions */
  public enum WSTrustVersion {
    /**
     * Only these two WS-Trust versions can be configured, so code that switches on this value must
     * handle both constants.
     */
    VERSION_05_02, VERSION_05_12;
  }

  /** Supported token types */
  public enum TokenType {
    /**
     * Each token type pairs with one assertion QName in AssertionSignerFactory. SAML_11 pairs with
     * the 1.0 assertion namespace and SAML_20 with the 2.0 one. A new type needs a matching QName
     * there, or no signer is found.
     */
    SAML_11, SAML_20;
  }

  /**
   * Retrieves unique configuration name
   * 
   * @return configuration name
   */
  public String getName();

  /**
   * Retrieves the address to the STS endpoint
   * 
   * @return endpoint address
   */
  public String getEndpoint();

  /**
   * Returns true if outgoing STS requests should be signed
   * 
   * @return true if signing is used, false otherwise
   */
  public boolean isSignRequest();

  /**
   * Returns true if outgoing STS requests should be encrypted
   * 
   * @return true if encryption is used, false otherwise
   */
  public boolean isEncryptRequest();

  /**
   * Retrieves the keystore handle to keystore with keys and certificates
   * 
   * @return keystore handle
   */
  public String getKeyStoreHandle();

  /**
   * Retrieves the username token configuration
   * 
   * @return {@link UsernameTokenConfig} object
   */
  public UsernameTokenConfig getUsernameTokenConfig();

  /**
   * Retrieves the certificate alias which it should use for signing request
   * 
   * @return certificate alias
   */
  public String getSigningAlias();

  /**
   * Retrieves the certificate alias which it should use for encrypting request
   * 
   * @return certificate alias
   */
  public String getEncryptionAlias();

  /**
   * Retrieves the password callback class
   * 
   * @return callback class name
   */
  public String getPasswordCallbackClass();

  /**
   * Retrieves the WS-SecurityPolicy to use for the STS request
   * 
   * @return security policy object
   */
  public Policy getSTSPolicy();

  /**
   * Retrieves the time to live in seconds
   * 
   * @return TTL value
   */
  public int getTimeToLive();

  /**
   * Retrieves the token type to request
   * 
   * @return token type
   */
  public TokenType getTokenType();

  /**
   * Retrieves the WS Trust specification version
   * 
   * @return WST version
   */
  public WSTrustVersion getTrustVersion();

  /**
   * Retrieves the HTTP authenticator to use with the STS endpoint
   * 
   * @return HTTP authenticator
   */
  public HttpTransportProperties.Authenticator getAuthenticator();

  /**
   * Retrieves the configuration properties
   * 
   * @return configuration properties
   */
  public Properties getProperties();
}
