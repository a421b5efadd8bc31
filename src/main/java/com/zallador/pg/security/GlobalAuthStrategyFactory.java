/*
 * Keeps process-wide lists of authentication strategies, grouped by auth server alias, and hands
 * them out by token type. initialize reads every auth-server alias from the "aliasManager" bean
 * and calls addAuthServer for each one. addAuthServer and removeAuthServer keep the two shared
 * static lists in line with those aliases, and getStrategies reads the lists on each request. JWT
 * tokens get the JWT list; every other token class gets the remote-introspection list, ordered so
 * the preferred alias comes first.
 */
package com.zallador.pg.security;

import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.alias.Alias;
import com.zallador.apigateway.api.model.alias.AliasType;
import com.zallador.apigateway.api.model.alias.AuthServerAlias;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.BaseStrategy;
import com.zallador.apigateway.core.security.jwt.JWTRSAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2RSAuthStrategy;
import com.zallador.apigateway.core.security.oauth2.OAuth2RemoteIntrospectionAuthStrategy;
import com.zallador.pg.alias.IAliasManager;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.ProfileLogger;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.security.strategy.IStrategyFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

public class GlobalAuthStrategyFactory implements IStrategyFactory {
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
			.getLoggingProvider().getLoggingResources(GlobalAuthStrategyFactory.class,
					ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
	private static final ILogger logger = LOG_RES.logger();

	/**
	 * These lists are static, so every instance shares them. Being copy-on-write, a stream in
	 * getStrategies reads a snapshot even while strategies are added or removed.
	 */
	private static final List<BaseStrategy<JWT, ?>> jwtStrategies = new CopyOnWriteArrayList<>();
	private static final List<BaseStrategy<String, ?>> oauth2Strategies = new CopyOnWriteArrayList<>();

	@Override
	@SuppressWarnings("unchecked")
    public <T> List<AuthStrategy<T, ?>> getStrategies(Class<T> tokenClass,
											SupplierContext supplierContext, String preferredAuthServerAlias) {
		try (ProfileLogger profileLogger = new ProfileLogger("getGlobalStrategies")) {
			// The check compares class identity. Any other class, String included, falls through
			// to the OAuth2 list. The cast is unchecked and only relabels the element type.
			if (tokenClass == JWT.class) {
				return jwtStrategies.stream().map(s -> (AuthStrategy<T, ?>) s)
						.collect(Collectors.toList());
			} else {
				// When no preferred alias is given, "local" is the one moved to the front.
				final String defaultAuthServer = preferredAuthServerAlias == null ? "local"
						: preferredAuthServerAlias;
				// The comparator sorts only the default alias ahead of the others, and
				// Stream.sorted keeps the existing order among equal elements. For example, [A,
				// local, B] with a null preference becomes [local, A, B].
				return oauth2Strategies.stream().sorted((x, y) -> {
					if (x.getAuthServerAlias().equals(y.getAuthServerAlias())) {
						return 0;
					}

					if (x.getAuthServerAlias().equals(defaultAuthServer)) {
						return -1;
					}
					if (y.getAuthServerAlias().equals(defaultAuthServer)) {
						return 1;
					}
					return 0;
				}).map(s -> (AuthStrategy<T, ?>) s).collect(Collectors.toList());
			}
		}
	}

	/**
	 * Calling this again adds no duplicates, because addAuthServer skips any alias name that is
	 * already registered.
	 */
	@SuppressWarnings({"rawtypes", "unchecked"})
    public static void initialize(SupplierContext supplierContext	) {
			for (AuthServerAlias authServerAlias : getAuthserverAliases()) {
				addAuthServer(authServerAlias, supplierContext);
			}

	}


	public static void addAuthServer(final AuthServerAlias authServerAlias,
			  @SuppressWarnings("rawtypes")SupplierContext supplierContext) {
		logger.traceString("authServerAlias: " + authServerAlias.getName());
		// Both JWT-list strategies for an alias are added together, so checking for any one entry
		// with that alias is enough. For example, alias "srv1" yields
		// "srv1-global-strategy-jwt-rsa" and "srv1-global-oauth2-rsa".
		if (jwtStrategies.stream()
				.noneMatch(jwtAuthStrategy -> jwtAuthStrategy.getAuthServerAlias()
						.equals(authServerAlias.getName()))) {
			jwtStrategies.add(new JWTRSAuthStrategy.Builder()
					.withName(authServerAlias.getName() + "-global-strategy-jwt-rsa")
					.withAuthServerAlias(authServerAlias.getName())
					.withSupplierContext(supplierContext).build());
			jwtStrategies.add(new OAuth2RSAuthStrategy.Builder()
					.withName(authServerAlias.getName() + "-global-oauth2-rsa")
					.withAuthServerAlias(authServerAlias.getName())
					.withSupplierContext(supplierContext).build());
		}

		// The OAuth2 list is checked on its own, so a missing introspection strategy is added even
		// when the JWT entries already exist.
		if (oauth2Strategies.stream().noneMatch(s -> s.getAuthServerAlias()
				.equals(authServerAlias.getName()))) {
			oauth2Strategies.add(new OAuth2RemoteIntrospectionAuthStrategy.Builder()
					.withName(authServerAlias.getName() + "-global-oauth2-remote")
					.withAuthServerAlias(authServerAlias.getName())
					.withSupplierContext(supplierContext).build());
		}
		logger.traceString("jwtStrategies: " + jwtStrategies + ", oauth2Strategies: "+ oauth2Strategies);
	}

	public static void removeAuthServer(final AuthServerAlias authServerAlias) {
		// This removes every strategy whose alias equals the given name, from both lists.
		jwtStrategies.removeIf(jwtBaseStrategy -> jwtBaseStrategy.getAuthServerAlias()
				.equals(authServerAlias.getName()));
		oauth2Strategies.removeIf(s -> s.getAuthServerAlias().equals(authServerAlias.getName()));
	}

	 public static Collection<AuthServerAlias> getAuthserverAliases() {

			Collection<AuthServerAlias> authServerAliases = new ArrayList<>();
			IAliasManager aliasManager = (IAliasManager) ConfigProvider.getInstance().getBeanProvider()
					.getBean("aliasManager");

			// The results are typed as the base Alias, so only AuthServerAlias instances are kept
			// and cast.
			Collection<Alias> aliases = aliasManager.getAliasByType(AliasType.authServerAlias);

			for(Alias alias: aliases) {
				if(alias instanceof AuthServerAlias) {
					authServerAliases.add((AuthServerAlias)alias);
				}
			}
			logger.traceString("#authServerAliases: " + authServerAliases.size());
			return authServerAliases;
		}
}
