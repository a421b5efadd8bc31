/*
 * Form parameter; the constructor only sets its location to "formData".
 */
package com.zallador.apigateway.api.model.rest;

/**
 * A form parameter.
 */
public class FormParameter extends AbstractSerializableParameter {

	public FormParameter() {
		setIn("formData");
	}
}
