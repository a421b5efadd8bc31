// Stands in for the host server's com.wm.app.b2b.server.cache.config.CacheManagerConfig: starts and stops the server's Ehcache managers.
package com.wm.app.b2b.server.cache.config;

import java.io.File;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.config.ConfigurationFactory;

/**
 * Starts an Ehcache manager from a configuration file and shuts managers down by name.
 */
public class CacheManagerConfig {

	/**
	 * Starts the cache manager the file describes.
	 */
	public static CacheManager readConfiguration(File file) {
		return CacheManager.newInstance(ConfigurationFactory.parseConfiguration(file));
	}

	/**
	 * Shuts the named cache manager down, if it runs.
	 */
	public static void removeCacheManager(String name) {
		CacheManager manager = CacheManager.getCacheManager(name);
		if (manager != null) {
			manager.shutdown();
		}
	}
}
