/*
 * Wraps several authentication strategies as one and tries them in list order until one
 * authenticates. AuthStrategyFactory builds it when more than one strategy applies, after sorting
 * the preferred auth server's strategies to the front, so that order decides which server is tried
 * first. The composite always reports itself applicable, has no auth server alias and no indexed
 * keys, and takes its token type from its first child.
 */
package com.zallador.pg.security.strategy;

import com.zallador.apigateway.api.model.alias.SecretsStore;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategy;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class CompositeAuthStrategy<T, E extends AuthStrategy<T, E>> implements AuthStrategy<T, E>{

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(CompositeAuthStrategy.class, ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
	private static final ILogger logger = LOG_RES.logger();

	/**
	 * Children are held in the order given, and authenticate relies on this order, so earlier
	 * children take precedence.
	 */
	private final List<AuthStrategy<T, E>> childStrategies=new ArrayList<>();

	public CompositeAuthStrategy(Collection<AuthStrategy<T, E>> strategies){
		childStrategies.addAll(strategies);
	}
	@Override
	public String getName() {
		return "Composite";
	}

	@Override
	public Class<T> getTokenTypeClass() {
		// The token class is taken from the first child only; an empty composite has no token
		// class and returns null.
		return childStrategies.isEmpty()? null:childStrategies.get(0).getTokenTypeClass();
	}

	@Override
	public Type getType() {
		return Type.COMPOSITE;
	}

	@Override
	public String getAuthServerAlias() {
		return null;
	}

	@Override
	public boolean isApplicable(T data) {
		return true;
	}

	@Override
	public AuthStrategyResponse authenticate(T data, IdentityContext identityContext) {
		logger.traceString(()-> "Executing composite strategy for API: "+ identityContext.getApiName()+" version: "+identityContext.getApiVersion());
		// The response stays null if there are no children, and otherwise ends as the last child's
		// failed response when none authenticates.
		AuthStrategyResponse response = null;
		for (AuthStrategy<T, E> authStrategy : childStrategies) {
			logger.traceString(()->"Executing strategy "+ authStrategy.getName());
			response = authStrategy.authenticate(data, identityContext);
			if (response.isAuthenticated())
				return response;
		}
		return response;
	}

	@Override
	public AuthStrategyResponse authenticate(T data, IdentityContext identityContext, AuthStrategyResponse innerScopeResponse) {
		logger.traceString(()-> "Executing composite strategy for API: "+ identityContext.getApiName()+" version: "+identityContext.getApiVersion());
		AuthStrategyResponse response = innerScopeResponse ;
		for (AuthStrategy<T, E> authStrategy : childStrategies) {
			logger.traceString(()->"Executing strategy "+ authStrategy.getName());
			// Each child receives the caller's innerScopeResponse rather than the previous child's
			// response, and an empty composite returns innerScopeResponse unchanged.
			response = authStrategy.authenticate(data, identityContext, innerScopeResponse);
			if (response.isAuthenticated())
				return response;
		}
		return response;
	}

	@Override
	public Collection<String> indexClientId() {
		return Collections.emptyList();
	}

	public Collection<String> indexAudience() {
		return Collections.emptyList();
	}

	/**
	 * The lifecycle hooks keep the composite as it is: create and load return this instance,
	 * update returns the old model, and delete does nothing.
	 */
	public E onCreate(SecretsStore alias) {
		return (E) this;
	}

	public void onDelete(SecretsStore alias) {
	}

	public E onUpdate(AuthStrategy oldModel, SecretsStore alias) {
		return (E) oldModel;
	}

	public E onLoad(SecretsStore alias) {
		return (E) this;
	}

}
