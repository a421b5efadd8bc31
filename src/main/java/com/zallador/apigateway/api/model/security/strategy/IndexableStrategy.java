package com.zallador.apigateway.api.model.security.strategy;

import java.util.Collection;
import java.util.Collections;

/**
 * A strategy under whose client ids and audiences the applications using it are indexed.
 */
public interface IndexableStrategy {

	/**
	 * The client ids under which applications using this strategy are indexed; none by default.
	 */
	default Collection<String> indexClientId() {
		return Collections.emptyList();
	}

	/**
	 * The audiences under which applications using this strategy are indexed; none by default.
	 */
	default Collection<String> indexAudience() {
		return Collections.emptyList();
	}
}
