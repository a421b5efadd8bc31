/*
 * Indexes a GatewayScope under its audience string as a single-entry list; a null scope or a blank
 * audience (null, empty or whitespace-only, per StringUtils.isBlank) gives an empty list.
 */
package com.zallador.apigateway.core.security;

import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.solution.GatewayScope;

import java.util.Collection;
import java.util.Collections;

import org.apache.commons.lang.StringUtils;

public class AudienceMapper implements Mapper<GatewayScope> {

    @Override
    public Collection<String> index(GatewayScope value) {
        if (value != null && !StringUtils.isBlank(value.getAudience())) {
            return Collections.singletonList(value.getAudience());
        } else {
            return Collections.emptyList();
        }
    }

}
