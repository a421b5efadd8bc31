package com.zallador.pg.pgmen.policy;

import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.MetricAccumulatorCache;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;
import com.zallador.pg.pgmen.collectors.Accumulator;

/**
 * CacheManagerMock
 * Local version of CacheManager; supports local storage of data for unit testing purposes.
 */

public class CacheManagerMock extends CacheManager
	{
	/**
	 * Defaults to false, so this node reports as non-controlling until
	 * setControllingNodeInCluster(true) is called.
	 */
	private boolean isSenior = false;

	private SettableAccumulatorCache fakeMac = null;
	private SettablePolicyCache fakeCcc = null;

	/**
	 * @see com.zallador.pg.pgmen.cache.CacheManager#inst()
	 */
	public static CacheManager inst()
		{
		// Also replaces an existing instance of any other class, so every later inst() call
		// returns this mock.
		if(_me == null || !(_me instanceof CacheManagerMock)) {
			_me = new CacheManagerMock();
			}
		return _me;
		}

	/**
	 * @see com.zallador.pg.pgmen.cache.CacheManager#isControllingNodeInCluster()
	 */
	@Override
	public boolean isControllingNodeInCluster()
		{
		return isSenior;
		}

	/**
	 * @param inFlag
	 */
	public void setControllingNodeInCluster(boolean inFlag)
		{
		isSenior = inFlag;
		}

	/**
	 * @param inInterval
	 */
	public void setCurrentInterval(int inInterval)
		{
		((SettablePolicyCache) getControlCache()).setCurrentInterval(inInterval);
		}

	/**
	 * @param inAccum
	 */
	public void setAccumulator(Accumulator inAccum)
		{
		((SettableAccumulatorCache) getMetricAccumulatorCache()).setAccumulator(inAccum);
		}

	/**
	 * @see com.zallador.pg.pgmen.cache.CacheManager#getControlCache()
	 */
	@Override
	public RuntimePolicyCache getControlCache()
		{
		// Created once and then reused, so a value passed to setCurrentInterval persists across
		// later getControlCache calls.
		if(fakeCcc == null) {
			fakeCcc = new SettablePolicyCache(this);
			}

		return fakeCcc;
		}

	/**
	 * @see com.zallador.pg.pgmen.cache.CacheManager#getMetricAccumulatorCache()
	 */
	@Override
	public MetricAccumulatorCache getMetricAccumulatorCache()
		{
		if(fakeMac == null) {
			fakeMac = new SettableAccumulatorCache(this);
			}

		return fakeMac;
		}
	}
