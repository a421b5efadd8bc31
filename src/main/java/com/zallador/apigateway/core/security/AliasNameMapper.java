/*
 * Indexes an Alias under its name, giving a one-element list when a name is present and an empty
 * list for a null alias or a null name.
 */
package com.zallador.apigateway.core.security;

import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.cache.Mapper;

import java.util.Collection;
import java.util.Collections;

public class AliasNameMapper implements Mapper<Alias> {

    @Override
    public Collection<String> index(Alias value) {
        if (value != null && value.getName() != null) {
            return Collections.singletonList(value.getName());
        } else {
            return Collections.emptyList();
        }
    }

}
