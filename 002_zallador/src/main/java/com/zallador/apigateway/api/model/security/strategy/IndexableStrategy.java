package com.zallador.apigateway.api.model.security.strategy;

import java.util.Collection;

/**
 * A strategy under whose client ids and audiences the applications using it are indexed.
 */
public interface IndexableStrategy {

	/**
	 * The client ids under which applications using this strategy are indexed.
	 */
	Collection<String> indexClientId();

	/**
	 * The audiences under which applications using this strategy are indexed.
	 */
	Collection<String> indexAudience();
}
