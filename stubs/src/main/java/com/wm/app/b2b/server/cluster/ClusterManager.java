// Stands in for the host server's com.wm.app.b2b.server.cluster.ClusterManager: whether the server runs in a cluster.
package com.wm.app.b2b.server.cluster;

/**
 * Whether the server runs in a cluster: the setting {@code host.cluster} ({@code true}); the stand-in server runs
 * alone without it.
 */
public class ClusterManager {

	public static boolean isClusterAware() {
		return Boolean.getBoolean("host.cluster");
	}
}
