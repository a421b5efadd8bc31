/*
 * One expression parameter: the identifier type that Expression indexes it by, plus its identify
 * mode.
 */
package com.zallador.pg.mediators.enforce;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;

public interface Parameter {
	public IdentifierType getIdentifierType();

	public IdentifyType getIdentifyType();
}
