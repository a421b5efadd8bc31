/*
 * Common base for app finders that handle one identifier type. It reports that type as its only
 * supported one and authenticates every request. Token identification is passed to the
 * TokenAppFinder singleton, and authorization runs identification again before comparing ids.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.parameters.DefaultParameter;

import java.util.Collection;
import java.util.Collections;

public abstract class BaseAppFinder implements AppFinder {

    protected final IdentifierType type;
    
    public BaseAppFinder(IdentifierType type) {
        this.type = type;
    }
    
    @Override
    public Collection<IdentifierType> getSupportedTypes() {
        return Collections.singletonList(type);
    }
    
    protected void identifyToken(EvaluationContext context, Object token, int httpFailureResponse, DefaultParameter parameter) {

        TokenAppFinder tokenFinder = TokenAppFinder.getInstance();
        tokenFinder.identify(context, token, httpFailureResponse, parameter);
    }
            
    @Override
    public boolean authenticate(EvaluationContext context, AppFinder.Phase phase) {
        return true;
    }

    public boolean authorize(EvaluationContext context, Application app) {
        identify(context);
        // Compares by application id after identify(context) has updated the context; both app and
        // the identified application must be non-null, or this throws NullPointerException.
        return app.getApplicationID().equals(context.getIdentifiedApplication().getApplicationID());
    }
}
