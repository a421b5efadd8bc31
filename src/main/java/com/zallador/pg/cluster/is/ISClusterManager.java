package com.zallador.pg.cluster.is;

import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerClassLoader;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.util.io.Files;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;

/**
 * This class assumes that the Software AG Mediator cache name has been added to the ehcache.xml
 * Example:
 * 	<cluster-cache>
 * 		<cache-name>ZallaDor.IS.Mediator:transformationCache</cache-name>
 *	</cluster-cache>
 */
public class ISClusterManager implements Clusterable {
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(ISClusterManager.class,
			PGLoggingResources.LoggingFacility.MEN_CACHE);
	protected static final WmJournalLogger logger = LOG_RES.logger();

	/**
	 * Stays false until setActive(true), and isClustered() answers false until then.
	 */
	protected boolean _active = false;

	private String ehCacheConfigFilePath;
	/**
	 * Default name, matching the prefix of the cache name in the class example;
	 * setCacheManagerName can replace it before init().
	 */
	private String cacheManagerName = "ZallaDor.IS.Mediator";


	/**
	 * Initialise the cache: removes an existing mediator cache manager and loads
	 * the configured ehcache file into IS.
	 */
	public void init() throws Exception {
		// Calling this again replaces the registered cache manager rather than adding a second
		// one.
		checkAndInitEhcacheConfig();
	}

	/**
	 * Remove the mediator cache config file from the caching directory. 
	 */
	private void shutdown() {
		// Search within IS cache directoy (Server.getResources().getCachingDir()).
		// Look for a file called ZallaDor-IS-Mediator.xml. If this exists then delete it.
		File IsCacheDir=com.wm.app.b2b.server.Server.getResources().getCachingDir();
		File mediatorCacheonfigFileInIS=new File(IsCacheDir,"ZallaDor-IS-Mediator.xml");
		if(mediatorCacheonfigFileInIS.exists()) {
			mediatorCacheonfigFileInIS.delete();
		}
	}

	protected void checkAndInitEhcacheConfig() throws Exception{
		// A null or empty manager name yields null here, so nothing is removed.
		CacheManager cacheMgr = getDefaultCacheManager();

		if (cacheMgr != null) {
			// The existing manager is removed first, so the configuration read below does not
			// clash with one already registered under this name.
			CacheManagerConfig.removeCacheManager(cacheManagerName);
		}

		// With no path configured this is null: the manager above is still removed but nothing is
		// loaded in its place.
		File cacheCfgFile = getEhCacheConfigFilePath();
		if (cacheCfgFile != null && cacheCfgFile.exists()) {
			try {
				saveConfiguration(cacheCfgFile);
			} catch (IOException e) {
				// A failed copy is only logged and init() returns normally; other exceptions from
				// loading reach the caller.
				logger.error("0200.0045", e);
			}
		}
	}

	/**
	 * @return the configuration file for ehcache 
	 */
	 protected File getEhCacheConfigFilePath() throws Exception {
		 File cfgFile = null;

		 // Null or empty path returns null rather than throwing.
		 if (CollectionUtils.neitherNullNorEmpty(ehCacheConfigFilePath)) {
			 cfgFile = new File(ehCacheConfigFilePath);
			 if (!cfgFile.exists()) {
				 // The path is tried as given first, then as a resource resolved by ConfigUtil;
				 // only when both are missing does lookup fail with 0200.0046.
				 String cfgFilePath = ConfigUtil.getInstance().getResourceByPath(ehCacheConfigFilePath);
				 cfgFile = new File(cfgFilePath);
				 if (!cfgFile.exists()) {
					 throw new FileNotFoundException(LOG_RES.newMessage("0200.0046", new Object[] {ehCacheConfigFilePath}).getMessage());
				 }
			 }
		 }

		 return cfgFile;
	 }


	 /**
	  * Returns true if this cluster manager is active and the IS instance is cluster aware, false otherwise.
	  * 
	  * @see com.zallador.pg.cluster.Clusterable#isClustered()
	  */
	 @Override
	 public boolean isClustered() {
		 boolean flag = false;
		 try {
			 // An inactive manager never asks IS, so the result is false regardless of the
			 // server's cluster state.
			 if(isActive()) {
				 flag = ClusterManager.isClusterAware();
			 }
		 } catch (Throwable t) {
			 // Any Throwable from the cluster check is logged and reported as not clustered.
			 LOG_RES.logger().error("0203.0017", new Object[] {t.getMessage()}, t);
		 }

		 LOG_RES.logger().trace("0203.0016", new Object[] {Boolean.valueOf(flag)});

		 return flag;
	 }

	 public boolean isActive(){
		 return _active;
	 }

	 public void setActive(boolean flag) {
		 _active = flag;
	 }

	 /**
	  * Returns the cache manager specified by the given name.
	  * 
	  * @param inManagerName the name of the cache manager to return
	  * @return the cache manager for the given name or null if no name is specified
	  */
	 public CacheManager getCacheManager(String inManagerName) {
		 CacheManager cacheMgr = null;

		 // Null or empty names return null without consulting IS.
		 if (CollectionUtils.neitherNullNorEmpty(inManagerName)) {
			 cacheMgr = CacheManagerUtil.getCacheManager(inManagerName);
		 }

		 return cacheMgr;
	 }


	 public CacheManager getDefaultCacheManager() {
		 return getCacheManager(cacheManagerName);
	 }

	 public void shutdownCacheManager(String inManagerName) {
		 throw new UnsupportedOperationException("Shutdown via IS not yet supported");
	 }

	 public ClassLoader getServerClassLoader() {
		 return ServerClassLoader.getCurrent();
	 }

	 public void setEhCacheConfigFilePath(String ehCacheConfigFilePath) {
		 this.ehCacheConfigFilePath = ehCacheConfigFilePath;
	 }
	 
	 public void setCacheManagerName(String cacheManagerName) {
		 this.cacheManagerName = cacheManagerName;
	 }

	 /**
	  * Read and load the cache configuration.
	  * Note that this method copies the ehcache configuration file into the Integration Server caching
	  * directory before reading it from there.
	  * 
	  * @param file the cache configuration to read
	  * @throws CacheException if the configuration can't be read
	  * @throws IOException if the file can't be copied to the cache directory
	  */
	 public static void saveConfiguration(File file) throws CacheException, IOException {
		 if (file == null) {
			 throw new IllegalArgumentException("file is required");
		 }

		 // Null, a directory or a missing path are rejected with IllegalArgumentException before
		 // anything is copied.
		 if (file.isFile() && file.exists()) {
			 File destDir = com.wm.app.b2b.server.Server.getResources().getCachingDir();
			 // The copy keeps the source file name, so an earlier copy with that name in the
			 // caching directory is overwritten.
			 File destFile = new File(destDir, file.getName());

			 Files.copy(file, destFile);
			 // IS reads the copy in its caching directory, not the source file.
			 CacheManagerConfig.readConfiguration(destFile);
		 }
		 else {
			 throw new IllegalArgumentException(file.getAbsolutePath() + " is not a valid file");
		 }
	 }
}
