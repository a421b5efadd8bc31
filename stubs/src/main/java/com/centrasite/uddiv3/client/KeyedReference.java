/*
 * Stand-in for the registry's UDDI v3 client type KeyedReference: one categorization (tModel key, key name, key value).
 */
package com.centrasite.uddiv3.client;

public class KeyedReference {

	private String tModelKey;
	private String keyName;
	private String keyValue;

	public String getTModelKey() {
		return tModelKey;
	}

	public void setTModelKey(String tModelKey) {
		this.tModelKey = tModelKey;
	}

	public String getKeyName() {
		return keyName;
	}

	public void setKeyName(String keyName) {
		this.keyName = keyName;
	}

	public String getKeyValue() {
		return keyValue;
	}

	public void setKeyValue(String keyValue) {
		this.keyValue = keyValue;
	}
}
