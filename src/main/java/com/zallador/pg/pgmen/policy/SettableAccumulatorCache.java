package com.zallador.pg.pgmen.policy;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ehcache.EhcacheMetricAccumulatorCache;
import com.zallador.pg.pgmen.collectors.Accumulator;

/**
 * Concrete extension of Ehcache-based AccumulatorCache class which will
 * bypass the lookup operation and instead return what's internally set by the
 * caller.
 * <p>
 * In this way, its purpose is to permit use of functions available only in the
 * Ehcache-specific implementation, but without all the accoutrements of
 * real-time lookup, and caching, and etc.
 *
 */
class SettableAccumulatorCache extends EhcacheMetricAccumulatorCache {

	private Accumulator myAccum;

	SettableAccumulatorCache(CacheManager inFacade) {
		super(inFacade);
	}
	
	void setAccumulator(Accumulator inAccum) {
		myAccum = inAccum;
	}
	
	/**
	 * All arguments are ignored. Returns whatever was last set, or null before any set, which
	 * PolicyEnforcer treats as a refusal.
	 */
	@Override
	public Accumulator getActiveAccumulator(String inServiceName,
			PolicyAction inAction, int inTargetInterval) throws PgMenException {
		return myAccum;
	}
}

/* end of file */
