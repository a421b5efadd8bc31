package com.zallador.pg.security.strategy;

import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.ProfileLogger;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Picks the auth strategy for a token. It takes the identified application's strategies and, when
 * requested, the global ones. More than one match is wrapped in a CompositeAuthStrategy.
 */
public class AuthStrategyFactory {

	/**
	 * Static and shared by all callers. While null, no global strategies are added.
	 */
	private static IStrategyFactory globalStrategyFactory = null;

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(AuthStrategyFactory.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
	private static final ILogger logger = LOG_RES.logger();

	/**
	 * @param context
	 *            IdentityContext created before for an API invocation.
	 * @param supplierContext
	 *            SupplierContext of the calling context.
	 * @param token
	 *            token for which the {@link AuthStrategy Strategies} are needed.
	 * @param clazz
	 *            accepted token type.
	 * @param matcher
	 *            extra evaluation of whether to add strategy or not.
	 * @param converter
	 *            if the strategy needs conversion to different type of strategy.
	 * @return Strategy which will be used to authenticate the client.
	 */
	public static <T, E extends AuthStrategy<T, E>> AuthStrategy<T, E> getAppStrategies(IdentityContext context, SupplierContext supplierContext, T token,
			Class<T> clazz, AuthStrategy.AuthStrategyMatcher matcher, AuthStrategy.AuthStrategyConverter<E, T> converter) {
		try (ProfileLogger profileLogger=new ProfileLogger("GetAppStrategies")){
			if (token == null)
				return null;
			// includeGlobal is false, so only the application's own strategies are considered. A
			// null token returns null without any lookup.
			return getMatchingStrategies(token, context, supplierContext, clazz, matcher, false, converter);
		}
	}

	/**
	 * @param context
	 *            IdentityContext created before for an API invocation.
	 * @param supplierContext
	 *            SupplierContext of the calling context.
	 * @param token
	 *            token for which the {@link AuthStrategy Strategies} are needed.
	 * @param clazz
	 *            accepted token type.
	 * @param matcher
	 *            extra evaluation of whether to add strategy or not.
	 * @param converter
	 *            if the strategy needs conversion to different type of strategy.
	 * @return {@link AuthStrategy} which will be used to authenticate the client.
	 */
	public static <T, E extends AuthStrategy<T, E>> AuthStrategy<T, E> createStrategy(IdentityContext context, SupplierContext supplierContext, T token, Class<T> clazz,
			AuthStrategy.AuthStrategyMatcher matcher,AuthStrategy.AuthStrategyConverter<E, T> converter) {
		try( ProfileLogger profileLogger=new ProfileLogger("GetMatchingStrategies")){
			if (token == null)
				return null;
			// Like getAppStrategies, but global strategies may be added as well.
			return getMatchingStrategies(token, context, supplierContext, clazz, matcher, true,converter);
		}
	}
	/**
	 * set Strategy Factory
	 * @param stategyFactory {@link IStrategyFactory}.
	 */
	public static void setGlobalStrategyFactory(IStrategyFactory stategyFactory) {
		// Affects all later calls; passing null turns global strategies off.
		AuthStrategyFactory.globalStrategyFactory = stategyFactory;
	}

	@SuppressWarnings("unchecked")
	private static <T, E extends AuthStrategy<T, E>> List<AuthStrategy<T, E>> getGlobalStrategies(T token, Class<T> tokenClass, AuthStrategy.AuthStrategyMatcher matcher,
			SupplierContext context, String preferredAuthServerAlias) {
		if (globalStrategyFactory == null)
			return Collections.emptyList();
		logger.traceString("Getting Global Strategies");
		List<AuthStrategy<T, E>> authStrategies = new ArrayList<>();
		for (AuthStrategy<T, ?> strategy : globalStrategyFactory.getStrategies(tokenClass, context, preferredAuthServerAlias)) {
			logger.traceString("Checking for applicability of strategy: " + strategy.getName());
			// A global strategy must accept the token and pass the matcher. The cast to E relies
			// on the factory returning strategies for tokenClass.
			if (strategy.isApplicable(token) && matcher.match(strategy)) {
				logger.traceString("Applicable strategy: " + strategy.getName());
				authStrategies.add((AuthStrategy<T, E>) strategy);
			} else
				logger.traceString("Not Applicable strategy: " + strategy.getName());
		}
		return authStrategies;
	}

	private static <T, E extends AuthStrategy<T, E>> AuthStrategy<T, E> getMatchingStrategies(T token, IdentityContext context, SupplierContext supplierContext,
			Class<T> tokenClass, AuthStrategy.AuthStrategyMatcher matcher, boolean includeGlobal,AuthStrategy.AuthStrategyConverter<E, T> converter) {
		@SuppressWarnings("unchecked")
		List<AuthStrategy<T, E>> applicableStrategies = new ArrayList<>();
		// Without an identified application, only global strategies can apply.
		if (context.isApplicationIdentified()) {
			final Application app = context.getIdentifiedApplication();
			Function<String, AuthStrategy> strategySupplier = supplierContext.getSupplier(GatewayEntityType.STRATEGY, AuthStrategy.class);
			final AuthStrategy.AuthStrategyConverter<E, T> converterFinal=converter;
			logger.traceString(() -> "Strategy ids for app: " + app.getName() + " strategies: " + app.getAuthStrategyIds());
			for (String authStrategyId : app.getAuthStrategyIds()) {
				AuthStrategy<T, E> authStrategy = strategySupplier.apply(authStrategyId);
				// Ids the supplier cannot resolve are skipped.
				if(authStrategy==null) {
					continue;
				}
				// This compares class identity, not assignability. A strategy for a subtype of the
				// token class goes to the converter branch.
				if (authStrategy.getTokenTypeClass() == tokenClass) {
					logger.traceString(() -> "Checking for applicability of strategy: " + authStrategy.getName());
					if (authStrategy.isApplicable(token) && matcher.match(authStrategy)) {
						logger.traceString("Applicable strategy: " + authStrategy.getName());
						applicableStrategies.add(authStrategy);
					} else {
						// A strategy of the right token type that fails the checks gets a second
						// chance through the converter. The converted strategy must itself pass
						// both isApplicable and the matcher.
						if (converterFinal != null) {
							AuthStrategy<T, E> convertedStrategy = converterFinal.convert(authStrategy);
							if (convertedStrategy != null && convertedStrategy.isApplicable(token) && matcher.match(convertedStrategy)) {
								logger.traceString(() -> "Applicable strategy: " + convertedStrategy.getName());
								applicableStrategies.add(convertedStrategy);
							} else if (convertedStrategy != null) {
								logger.traceString(() -> "Not Applicable strategy: " + convertedStrategy.getName());
							} else {
								logger.traceString(() -> "Not converting strategy: " + authStrategy.getName());
							}
						} else
							logger.traceString(() -> "Not Applicable strategy: " + authStrategy.getName());
					}
				} else {
					// A strategy for another token type is usable only if the converter produces
					// one. Without a converter it is dropped.
					if (converterFinal != null) {
						AuthStrategy<T, E> convertedStrategy = converterFinal.convert(authStrategy);
						if (convertedStrategy != null && convertedStrategy.isApplicable(token) && matcher.match(convertedStrategy)) {
							logger.traceString(() -> "Applicable strategy: " + convertedStrategy.getName());
							applicableStrategies.add(convertedStrategy);
						} else if (convertedStrategy != null) {
							logger.traceString(() -> "Not Applicable strategy: " + convertedStrategy.getName());
						} else {
							logger.traceString(() -> "Not converting strategy: " + authStrategy.getName());
						}
					}
				}
			}
		}
		// For String tokens with an identified application, global strategies are skipped, so the
		// application's strategies alone decide. For example, a String token with no application
		// identified still gets the globals.
		if (includeGlobal && (tokenClass != String.class || !context.isApplicationIdentified())) {
			applicableStrategies.addAll(getGlobalStrategies(token, tokenClass, matcher, supplierContext, context.getPreferredAuthServerAlias()));
		}
		// The result is null when nothing applies. A single match is returned unwrapped, and
		// several become a composite.
		if (applicableStrategies.isEmpty()) {
			return null;
		} else if (applicableStrategies.size() == 1) {
			return applicableStrategies.get(0);
		} else {
			String preferredAuthServerAlias = context.getPreferredAuthServerAlias();
			// With no preferred alias, "local" is the alias that sorts first.
			final String defaultAuthServer = preferredAuthServerAlias == null ? "local" : preferredAuthServerAlias;
			// Strategies of the preferred auth server come first.
			applicableStrategies = applicableStrategies.stream().sorted((x, y) -> {
				// Equal aliases compare as 0, and sorted() on an ordered stream is stable, so
				// strategies of the same alias keep their relative order.
				if (x.getAuthServerAlias().equals(y.getAuthServerAlias())) {
					return 0;
				} else if (x.getAuthServerAlias().equals(defaultAuthServer)) {
					// user preferred token issuer is preferred
					return -1;
				}
				// any other alias sorts after the preferred one only
				return y.getAuthServerAlias().equals(defaultAuthServer) ? 1 : 0;
			}).collect(Collectors.toList());

			// The order fixed above is the order in which the composite tries its children.
			return new CompositeAuthStrategy<>(applicableStrategies);
		}
	}
}
