/*
 * Stand-in for the registry's UDDI v3 client exception: the client could not connect.
 */
package com.centrasite.uddiv3.client.exception;

public class UDDIClientException extends Exception {

	private static final long serialVersionUID = 1L;

	public UDDIClientException(String message) {
		super(message);
	}
}
