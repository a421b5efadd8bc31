// Stands in for the host server's com.wm.net.HttpAuthManager: the registered authentication handler factories.
package com.wm.net;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The authentication handler factories by name.
 */
public class HttpAuthManager {

	private static final Map<String, AuthenticationHandlerFactory> FACTORIES =
			new ConcurrentHashMap<String, AuthenticationHandlerFactory>();

	/**
	 * @return false when a factory of that name is registered already
	 */
	public static boolean registerHandlerFactory(AuthenticationHandlerFactory factory) {
		return FACTORIES.putIfAbsent(factory.getName(), factory) == null;
	}

	public static void unregisterHandlerFactory(String name) {
		FACTORIES.remove(name);
	}

	/**
	 * Returns a handler from the heaviest factory that answers the challenge, or null.
	 */
	public static AuthenticationHandler getHandler(String authHeader) {
		AuthenticationHandlerFactory best = null;
		for (AuthenticationHandlerFactory factory : FACTORIES.values()) {
			if (factory.canProcess(authHeader) && (best == null || factory.getWeight() > best.getWeight())) {
				best = factory;
			}
		}
		return best == null ? null : best.create();
	}
}
