/*
 * Extends the default parameter finder so that other identifiers are checked through the
 * TokenAppFinder singleton.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;

public class TokenParamAppFinder<T> extends DefaultParamAppFinder<T>  {

	public TokenParamAppFinder(Class source) {
		super(source);
	}

	/**
	 * Always returns true, whatever TokenAppFinder.identify decides.
	 */
	protected boolean checkOtherIdentifiers(T actual, EvaluationContext context, DefaultParameter parameter) {
		TokenAppFinder tokenFinder = TokenAppFinder.getInstance();
		tokenFinder.identify(context, actual, parameter);
		return true;
	}
}
