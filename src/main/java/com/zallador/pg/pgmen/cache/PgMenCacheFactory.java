package com.zallador.pg.pgmen.cache;

/**
 * <p>
 * Factory for the caches used by the policy engine.
 * </p>
 */
public interface PgMenCacheFactory
{
	/**
	 * Bean name looked up by BaseCacheManager.initCacheFactory.
	 */
	public static final String BEAN_NAME = "ehCacheFactory";

	/**
	 * Default: No-op.
	 */
	default void init()
	{
	}

	/**
	 * If we are running in a cluster, return a unique name for this controller.
	 *
	 * @return	member name, or null if not running in a cluster.
	 */
	default String getLocalMemberName()
	{
		return null;
	}

	/**
	 * When running in a controller environment, should policy enforcement be
	 * done on this cluster member?
	 *
	 * @return	true if yes, false if no
	 */
	default boolean isControllingNodeInCluster()
	{
		// Defaults to true, so without cluster support every node enforces policies.
		return true;
	}

	/** For persisting configuration changes. */
	public RuntimePolicyCache getControlCache();

	/** For persisting metric accumulations like counters. */
	public MetricAccumulatorCache getMetricAccumulatorCache();

	/** For persisting interval notification PolicyActions. */
	public IntervalNotificationCache getIntervalNotificationCache();

	/**
	 * Method traceDump.
	 */
	default void traceDump()
	{
	}

	/**
	 * Get the operations interface to support DenyByIPForFailedAuthCache.
	 * @return	DenyByIPForFailedAuthCache
	 */
	default DenyByIPForFailedAuthCache getDenyByIpForFailedAuthCache()
	{
		// Defaults to null, and BaseCacheManager passes that null on to its callers.
		return null;
	}
}
