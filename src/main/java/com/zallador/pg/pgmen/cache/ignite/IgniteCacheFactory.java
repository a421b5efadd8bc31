/*
 * Builds the gateway's cache objects on top of one Ignite node and hands them out, and answers
 * cluster questions from that node's view. A caller sets the Ignite runtime first, then calls
 * init. init constructs every cache against that runtime and opens all of them except the metric
 * accumulator cache, which its getter opens lazily. The local node id is kept after its first
 * read, while membership, health and host data are read live from the Ignite cluster API. destroy
 * closes the notifier cache, then the Ignite runtime, then the CacheManager singleton.
 */
package com.zallador.pg.pgmen.cache.ignite;

import com.zallador.apigateway.tasks.ArchiveAndPurgeStatus;
import com.zallador.pg.cache.ServiceResultPayloadUnit;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.cache.CacheFactory;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.ClusterStatusCache;
import com.zallador.pg.pgmen.cache.DenyByIPForFailedAuthCache;
import com.zallador.pg.pgmen.cache.IClusterNotifierCache;
import com.zallador.pg.pgmen.cache.IGenericCache;
import com.zallador.pg.pgmen.cache.IntervalNotificationCache;
import com.zallador.pg.pgmen.cache.MetricAccumulatorCache;
import com.zallador.pg.pgmen.cache.RuntimePolicyCache;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.ignite.Ignite;
import org.apache.ignite.IgniteState;
import org.apache.ignite.Ignition;
import org.apache.ignite.cluster.ClusterGroup;
import org.apache.ignite.cluster.ClusterMetrics;
import org.apache.ignite.cluster.ClusterNode;

/**
 * Cache factory for constructing all the cache implementations based on the underlying implementation
 * based on Apache Ignite.
 *
 */
public class IgniteCacheFactory implements CacheFactory {

	protected static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(IgniteCacheFactory.class, ILoggerProvider.LoggingFacility.MEN_CACHE);
	private Ignite igniteRuntime;
	/**
	 * Filled lazily by getLocalMemberUid; init resets it to null so the id is read again from
	 * whatever runtime is current.
	 */
	private String localMemberUid;
	private IClusterNotifierCache notifierCache;
	private RuntimePolicyCache policyCache;
	private IntervalNotificationCache intervalNotificationCache;
	private MetricAccumulatorCache macCache;
	private IgniteGenericCache<ServiceResultPayloadUnit> serviceResultCache;
	private IgniteGenericCache<ArchiveAndPurgeStatus> archiveAndPurgeCache;
	private DenyByIPForFailedAuthCache denyByIPForFailedAuthCache;

	/**
	 * Shared by init and getMetricAccumulatorCache so that macCache.open() runs at most once after
	 * each init.
	 */
	private boolean isMacCacheOpen = false;

	/**
	 * setIgniteRuntime must be called first, because every cache constructor receives the runtime
	 * and the notifier and deny-by-IP caches call getOrCreateCache on it while being built. Each
	 * of the two generic caches is capped at 10000 entries.
	 */
	public void init() {
		this.intervalNotificationCache = new IgniteIntervalNotificationCache(this.igniteRuntime);
		this.policyCache = new IgniteRuntimePolicyCache(this.igniteRuntime);
		this.macCache = new IgniteMetricAccumulatorCache(this.igniteRuntime);
		this.notifierCache = new IgniteClusterNotifierCache(this.igniteRuntime);
		this.serviceResultCache = new IgniteGenericCache<ServiceResultPayloadUnit>("MediatorServicesResultsCache",10000, this.igniteRuntime);
		this.archiveAndPurgeCache = new IgniteGenericCache<ArchiveAndPurgeStatus>("EventsArchiveAndPurgeStatusCache",10000, this.igniteRuntime);
		this.denyByIPForFailedAuthCache = new IgniteDenyByIPForFailedAuthCache(this.igniteRuntime);
		
		this.intervalNotificationCache.open();
		this.policyCache.open();
		// The metric accumulator cache is built but not opened here; clearing the flag makes the
		// next getMetricAccumulatorCache call open it.
		this.isMacCacheOpen = false; 
		this.notifierCache.open();
		this.serviceResultCache.open();
		this.archiveAndPurgeCache.open();
		this.denyByIPForFailedAuthCache.open();
		this.localMemberUid = null;
	}

