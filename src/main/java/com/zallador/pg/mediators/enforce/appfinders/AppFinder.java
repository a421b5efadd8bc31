/*
 * Contract for a finder that identifies the caller, authenticates per Phase and authorizes through
 * a shared EvaluationContext, and reports which identifier types it handles.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.mediators.enforce.EvaluationContext;

import java.util.Collection;

public interface AppFinder {

	public boolean identify(EvaluationContext context);

			boolean authenticate(EvaluationContext context, Phase phase);

			boolean authorize(EvaluationContext context);

	public Collection<IdentifierType> getSupportedTypes();

	/**
	 * Stages passed to authenticate.
	 */
	static enum Phase {
		PRE_AUTHENTICATE,
		AUTHENTICATE,
		POST_AUTHENTICATE
	}

}
