/*
 * Holds the store aliases read from an ssl-config element. The key store alias and the key alias
 * are fixed at construction; the truststore alias can be set afterwards.
 */
package com.zallador.pg.config.endpoints.address;

import com.google.common.base.Strings;

public class SSLConfig {
	
	/**
	 * Key-Store: the Keystore location/alias
	 */
    private String keyStoreAlias;
    
    /**
     * Key-Alias: alias of the key inside keyStore
     */
    private String keyAlias;
    
    /**
     * Trust-Store: the location/alias of the trust/truststore  
     */
    private String truststoreAlias;
    
    public SSLConfig(String keyStoreAlias, String keyAlias) {
		super();
		this.keyStoreAlias = keyStoreAlias;
		this.keyAlias = keyAlias;
	}

	public String getKeyStoreAlias() {
		return keyStoreAlias;
	}

	public String getKeyAlias() {
		return keyAlias;
	}

	public String getTruststoreAlias() {
		return truststoreAlias;
	}

	public void setTruststoreAlias(String truststoreAlias) {
		this.truststoreAlias = truststoreAlias;
	}
	
	/**
	 * Returns true when either key alias is null or empty; the truststore alias is ignored.
	 * AddressEndpointFactory still attaches a config that is empty by this test if a truststore
	 * alias is set.
	 */
	boolean isEmpty() {
		return (   Strings.isNullOrEmpty(keyStoreAlias)  || Strings.isNullOrEmpty(keyAlias)  ); 
	}


	@Override
	public String toString() {
		return "SSLConfig{" +
		     	   "keyStoreAlias='" + keyStoreAlias + '\'' +
		           ", keyAlias='" + keyAlias + '\'' +
		           "trustStoreAlias='"+ truststoreAlias + '\'' +
		           '}';
	}





}
