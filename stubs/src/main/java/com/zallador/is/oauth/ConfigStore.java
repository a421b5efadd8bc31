/*
 * Stand-in for the host's OAuth configuration store. It keeps client registrations, scope
 * mappings, tokens and access tokens in memory. The store created last is the one getInstance
 * returns, so a subclass created as a bean takes over from the plain store.
 */
package com.zallador.is.oauth;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.zallador.is.oauth.config.AccessToken;
import com.zallador.is.oauth.config.ClientRegistration;
import com.zallador.is.oauth.config.Scope;
import com.zallador.is.oauth.config.Token;

public class ConfigStore {

	private static volatile ConfigStore instance;

	private final Map<String, ClientRegistration> clientRegistrations = new ConcurrentHashMap<String, ClientRegistration>();
	private final Map<String, Scope> scopes = new ConcurrentHashMap<String, Scope>();
	private final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();
	private final Map<String, AccessToken> accessTokens = new ConcurrentHashMap<String, AccessToken>();
	private final Persistor persistor = new Persistor();

	public ConfigStore() {
		instance = this;
	}

	public static ConfigStore getInstance() {
		if (instance == null) {
			synchronized (ConfigStore.class) {
				if (instance == null) {
					new ConfigStore();
				}
			}
		}
		return instance;
	}

	public ClientRegistration getClientRegistration(String clientId) {
		return clientId == null ? null : clientRegistrations.get(clientId);
	}

	public void storeClientRegistration(String clientId, ClientRegistration clientRegData) {
		clientRegistrations.put(clientId, clientRegData);
	}

	public void removeClientRegistration(String clientId) throws Exception {
		getPersistor().deleteClientRegistration(clientId);
	}

	/**
	 * @return the registration with the given name and version, or null
	 */
	public ClientRegistration getClientRegUsingClientName(String clientName, String version) {
		for (ClientRegistration reg : clientRegistrations.values()) {
			if (clientName != null && clientName.equals(reg.getName())
					&& (version == null ? reg.getVersion() == null : version.equals(reg.getVersion()))) {
				return reg;
			}
		}
		return null;
	}

	public Scope getScopeMapping(String scopeName) {
		return scopeName == null ? null : scopes.get(scopeName);
	}

	public void storeScopeMapping(String scopeName, Scope scope) {
		scopes.put(scopeName, scope);
	}

	public void removeScopeMapping(String scopeName) {
		scopes.remove(scopeName);
	}

	/**
	 * A scope is in use while a client registration names it.
	 */
	public boolean isScopeInUse(String scopeName) {
		for (ClientRegistration reg : clientRegistrations.values()) {
			String[] regScopes = reg.getScopes();
			if (regScopes != null) {
				for (String s : regScopes) {
					if (s != null && s.equals(scopeName)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	public Token getToken(String tokenId) {
		return tokenId == null ? null : tokens.get(tokenId);
	}

	public void storeToken(String tokenId, Token tokenInfo) {
		tokens.put(tokenId, tokenInfo);
	}

	/**
	 * @return the access token, or null when it is unknown or has expired (an expired one is
	 *         removed)
	 */
	public AccessToken getAccessToken(String accessTokenId) {
		AccessToken token = accessTokenId == null ? null : accessTokens.get(accessTokenId);
		if (token != null && isExpired(token, System.currentTimeMillis())) {
			removeAccessToken(accessTokenId);
			return null;
		}
		return token;
	}

	public void storeAccessToken(String accessTokenId, AccessToken accessTokenInfo) {
		accessTokens.put(accessTokenId, accessTokenInfo);
	}

	public void removeAccessToken(String accessTokenId) {
		accessTokens.remove(accessTokenId);
	}

	/**
	 * @return the writer that removes records from the store
	 */
	public Persistor getPersistor() {
		return persistor;
	}

	private static boolean isExpired(AccessToken token, long now) {
		return token.getExpireTime() != -1 && token.getExpireTime() < now;
	}

	/**
	 * Removes records from the store.
	 */
	public class Persistor {

		public void deleteClientRegistration(String clientId) {
			clientRegistrations.remove(clientId);
		}

		/**
		 * @return a function that removes at most the given number of expired access tokens and
		 *         answers how many it removed
		 */
		public Function<Integer, Long> expiredAccessTokensRemover() {
			return new Function<Integer, Long>() {
				public Long apply(Integer maxRows) {
					long removed = 0;
					long now = System.currentTimeMillis();
					for (Iterator<AccessToken> it = accessTokens.values().iterator(); it.hasNext()
							&& (maxRows == null || removed < maxRows);) {
						if (isExpired(it.next(), now)) {
							it.remove();
							removed++;
						}
					}
					return removed;
				}
			};
		}
	}
}
