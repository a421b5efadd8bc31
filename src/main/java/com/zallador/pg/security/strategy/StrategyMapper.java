/*
 * Indexes an application under its authentication strategy IDs for a cache Mapper.
 */
package com.zallador.pg.security.strategy;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.Mapper;

import java.util.Collection;
import java.util.Collections;

public class StrategyMapper implements Mapper<Application>{

	@Override
	public Collection<String> index(Application value) {
		// A null application or a null ID collection maps to an empty index.
		return value==null||value.getAuthStrategyIds()==null ? Collections.emptyList():value.getAuthStrategyIds();
	}

}
