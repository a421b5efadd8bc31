/*
 * Stand-in for the registry's UDDI v3 client type Name: a name.
 */
package com.centrasite.uddiv3.client;

public class Name {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
