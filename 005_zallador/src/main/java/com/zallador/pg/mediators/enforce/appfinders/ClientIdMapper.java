/*
 * Maps an application to the keys it is indexed under: the client ids of its auth strategies plus
 * its own application id. Strategies are resolved through an injectable function, which defaults
 * to a lookup in the strategyManager bean.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.api.model.security.strategy.IStrategyManager;
import com.zallador.pg.init.BeanConfigUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

public class ClientIdMapper implements Mapper<Application> {

	private final Function<String, BaseStrategy> strategySupplier;

	/**
	 * Maps the IDS of the authentication strategies and the ids of the
	 * applications.
	 * 
	 * @param strategySupplier
	 *            a function that returns the strategy based on its ID. If not
	 *            provided, the {@link IStrategyManager} Bean will be used.
	 *            {@link ClientIdMapper#getStrategySupplier()}
	 */
	public ClientIdMapper(Function<String, BaseStrategy> strategySupplier) {
		// A null supplier falls back to the bean-backed default.
		this.strategySupplier = strategySupplier != null ? strategySupplier : getStrategySupplier();
	}

	public static Function<String, BaseStrategy> getStrategySupplier() {
		// The bean is fetched on every call, not when the function is created.
		return strategyId -> {
			IStrategyManager manager = BeanConfigUtil.getInstance().getBean("strategyManager");
			return manager.getStrategy(strategyId);
		};
	}

	@Override
	public Collection<String> index(Application application) {
		if (application == null) {
			return Collections.emptyList();
		}

		Set<String> authStrategies = application.getAuthStrategyIds();

		// An application without strategies is indexed under its application id alone.
		if (authStrategies == null || authStrategies.isEmpty()) {
			return Collections.singletonList(application.getApplicationID());
		}

		// Strategy ids the supplier cannot resolve are skipped. The list is copied into an
		// ArrayList because Collectors.toList gives no guarantee that its list can be changed, and
		// the application id is appended next. Example: strategies s1 (client ids c1, c2) and an
		// unknown s2 give [c1, c2, appId].
		List<String> result = new ArrayList<>(authStrategies.stream().map(id -> strategySupplier.apply(id))
				.filter(Objects::nonNull).flatMap(strategy -> strategy.indexClientId().stream())
				.collect(Collectors.toList()));

		result.add(application.getApplicationID());
		return result;
	}

}
