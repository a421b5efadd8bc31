package com.zallador.pg.config.endpoints.address;

/**
 * JavaBean for the SSL configuration specific to the address endpoint.
 * 
 */
public class SSLConfig {
	private String keyStoreAlias;
	private String keyAlias;

	/**
	 * Either alias may be null or empty when ssl-config has neither child.
	 */
	public SSLConfig(String keyStoreAlias, String keyAlias) {
		this.keyStoreAlias = keyStoreAlias;
		this.keyAlias = keyAlias;

	}

	/**
	 * @return the keyStoreAlias
	 */
	public String getKeyStoreAlias() {
		return keyStoreAlias;
	}

	/**
	 * @return the keyAlias
	 */
	public String getKeyAlias() {
		return keyAlias;
	}

	@Override
	public String toString() {
		// Used in trace logging when the factory parses the configuration.
		return "SSLConfig{" + "keyStoreAlias='" + keyStoreAlias + '\'' + ", keyAlias='" + keyAlias + '\'' + '}';
	}

	/**
	 * Trust-Store: the location/alias of the trust/truststore
	 */
	private String truststoreAlias;

	public String getTruststoreAlias() {
		return truststoreAlias;
	}

	public void setTruststoreAlias(String truststoreAlias) {
		this.truststoreAlias = truststoreAlias;
	}
}