	public Ignite getIgniteRuntime() {
		return igniteRuntime;
	}

	public void setIgniteRuntime(Ignite igniteRuntime) {
		this.igniteRuntime = igniteRuntime;
	}

	public RuntimePolicyCache getControlCache() {
		return this.policyCache;
	}

	/**
	 * Opens the metric accumulator cache on the first call after init and returns the same
	 * instance on every later call.
	 */
	public MetricAccumulatorCache getMetricAccumulatorCache() {
		if (!this.isMacCacheOpen) {
			this.macCache.open();
			this.isMacCacheOpen = true;
		}
		return this.macCache;
	}

	public IntervalNotificationCache getIntervalNotificationCache() {
		return this.intervalNotificationCache;
	}

	/**
	 * Always throws UnsupportedOperationException; init creates no status cache for this factory.
	 */
	@Override
	public ClusterStatusCache getClusterStatusCache() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IClusterNotifierCache getClusterNotifierCache() {
		return this.notifierCache;
	}

	@Override
	public IGenericCache<ServiceResultPayloadUnit> getServiceResultCache() {
		return this.serviceResultCache;
	}

	@Override
	public IGenericCache<ArchiveAndPurgeStatus> getArchiveAndPurgeStatusCache() {
		return this.archiveAndPurgeCache;
	}

	public String getLocalMemberName() {
		return getLocalMemberUid();
	}

	@Override
	public String getLocalMemberUid() {
		// Reads the local Ignite node id once and keeps its string form; the runtime must be
		// non-null on this first call.
		if (this.localMemberUid == null) {
			this.localMemberUid = this.igniteRuntime.cluster().localNode().id().toString();
		}
		return this.localMemberUid;
	}

	/**
	 * Closes the caches before the runtime they live in. If closing the notifier cache throws, the
	 * field is still cleared, but the exception leaves destroy before the runtime and CacheManager
	 * are shut down.
	 */
	@Override
	public void destroy() {
		LOG_RES.logger().debug("0203.0050", getManagerName());
		shutdownCaches();
		shutdownCacheManager();
	}

	protected void shutdownCaches() {
		LOG_RES.logger().debug("0203.0050", getManagerName());
		try {
			if (this.notifierCache != null) {
				this.notifierCache.close();
			}
		} finally {
			// Clearing the field in finally means a second destroy does not try to close the same
			// notifier cache again.
			this.notifierCache = null;
		}
	}

	private void shutdownCacheManager() {
		if (this.igniteRuntime != null) {
			this.igniteRuntime.close();
		}
		// Runs even when no runtime was set, so the CacheManager singleton is destroyed whenever
		// the runtime close returns normally.
		CacheManager.instance().destroy();
	}

	private String getManagerName() {
		// Falls back to "UNKNOWN" when no runtime is set or when the runtime has no name, as is
		// the case for the default Ignite instance.
		String name = this.igniteRuntime == null ? null : this.igniteRuntime.name();
		return name == null ? "UNKNOWN" : name;
	}

	/**
	 * Returns true only when the local node is the oldest node in the current topology, so the
	 * answer can change as nodes join or leave.
	 */
	public boolean isControllingNodeInCluster() {
		// we get the UID of the oldest node in the cluster
		String idOfOldest = igniteRuntime.cluster().forOldest().node().id().toString();
		// we get the UID of the local node (ourself)
		String me = getLocalMemberUid();
		LOG_RES.logger().traceString("IgniteCacheFactory.isControllingNodeInCluster: oldest = '" + idOfOldest + "' me = '" + me + "'");

		return idOfOldest.equals(me);
	}

	public DenyByIPForFailedAuthCache getDenyByIpForFailedAuthCache() {
		return this.denyByIPForFailedAuthCache;
	}

	@Override
	public int getClusterNodeCount() {
		// Counts server nodes only; forServers leaves client nodes out.
		return this.igniteRuntime.cluster().forServers().nodes().size();
	}

