// Stands in for the host server's com.wm.app.b2b.server.Server: the running server's Axis2 context, directories and state.
package com.wm.app.b2b.server;

import org.apache.axis2.context.ConfigurationContext;

import java.io.File;

/**
 * What the server holds for the packages it runs: the Axis2 context and repository path, its directories and
 * whether it is up. The program that runs the server sets them.
 */
public class Server {

	private static volatile ConfigurationContext axisConfigContext;

	private static volatile String axisRepoPath;

	private static volatile Resources resources = new Resources(new File(System.getProperty("user.dir")));

	private static volatile boolean safeBoot;

	private static volatile boolean shuttingDown;

	private static boolean running;

	private static final Object LOCK = new Object();

	public static ConfigurationContext getAxisConfigContext() {
		return axisConfigContext;
	}

	public static void setAxisConfigContext(ConfigurationContext context) {
		axisConfigContext = context;
	}

	public static String getAxisRepoPath() {
		return axisRepoPath;
	}

	public static void setAxisRepoPath(String path) {
		axisRepoPath = path;
	}

	public static Resources getResources() {
		return resources;
	}

	public static void setResources(Resources serverResources) {
		resources = serverResources;
	}

	public static boolean isSafeBoot() {
		return safeBoot;
	}

	public static void setSafeBoot(boolean safe) {
		safeBoot = safe;
	}

	public static boolean isShuttingDown() {
		return shuttingDown;
	}

	public static void setShuttingDown(boolean down) {
		shuttingDown = down;
	}

	public static boolean isRunning() {
		synchronized (LOCK) {
			return running;
		}
	}

	/**
	 * Marks the server started (or stopped); threads in {@link #waitForStartup()} go on.
	 */
	public static void setRunning(boolean up) {
		synchronized (LOCK) {
			running = up;
			LOCK.notifyAll();
		}
	}

	/**
	 * Blocks until the server has started.
	 */
	public static void waitForStartup() {
		synchronized (LOCK) {
			while (!running) {
				try {
					LOCK.wait();
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
					return;
				}
			}
		}
	}

	/**
	 * Writes the error to the server's error output.
	 */
	public static void logError(Throwable error) {
		System.err.println("[server] " + error);
		error.printStackTrace();
	}
}
