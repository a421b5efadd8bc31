/*
 * DefaultParamAppFinder variant whose check of other identifiers hands the value to the
 * TokenAppFinder singleton's identify, with its default 403 code. It always reports true, leaving
 * the outcome to the context state set by that call.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;

public class TokenParamAppFinder<T> extends DefaultParamAppFinder<T>
{
    public TokenParamAppFinder(Class source)
    {
        super(source);
    }

    @Override
    protected boolean checkOtherIdentifiers(T actual, EvaluationContext context, DefaultParameter parameter)
    {
        final TokenAppFinder tokenFinder = TokenAppFinder.getInstance();
        tokenFinder.identify(context,actual, parameter);
        return true;
    }
}
