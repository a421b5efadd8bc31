/*
 * Supplies DefaultSchemaValidator as the default XML schema validator, creating a new one on each
 * call.
 */
package com.zallador.pg.mediators.reqrespval;

import com.zallador.pg.content.validation.handlers.BaseDefaultSchemaValidator;
import com.zallador.pg.content.validation.handlers.DefaultSchemaValidator;

public class XMLSchemaValidatorResolver extends BaseXMLSchemaValidatorResolver {

	protected BaseDefaultSchemaValidator getDefaultValidator() {
		return new DefaultSchemaValidator();
	}

}
