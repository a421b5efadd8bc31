/*
 * Stand-in for the registry itself, as the UDDI v3 client sees it: the services and tModels
 * published to one registry address, and the sign-in tokens it has handed out, kept in memory.
 */
package com.centrasite.uddiv3.client;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class UDDIRegistry {

	private static final Map<String, UDDIRegistry> REGISTRIES = new ConcurrentHashMap<String, UDDIRegistry>();

	final Map<String, BusinessService> services = new ConcurrentHashMap<String, BusinessService>();
	final Map<String, TModel> tModels = new ConcurrentHashMap<String, TModel>();
	private final Set<String> authTokens = ConcurrentHashMap.newKeySet();

	/**
	 * @return the registry at the address (made on first use)
	 */
	public static UDDIRegistry at(String address) {
		UDDIRegistry registry = REGISTRIES.get(address);
		if (registry == null) {
			REGISTRIES.putIfAbsent(address, new UDDIRegistry());
			registry = REGISTRIES.get(address);
		}
		return registry;
	}

	/**
	 * @return a new sign-in token
	 */
	public String signIn() {
		String token = "authToken:" + UUID.randomUUID();
		authTokens.add(token);
		return token;
	}

	public void signOut(String authToken) {
		if (authToken != null) {
			authTokens.remove(authToken);
		}
	}

	void checkAuthToken(String authToken) throws DispositionReportFaultMessage {
		if (authToken == null || !authTokens.contains(authToken)) {
			throw new DispositionReportFaultMessage(10110, "E_authTokenRequired", "A valid authentication token is required.");
		}
	}

	static String newKey() {
		return "uddi:" + UUID.randomUUID();
	}
}
