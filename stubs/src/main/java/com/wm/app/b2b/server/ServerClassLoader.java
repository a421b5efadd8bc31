// Stands in for the host server's com.wm.app.b2b.server.ServerClassLoader: the class loader of the current package.
package com.wm.app.b2b.server;

/**
 * Gives the class loader code of the current call runs with.
 */
public class ServerClassLoader {

	/**
	 * Returns the thread's context class loader, else the server's own.
	 */
	public static ClassLoader getCurrent() {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		return loader != null ? loader : ServerClassLoader.class.getClassLoader();
	}
}
