/*
 * Cookie parameter; the constructor only sets its location to "cookie".
 */
package com.zallador.apigateway.api.model.rest;

/**
 * A cookie parameter.
 */
public class CookieParameter extends AbstractSerializableParameter {

	public CookieParameter() {
		setIn("cookie");
	}
}
