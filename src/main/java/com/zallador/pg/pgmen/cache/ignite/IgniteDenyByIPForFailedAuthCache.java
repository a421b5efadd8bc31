/*
 * Counts failed authentications per IP address in a replicated, atomic cache of up to 100000
 * entries with events disabled. Each count lives only for the time to live given when it was first
 * stored.
 */
package com.zallador.pg.pgmen.cache.ignite;

import com.zallador.pg.pgmen.cache.DenyByIPForFailedAuthCache;

import java.util.concurrent.TimeUnit;

import javax.cache.expiry.CreatedExpiryPolicy;
import javax.cache.expiry.Duration;
import javax.cache.expiry.ExpiryPolicy;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteCache;
import org.apache.ignite.cache.CacheAtomicityMode;

public class IgniteDenyByIPForFailedAuthCache extends IgniteCacheImplementationBase<String, Integer> implements DenyByIPForFailedAuthCache {

	public IgniteDenyByIPForFailedAuthCache(Ignite igniteRuntime) {
		super("DenyByIPForFailedAuthCache", igniteRuntime);

		createCache(true, CacheAtomicityMode.ATOMIC, 100000);
	}

	@Override
	public int getCountForIPAddress(String ipAddress) {
		// A missing or expired entry reads as 0.
		Integer value = this.cache.get(ipAddress);
		if (value == null) {
			logger.debugString(() -> "Cache element for ip address : " + ipAddress + " is null or empty");
			return 0;
		} else {
			return value.intValue();
		}
	}

	@Override
	public void updateCountForIPAddress(int count, String ipAddress, int timeToLive) {
		// CreatedExpiryPolicy sets the expiry when the entry is created and leaves it unchanged on
		// update. Example: count 1 stored at second 0 with a 60-second TTL, then count 2 stored at
		// second 40, still expires at second 60.
		ExpiryPolicy expiryPolicy = new CreatedExpiryPolicy(new Duration(TimeUnit.SECONDS, timeToLive));
		IgniteCache<String, Integer> cacheWrapper = this.cache.withExpiryPolicy(expiryPolicy);
		cacheWrapper.put(ipAddress, count);

	}

	@Override
	public void remove(String ipAddress) {
		this.cache.remove(ipAddress);
	}

	public void removeAll() {
		this.cache.removeAll();
	}

}
