/*
 * Plugs in the concrete text, JSON and XML schema resolvers, returning a new instance of each on
 * every call.
 */
package com.zallador.pg.mediators.reqrespval;

public class SchemaValidationDelegator extends BaseSchemaValidationDelegator {

	BaseTextSchemaResolver getTextSchemaResolver() {
		return new TextSchemaResolver();
	}

	BaseJsonSchemaValidatorResolver getJsonSchemaValidatorResolver() {
		return new JsonSchemaValidatorResolver();
	}

	BaseXMLSchemaValidatorResolver getXMlSchemaValidatorResolver() {
		return new XMLSchemaValidatorResolver();
	}

}
