/*
 * Stand-in for the registry's UDDI v3 client type Description: a description.
 */
package com.centrasite.uddiv3.client;

public class Description {

	private String value;

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
