package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.Mapper;

import java.util.Collection;
import java.util.Collections;

/**
 * This {@link Mapper} implementation is used for indexing the Application based of JavaScript origins.
 *
 */
public class JSOriginMapper implements Mapper<Application>
{
    /* (non-Javadoc)
     * @see com.zallador.apigateway.api.model.cache.Mapper#index(java.lang.Object)
     */
    @Override
    public Collection<String> index(Application app)
    {
        // A null application is indexed under no keys. Otherwise getJsOrigins() is returned as it
        // is, with no copy or null check.
        if (app == null)
            return Collections.emptyList();

        return app.getJsOrigins();
    }
}
