package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.pgmen.cache.DenyByIPForFailedAuthCache;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

/**
 * Ehcache based cache of failed authentication counts per IP address.
 * 
 *
 */
public class EhDenyByIPForFailedAuthCache extends EhcacheCacheImplementationBase implements
		DenyByIPForFailedAuthCache {
	
	private static final ILoggingResources loggingResources = 
			ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(EhDenyByIPForFailedAuthCache.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
	private static final ILogger logger = loggingResources.logger();

	/**
	 * Constructor for Ehcache based deny-by-IP cache.
	 * 
	 * @param cacheManager
	 *            Ehcache cache manager
	 */
	public EhDenyByIPForFailedAuthCache(CacheManager cacheManager) {
		super("DenyByIPForFailedAuthCache", cacheManager);
	}

    @Override
	public int getCountForIPAddress(String ipAddress) {
    	// An address with no entry counts as zero failures.
    	int failedAuthenticationCount = 0;
		// Cache calls run with the server class loader as the thread's context loader, and the
		// previous loader is restored on exit.
		try (ContextClassLoaderSetter classLoaderSetter = 
				new ContextClassLoaderSetter();) {
			Element element;
	    	Ehcache denyByIpForFailedAuthCache = getCache();
	    	if (denyByIpForFailedAuthCache == null) {
	    		logger.debugString(() -> "denyByIpForFailedAuthCache is null or empty.");
	    		failedAuthenticationCount = 0;
	    	} else {
	    		element = denyByIpForFailedAuthCache.get(ipAddress);
	    		if (element == null) {
	    			logger.debugString(() -> "Cache element for ip address : " + ipAddress + " is null or empty");
	    			failedAuthenticationCount = 0;
	    		} else {
	    			// Entries hold Integer values, as written by updateCountForIPAddress.
	    			failedAuthenticationCount = (Integer) element.getObjectValue();
	     		}
	    	}
    	
		}
    	return failedAuthenticationCount;
	}

	@Override
	public void updateCountForIPAddress(int count, String ipAddress, int timeToLive) {
		try(ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
			Ehcache denyByIpForFailedAuthCache =  getCache();
			// A count of 1 or -1 starts a fresh entry with the given time to live. Any other count
			// rewrites the existing entry and ignores timeToLive, or starts a fresh entry with the
			// given time to live if no entry for the address is present.
			Element oldElement = null;
			if (count == 1 || count == -1 || (oldElement = denyByIpForFailedAuthCache.get(ipAddress)) == null) {
				Element newElement = new Element(ipAddress, count);
				newElement.setTimeToLive(timeToLive);
				denyByIpForFailedAuthCache.put(newElement);
			} else {
				// Carries over the stored entry's version, creation time, access statistics, time
				// to live and time to idle, so only the count changes instead of everything
				// restarting as it would with a new Element.
				Element updatedElement = new Element(ipAddress, count, oldElement.getVersion(), oldElement.getCreationTime(), oldElement.getLastAccessTime(), 
														oldElement.getHitCount(), false, oldElement.getTimeToLive(), oldElement.getTimeToIdle(), 
														oldElement.getLastUpdateTime());
				denyByIpForFailedAuthCache.put(updatedElement);
			}
		}
	}
	
	@Override
	public void remove(String ipAddress) {
		try(ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
			getCache().remove(ipAddress);
		}
	}
	
	public void removeAll() {
		try(ContextClassLoaderSetter classLoaderSetter = new ContextClassLoaderSetter();) {
			getCache().removeAll();
		}
	}

}