	@Override
	public CacheManager.State getClusterHealthState() {

		// Without a runtime, the state of the default unnamed Ignite instance is queried instead.
		IgniteState state = this.igniteRuntime == null ? Ignition.state() : Ignition.state(this.igniteRuntime.name());

		switch (state) {
			case STARTED:
				return CacheManager.State.STARTED;
			case STOPPED:
				return CacheManager.State.STOPPED;
			case STOPPED_ON_FAILURE:
				return CacheManager.State.STOPPED_ON_FAILURE;
			case STOPPED_ON_SEGMENTATION:
				return CacheManager.State.SEGMENTED;
			// Any other IgniteState value maps to UNKNOWN.
			default:
				return CacheManager.State.UNKNOWN;
		}
	}
	
		/**
		 * Builds one map of string properties for each server node, in the order the cluster group
		 * returns them.
		 */
		@Override
		public List<Map<String, String>> getClusterHosts() {
			List<Map<String, String>> hosts = new ArrayList<>();

			ClusterGroup servers = this.igniteRuntime.cluster().forServers();
			Collection<ClusterNode> nodes = servers.nodes();
			for (ClusterNode node : nodes) {
				Map<String, String> nodeProperties = new HashMap<>();

				String hostname = "unknown";
				Collection<String> hostNames = node.hostNames();
				if (LOG_RES.logger().isDebugEnabled()) {
					LOG_RES.logger().debugString("Ignite localhost hostnames: " + hostNames);
				}

				// Keeps the first reported host name, or "unknown" when the node reports none.
				if (hostNames != null && hostNames.iterator().hasNext()) {
					hostname = hostNames.iterator().next();
				}
				nodeProperties.put("host", hostname);

				// A single space is reported when the node has no address other than loopback.
				String address = " ";
				Collection<String> addresses = node.addresses();
				if (LOG_RES.logger().isDebugEnabled()) {
					LOG_RES.logger().debugString("Ignite localhost addresses: " + addresses);
				}
				if (addresses != null) {
					for (String ipAddress : addresses) {
						// Skips the IPv6 loopback and 127.0.0.1. The IPv6 check matches by prefix,
						// so forms with a zone suffix are skipped too. The first remaining address
						// in the node's own order wins.
						if (!ipAddress.startsWith("0:0:0:0:0:0:0:1") && !"127.0.0.1".equals(ipAddress)) {
							address = ipAddress;
							break;
						}
					}
				}
				nodeProperties.put("hostAddress", address);

				ClusterMetrics metrics = node.metrics();

				Date startTime = new Date(metrics.getNodeStartTime());

				// Formats the node start time in the local time zone with an ISO offset such as
				// +02:00, or Z at UTC. A new formatter per node avoids sharing the non-thread-safe
				// SimpleDateFormat.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd' 'HH:mm:ss' 'XXX");
				nodeProperties.put("startTime", sdf.format(startTime));

				// Heap sizes are divided by 1000, not 1024. Example: total 512,000,000 and used
				// 128,000,000 bytes give totalMem 512000, usedMem 128000 and freeMem 384000.
				long heapMemoryTotal = metrics.getHeapMemoryTotal() / 1000;
				long heapMemoryUsed = metrics.getHeapMemoryUsed() / 1000;

				nodeProperties.put("totalMem", String.valueOf(heapMemoryTotal));
				nodeProperties.put("freeMem", String.valueOf(heapMemoryTotal - heapMemoryUsed));
				nodeProperties.put("usedMem", String.valueOf(heapMemoryUsed));
				// These request and server-thread counters are reported as the constant "0" for
				// Ignite nodes.
				nodeProperties.put("svrT", "0");
				nodeProperties.put("svrTMax", "0");
				nodeProperties.put("sysT", String.valueOf(metrics.getCurrentThreadCount()));
				nodeProperties.put("sysTMax", String.valueOf(metrics.getMaximumThreadCount()));
				nodeProperties.put("reqTotal", "0");
				nodeProperties.put("reqAvg", "0");

				hosts.add(nodeProperties);
			}

			return hosts;
		}

}
