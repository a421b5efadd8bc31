package com.zallador.pg.spaces;

import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.datawarp.DataWarpPort;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.LocalPortConfig;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.ports.external.ExternalDataWarpPort;
import com.zallador.pg.ports.grpc.GRPCHeader;
import com.zallador.pg.ports.grpc.GRPCPayload;
import com.zallador.pg.ports.ring.ActiveRingHeader;
import com.zallador.pg.ports.ring.ActiveRingWarpPort;
import com.zallador.pg.warps.grpc.ExternalDataWarp;
import com.zallador.pg.warps.multicast.MulticastDataWarp;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.SortedSet;

/**
 * This is the class that implements the sending side of the gossip algorithm. It is implemented as a DataWarpPort
 * for ease of use.
 */
public class DowntimeDetectorPort implements DataWarpPort<String, SortedSet<DowntimeDetector.GossipData>> {

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(DowntimeDetectorPort.class, ILoggerProvider.LoggingFacility.DATASPACE);

	private static final ILogger LOGGER = LOG_RES.logger();

	private ExternalDataWarp external;

	private MulticastDataWarp multicast;

	private Collection<RemotePortConfig> liveNodes;

	private DowntimeDetector detector;

	private SecureRandom random = new SecureRandom();

	public DowntimeDetectorPort(DowntimeDetector detector, ExternalDataWarp external, MulticastDataWarp multicast, Collection<RemotePortConfig> liveNodes) {
		this.detector = detector;
		this.external = external;
		this.multicast = multicast;
		this.liveNodes = liveNodes;
	}

	/**
	 * Not used for Gossip protocol
	 */
	@Override
	public SortedSet<DowntimeDetector.GossipData> read(String key) {
		// Only write is used by the gossip algorithm, so read and both deletes always throw.
		throw new UnsupportedOperationException();
	}

	/**
	 * In this method, the Gossip protocol is implemented. The gossip vector is either sent to a randomly
	 * selected live node over the 'external' connection, or broadcast when trying to join a cluster.
	 */
	@Override
	public SortedSet<DowntimeDetector.GossipData> write(String key, SortedSet<DowntimeDetector.GossipData> gossipVector) {
		// The live nodes are copied first so that the size check and the random index below work
		// on the same snapshot.
		List<RemotePortConfig> live = new ArrayList<>(this.liveNodes);
		// nextInt(10) yields 0 to 9, so values 0 to 6 pick the direct send, which is 7 out of 10
		// draws. When there are no live nodes, or in the other 3 draws, the vector is broadcast
		// instead.
		if (!live.isEmpty() && this.random.nextInt(10) < 7 /* 70% probability */) {
			// Node is inside a cluster. Gossip to a randomly selected live node.
			RemotePortConfig p = live.get(this.random.nextInt(live.size()));
			@SuppressWarnings("resource")
			ExternalDataWarpPort port = this.external.getPort(p);
			LOGGER.traceString(() -> "Sending Gossip: " + gossipVector + " to " + p);
			port.write(new GRPCHeader("random", "downtime_detector"), new GRPCPayload(gossipVector));
		} else if (!this.detector.isNodesEmpty()) {
			// Node is not in the cluster. Attempt to join anyone by broadcast.
			LOGGER.traceString(() -> "Node is outside cluster, trying to join...");
			LOGGER.traceString(() -> "Broadcasting Gossip: " + gossipVector);
			@SuppressWarnings("resource")
			ActiveRingWarpPort port = this.multicast.getPort(new LocalPortConfig(GatewayEntityType.GOSSIP_DATA, null));
			port.write(new ActiveRingHeader(GatewayEntityType.GOSSIP_DATA, "broadcast"), gossipVector);
		}
		// Nothing is read back from the peers, so callers always get an empty set.
		return Collections.emptySortedSet();
	}

	/**
	 * Not used for Gossip protocol
	 */
	@Override
	public SortedSet<DowntimeDetector.GossipData> delete(String key) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Not used for Gossip protocol
	 */
	@Override
	public SortedSet<DowntimeDetector.GossipData> delete(String key, SortedSet<DowntimeDetector.GossipData> value) {
		throw new UnsupportedOperationException();
	}

}
