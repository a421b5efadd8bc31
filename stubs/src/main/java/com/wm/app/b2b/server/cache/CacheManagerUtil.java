// Stands in for the host server's com.wm.app.b2b.server.cache.CacheManagerUtil: the server's Ehcache managers by name.
package com.wm.app.b2b.server.cache;

import net.sf.ehcache.CacheManager;

/**
 * Finds the Ehcache managers running in the server by name.
 */
public class CacheManagerUtil {

	public static CacheManager getCacheManager(String name) {
		return CacheManager.getCacheManager(name);
	}
}
