package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.cluster.Clusterable;
import com.zallador.pg.config.ConfigProvider;

/**
 * This class works in tandem with Java v7 try-with-resources. This class
 * will be used in a try-with-resources statement such that when this instance
 * is constructed upon entry of the scope of the statement, the context class
 * loader is saved off and the server classLoader is set as the context class
 * loader. When the scope is exited, the close method is invoked and the save
 * off class loader is restored.
 * 
 */
public class ContextClassLoaderSetter implements AutoCloseable {

	/**
	 * Looked up once and then shared by every instance through this static field.
	 */
	private static Clusterable clusterMgr = null;
	private ClassLoader oldLoader = null;

	public ContextClassLoaderSetter() {
		// The caller's loader is captured before switching, so close() puts back exactly what was
		// there on entry.
		this.oldLoader = Thread.currentThread().getContextClassLoader();
		Clusterable clusterMgr = getClusterManager();
		ClassLoader myLoader = clusterMgr.getServerClassLoader();
		Thread.currentThread().setContextClassLoader(myLoader);
		
	}
	
	private Clusterable getClusterManager() {
		if ( clusterMgr == null) {
			clusterMgr = (Clusterable) ConfigProvider.getInstance()
				                                     .getBeanProvider()
				                                     .getBean("clusterManager");
		}
		return clusterMgr;
	}
	
	/**
	 * Runs when the try-with-resources block exits, also when its body throws.
	 */
	public void close() {
		Thread.currentThread().setContextClassLoader(oldLoader);
	}
}
