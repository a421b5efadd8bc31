/*
 * Stand-in for the registry itself, as the UDDI v3 client sees it: the services and tModels
 * published to one registry address, and the sign-in tokens it has handed out, kept in memory.
 * The services the registry has published are given by the setting uddi.registry.services: a
 * properties file, one "service key=key of its metrics tModel" a line. Each saved tModel is logged.
 */
package com.centrasite.uddiv3.client;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Properties;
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
			REGISTRIES.putIfAbsent(address, new UDDIRegistry(System.getProperty("uddi.registry.services")));
			registry = REGISTRIES.get(address);
		}
		return registry;
	}

	/** The tModel key of the keyed reference from a service to its metrics tModel. */
	static final String METRICS_REFERENCE = "uddi:centrasite.com:management:metrics:reference";

	UDDIRegistry(String servicesFile) {
		if (servicesFile == null) {
			return;
		}
		Properties published = new Properties();
		try (InputStream in = new FileInputStream(servicesFile)) {
			published.load(in);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the registry's services " + servicesFile, e);
		}
		for (String serviceKey : published.stringPropertyNames()) {
			KeyedReference metrics = new KeyedReference();
			metrics.setTModelKey(METRICS_REFERENCE);
			metrics.setKeyName("metricsRef");
			metrics.setKeyValue(published.getProperty(serviceKey));
			CategoryBag bag = new CategoryBag();
			bag.setKeyedReference(new KeyedReference[] { metrics });
			BusinessService service = new BusinessService();
			service.setServiceKey(serviceKey);
			service.setCategoryBag(bag);
			services.put(serviceKey, service);
		}
	}

	/**
	 * @return the tModel saved under the key, or null
	 */
	public TModel getTModel(String tModelKey) {
		return tModels.get(tModelKey);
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
