/*
 * Supplies the index keys for an application from its JavaScript origins, and returns an empty
 * list for a null application instead of calling it.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.Mapper;

import java.util.Collection;
import java.util.Collections;

public class JSOriginMapper implements Mapper<Application>
{

    @Override
    public Collection<String> index(Application app)
    {
        if (app == null)
        {
            return Collections.emptyList();
        }
        return app.getJsOrigins();
    }

}
