package com.zallador.pg.pgmen.cache;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

/**
 * <p>
 * Lazily initialized manager that hands out the caches of the configured cache factory.
 * </p>
 *
 */
public class BaseCacheManager {

	public static final String CACHE_BEAN_NAME = "PgMenSharedCacheManager";

	/** Shared resources. */
	protected static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(BaseCacheManager.class, ILoggerProvider.LoggingFacility.MEN_CACHE);
    /**
     * Exceptions built in lazyInit are given this loader with the bundle name, so their messages
     * resolve from the logging resources of this facility.
     */
    protected final ClassLoader CLASS_LOADER = LOG_RES.loader();

	/** Get the shared instance from the bean provider. */
	public static BaseCacheManager inst() {
		// Throws ClassCastException if the bean registered under CACHE_BEAN_NAME is not a
		// BaseCacheManager.
		return (BaseCacheManager) ConfigProvider.getInstance().getBeanProvider().getBean(CACHE_BEAN_NAME);
	}

	/** Created on first use by lazyInit(). */
	protected PgMenCacheFactory _cacheFactory = null;

	/**
	 * Init.
	 * The cache factory itself is created lazily.
	 */
	public void init() {
		LOG_RES.logger().trace("0203.0004", new Object[]{CACHE_BEAN_NAME});
	}

	/**
	 * Get the bundle name for this facility for use in exceptions.
	 *
	 * @return String
	 */
	protected String getBundleName() {
		return LOG_RES.bundleName();
	}

	/**
	 * Lazy init.
	 */
	protected void lazyInit() throws RuntimeException {
		LOG_RES.logger().trace("0203.0004", new Object[]{CACHE_BEAN_NAME});

		try {
			PgMenCacheFactory factory = initCacheFactory();
			factory.init();
			_cacheFactory = factory;
		} catch (Throwable t) {
			// Any Throwable, including Errors, from creating or initializing the factory is logged
			// and rethrown as the provider's exception 0203.0001, carrying this class name and the
			// cause's message.
			String name = getClass().getName();

			String message = t.getMessage();

			LOG_RES.logger().error("0203.0001", new Object[]{name, message}, t);
			throw IExceptionProvider.inst().getException(null, getBundleName(), "0203.0001", new Object[]{name, message}, t, CLASS_LOADER);
		}
	}

	/** Get the cache factory bean from the bean provider. */
	protected PgMenCacheFactory initCacheFactory() {
		return (PgMenCacheFactory) ConfigProvider.getInstance().getBeanProvider().getBean(PgMenCacheFactory.BEAN_NAME);
	}

	/**
	 * Method getLocalMemberName.
	 * @return String
	 */
	public String getLocalMemberName() {
		return getCacheFactory().getLocalMemberName();
	}

	/**
	 * Method isControllingNodeInCluster.
	 * @return boolean
	 */
	public boolean isControllingNodeInCluster() {
		return getCacheFactory().isControllingNodeInCluster();
	}

	/** Acquire a connection to the cache.  Connections can be closed. */
	public synchronized RuntimePolicyCache getControlCache() {
		return getCacheFactory().getControlCache();
	}

	/** Acquire a connection to the cache.  Connections can be closed. */
	public synchronized MetricAccumulatorCache getMetricAccumulatorCache() {
		return getCacheFactory().getMetricAccumulatorCache();
	}

	/** For persisting interval notification PolicyActions. */
	public synchronized IntervalNotificationCache getIntervalNotificationCache() {
		return getCacheFactory().getIntervalNotificationCache();
	}

	/**
	 * Method traceDump.
	 */
	public void traceDump() {
		getCacheFactory().traceDump();
	}

	/** Force lazy init. */
	protected synchronized PgMenCacheFactory getCacheFactory() {
		// Every caller holds the instance lock around this check.
		if (_cacheFactory == null) {
			lazyInit();
		}
		return _cacheFactory;
	}
	
	/** Acquire a connection to the cache. */
	public DenyByIPForFailedAuthCache getDenyByIPForFailedAuthCache() {
		// May return null, because the factory's default for this cache returns null.
		return getCacheFactory().getDenyByIpForFailedAuthCache();
	}
}
