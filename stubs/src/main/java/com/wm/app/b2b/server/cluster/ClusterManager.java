// Stands in for the host server's com.wm.app.b2b.server.cluster.ClusterManager: whether the server runs in a cluster.
package com.wm.app.b2b.server.cluster;

/**
 * Whether the server runs in a cluster; the stand-in server runs alone.
 */
public class ClusterManager {

	public static boolean isClusterAware() {
		return false;
	}
}
