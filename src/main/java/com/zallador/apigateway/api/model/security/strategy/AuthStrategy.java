package com.zallador.apigateway.api.model.security.strategy;

import com.zallador.apigateway.api.model.alias.SecretsStore;

/**
 * A way of authenticating a request by a token of type T. E is the strategy's own type, which its
 * lifecycle hooks return.
 */
public interface AuthStrategy<T, E> extends IndexableStrategy {

	Type getType();

	String getName();

	String getAuthServerAlias();

	Class<T> getTokenTypeClass();

	/**
	 * True when the strategy can authenticate the token.
	 */
	boolean isApplicable(T token);

	AuthStrategyResponse authenticate(T token, IdentityContext identity);

	/**
	 * Authenticates after an earlier strategy; by default the earlier response is not used.
	 */
	default AuthStrategyResponse authenticate(T token, IdentityContext identity, AuthStrategyResponse previous) {
		return authenticate(token, identity);
	}

	E onCreate(SecretsStore secretsStore);

	E onUpdate(AuthStrategy oldStrategy, SecretsStore secretsStore);

	E onLoad(SecretsStore secretsStore);

	@SuppressWarnings("unchecked")
	default E onRestore(SecretsStore secretsStore) {
		return (E) this;
	}

	default void onDelete(SecretsStore secretsStore) {
	}

	/**
	 * Checks the strategy before it is stored; throws when it is not valid. By default any strategy is valid.
	 */
	default void validate() {
	}

	/**
	 * The kinds of strategies.
	 */
	enum Type {
		COMPOSITE, OAUTH2, OAUTH2_LOCAL_HSA, OAUTH2_LOCAL_RSA, OPENID_CONNECT_HSA, OPENID_CONNECT_RSA, JWT_HSA, JWT_RSA
	}

	/**
	 * Converts a strategy into another one, of type E for tokens of type T; null when it cannot.
	 */
	interface AuthStrategyConverter<E, T> {

		E convert(AuthStrategy strategy);
	}

	/**
	 * Decides whether a strategy is to be used.
	 */
	interface AuthStrategyMatcher {

		boolean match(AuthStrategy strategy);
	}
}
