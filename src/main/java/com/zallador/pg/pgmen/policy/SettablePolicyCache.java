package com.zallador.pg.pgmen.policy;

import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ehcache.EhRuntimePolicyCacheImpl;

/**
 * Concrete extension of Ehcache-based RuntimePolicyCache class which will
 * bypass the load operation and instead return what's internally set by the
 * caller.
 * <p>
 * In this way, its purpose is to permit use of functions available only in the
 * Ehcache-specific implementation, but without all the accoutrements of
 * loading, and caching, and etc.
 *
 */
class SettablePolicyCache extends EhRuntimePolicyCacheImpl {

	private int myInterval;

	SettablePolicyCache(CacheManager inFacade) {
		super(inFacade);
	}
	
	void setCurrentInterval(int inInterval) {
		myInterval = inInterval;
	}
	
	/**
	 * Returns the last value set, or 0 if setCurrentInterval was never called.
	 */
	@Override
	public int getCurrentInterval() {
		return myInterval;
	}
}

/* end of file */
