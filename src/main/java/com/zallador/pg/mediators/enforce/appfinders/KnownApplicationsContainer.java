package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.SupplierContext;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * This class represents containers of data that identify configured client applications.
 * The container data is backed by the cache configured for the provided {@link ReverseIndexType}.
 * @param <T> Type of identifier to be used for cache access
 */
public class KnownApplicationsContainer<T> {
	
	private static final ILoggingResources LOG_RES = ConfigProvider
			.getInstance().getLoggingProvider()
			.getLoggingResources(KnownApplicationsContainer.class,
					ILoggerProvider.LoggingFacility.APPLICATION_MANAGEMENT);
	private static final ILogger logger = LOG_RES.logger();
	private final ReverseIndexType reverseIndexType;
	private final SupplierContext supplierContext;
	
	/**
	 * Constructs a {@link KnownApplicationsContainer} container backed by the cache
	 * configured for the provided {@link ReverseIndexType}.
	 * @param reverseIndexType Type of {@link Application} cache to access to retrieve
	 *                         application data using {@link #get(Object)} method.
	 */
	public KnownApplicationsContainer(ReverseIndexType reverseIndexType) {
		// The supplier context is taken from the global ConfigProvider once, at construction.
		this(reverseIndexType, ConfigProvider.getInstance().getSupplierContext());
	}
	
	/**
	 * Constructs a {@link KnownApplicationsContainer} container backed by the cache
	 * configured for the provided {@link ReverseIndexType}.
	 * @param reverseIndexType Type of {@link Application} cache to access to retrieve
	 *                         application data using {@link #get(Object)} method.
	 * @param supplierContext The {@link SupplierContext} to be used to retrieve cached
	 *                        {@link Application} data
	 */
	public KnownApplicationsContainer(ReverseIndexType reverseIndexType,
	                                  SupplierContext supplierContext) {
		this.reverseIndexType = reverseIndexType;
		this.supplierContext = supplierContext;
	}
	
	/**
	 * Retrieves a {@link List} of application IDs for the applications that are registered
	 * corresponding to the provided key.
	 * The container data is backed by the cache configured for the provided
	 * {@link ReverseIndexType}.
	 * @param key The key whose associated data has to be retrieved; its string form is
	 *            used for the lookup.
	 * @return {@link List} of identifiers for applications stored in the container for the
	 * provided key. Will return an empty list if no {@link Application}s are identified
	 * and will not return <code>null</code>.
	 */
	public List<String> get(final T key) {
		Collection<String> appIds = getApplicationIds(key);
		// A found collection is copied into a new ArrayList that callers may change. A null lookup
		// becomes Collections.emptyList(), which rejects changes.
		return appIds != null ? new ArrayList<>(appIds) : Collections.emptyList();
	}
	
	/**
	 * Retrieves a {@link Collection} of application IDs for the applications that are registered
	 * corresponding to the provided key.
	 * The container data is backed by the cache configured for the provided
	 * {@link ReverseIndexType}.
	 * @param key The key whose associated data has to be retrieved; its string form is
	 *            used for the lookup.
	 * @return {@link Collection} of identifiers for applications stored in the container for the
	 * provided key. Will return <code>null</code> if the key is <code>null</code>
	 */
	public Collection<String> getApplicationIds(final T key) {
		// A null key yields null here, not an empty collection; get turns it into an empty list.
		if (key == null) {
			logger.debugString(() -> "Key is null");
			return null;
		}
		
		// The check avoids building the message string when trace logging is off.
		if (logger.isTraceEnabled()) {
			logger.traceString("Getting application with key " + key);
		}
		
		// The lookup uses key.toString(), so two keys with the same string form hit the same
		// entry. The elements are assumed to be application ID strings, and a null from the
		// supplier is passed through.
		return (Collection<String>) supplierContext
				.getSupplier(reverseIndexType, Collection.class)
				.apply(key.toString());
	}
}
