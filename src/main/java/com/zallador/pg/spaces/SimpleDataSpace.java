package com.zallador.pg.spaces;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.datawarp.DataSpace;
import com.zallador.pg.datawarp.DataSpaceConfig;
import com.zallador.pg.datawarp.DataSpaceProperties;
import com.zallador.pg.datawarp.DataWarp;
import com.zallador.pg.datawarp.DataWarpPort;
import com.zallador.pg.datawarp.DataWarpPortConfig;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.ports.ring.ActiveRing;
import com.zallador.pg.ports.ring.ConsistentHash;
import com.zallador.pg.ports.ring.Standalone;
import com.zallador.pg.ports.ring.StandbyRing;
import com.zallador.pg.warps.grpc.ExternalDataWarp;
import com.zallador.pg.warps.multicast.MulticastDataWarp;
import com.zallador.pg.warps.ring.ActiveRingDataWarp;
import com.zallador.pg.warps.ring.TertiaryRingDataWarp;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * This class implements one kind of {@link DataSpace} - given one gRPC port for incoming connections,
 * a set of other gRPC servers which are DataSpaces, and a mode which is one of {@link SimpleDataSpaceConfig.Mode#STANDALONE},
 * {@link SimpleDataSpaceConfig.Mode#STANDBY}, {@link SimpleDataSpaceConfig.Mode#ACTIVE_RING} or {@link SimpleDataSpaceConfig.Mode#BROADCAST},
 * this implementation instantiates the appropriate {@link DataWarp} implementations that connects and uses the points outlined
 * by the parameters updating from the same using the provided config. It is possible to change the configuration of a DataSpace
 * by providing a new {@link SimpleDataSpaceConfig} instance by invoking {@link #activate(SimpleDataSpaceConfig)}.
 */
public class SimpleDataSpace implements DataSpace {
	
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
			.getLoggingProvider()
			.getLoggingResources(
					SimpleDataSpace.class, 
					ILoggerProvider.LoggingFacility.DATASPACE);
	private static final ILogger LOGGER = LOG_RES.logger();

	/**
	 * The list of server nodes that are to be replicated against.
	 */
	protected ActiveRing<RemotePortConfig> serverNodes;

	/**
	 * An active ring based implementation for this virtual dataspace. This is another virtual dataspace that will be
	 * behind this one.
	 */
	protected ActiveRingDataWarp ring;

	/**
	 * The downtime detector module - will gossip to remote DC's.
	 */
	protected DowntimeDetector detector;
	
	/**
	 * Known warps - the {@link ExternalDataWarp}, {@link ActiveRingDataWarp}, {@link MulticastDataWarp} and {@link TertiaryRingDataWarp}.
	 * 
	 * The {@link MulticastDataWarp} here is used for broadcast in the gossip protocol.
	 */
	private Map<Class<?>, DataWarp> knownWarps = new HashMap<>();
	
	/**
	 * Associated properties with this dataspace.
	 */
	protected DataSpaceProperties properties;
	
	/**
	 * The current config instance on which this dataspace is running.
	 */
	protected SimpleDataSpaceConfig currentConfig;
	
	BiConsumer<Collection<RemotePortConfig>, RemotePortConfig> removed;
	
	BiConsumer<Collection<RemotePortConfig>, RemotePortConfig> added;
	
	/**
	 * Creates a new <code>SimpleDataSpace</code> initialized with the given config.
	 */
	public SimpleDataSpace(SimpleDataSpaceConfig config, 
												Function<SimpleDataSpaceConfig, ExternalDataWarp> externalWarpCreator,
												BiConsumer<Collection<RemotePortConfig>, RemotePortConfig> removed,
												BiConsumer<Collection<RemotePortConfig>, RemotePortConfig> added,
												DataSpaceProperties properties) {
		this.currentConfig = config;
		this.removed = removed;
		this.added = added;
		this.properties = properties;
		LOGGER.traceString(() -> "SimpleDataSpace instantiated with configuration: " + config);
		// The fields above must be set before this call. The detector callbacks created there read
		// this.serverNodes each time they run, so they use whichever ring updateRing installed
		// most recently.
		this.initializeRing(config, externalWarpCreator, removed, added, properties);
	}
	
	/**
	 * Updates the running <code>SimpleDataSpace</code> appropriately.
	 */
	public void activate(SimpleDataSpaceConfig newConfig) throws InterruptedException {
		this.activate(newConfig, this.currentConfig);
	}
	
	/**
	 * Updates the running <code>SimpleDataSpace</code> appropriately, with the config to which it is currently initialized
	 * explicitly defined. Does nothing if either config is null.
	 */
	public void activate(SimpleDataSpaceConfig newConfig, SimpleDataSpaceConfig currentConfig) throws InterruptedException {
		LOGGER.traceString(() -> "SimpleDataSpace activate invoked with the current and new config as follows (if they are not printed below, "
												+ "it means either or both are null):");
		// Returning here leaves currentConfig unchanged.
		if(newConfig == null || currentConfig == null) {
			return;	
		}
		LOGGER.traceString(() -> "Current configuration: " + currentConfig);
		LOGGER.traceString(() -> "New configuration    : " + newConfig);
		ExternalDataWarp external = this.getDataWarp(ExternalDataWarp.class);
		//Activate the dataspace in this DC.
		if(!currentConfig.getLocal().equals(newConfig.getLocal()) && external != null) {
			LOGGER.traceString(() -> "Activating the dataspace in the local: " + newConfig.getLocal().getListener());
			external.activate(newConfig.getLocal().getListener(), newConfig.getTlsConfig());
		}
		// These are set differences that rely on RemotePortConfig equality. For example, current
		// {A, B} and new {B, C} give newNodes {C} and deletedNodes {A}. A node whose settings
		// changed counts as both deleted and added.
		List<RemotePortConfig> newNodes = new ArrayList<>(newConfig.getRemotes());
		List<RemotePortConfig> deletedNodes = new ArrayList<>(currentConfig.getRemotes());
		newNodes.removeAll(currentConfig.getRemotes());
		deletedNodes.removeAll(newConfig.getRemotes());
		//Activate the dataspace in the newly added DC.
		for(RemotePortConfig newNode: newNodes) {
			if(external != null) {
				LOGGER.traceString(() -> "Activating the dataspace in the remote DC because it is newly added/reconfigured: " + newNode);
				external.activate(newNode);
			}
		}
		//Deactivate the dataspace in the deleted DC.
		for(RemotePortConfig deletedNode: deletedNodes) {
			if(external != null) {
				LOGGER.traceString(() -> "Deactivating the dataspace in the remote DC because it is removed: " + deletedNode);
				external.deactivate(deletedNode);
			}
		}
		//If there is no change in the mode, perform node addition/removal in current scheme.
		//Otherwise, remove or add the configured nodes depending on the mode transition.
		if(newConfig.getMode() == currentConfig.getMode()) {
			LOGGER.traceString(() -> "The mode "+newConfig.getMode()+" in the new configuration is the same as the current configuration.");
			this.addRemoveNodes(newConfig, newNodes, deletedNodes);
		}else {
			// Going to STANDALONE, or from ACTIVE_RING to STANDBY, removes nodes. Every other mode
			// change adds nodes.
			if(newConfig.getMode() == SimpleDataSpaceConfig.Mode.STANDALONE || 
				(currentConfig.getMode() == SimpleDataSpaceConfig.Mode.ACTIVE_RING && newConfig.getMode() == SimpleDataSpaceConfig.Mode.STANDBY)) {
				//Transiting to lower nodes.
				this.removeNodes(newConfig);
			}else {
				this.addNodes(newConfig);
			}
		}
		// currentConfig is replaced only after every step above has finished. If an exception is
		// thrown midway, the old config remains recorded.
		this.currentConfig = newConfig;
	}

	private void addRemoveNodes(SimpleDataSpaceConfig newConfig, Collection<RemotePortConfig> addedNodes, Collection<RemotePortConfig> removedNodes) throws InterruptedException {
		LOGGER.traceString(() -> "SimpleDataSpace addRemoveNodes invoked");
		// Each returned collection is paired with its node at the same index, so every callback
		// receives the right pair.
		RemotePortConfig nodes[] = new RemotePortConfig[removedNodes.size()];
		Collection<RemotePortConfig> rNodes[] = new Collection[removedNodes.size()];
		int i = 0;
		for(Iterator<RemotePortConfig> iterator = removedNodes.iterator(); iterator.hasNext();) {
			nodes[i] = iterator.next();
			rNodes[i] = this.serverNodes.removeServiceNode(nodes[i]);
			i++;
		}
		Collection<RemotePortConfig> aNodes[] = new Collection[addedNodes.size()];
		RemotePortConfig add[] = new RemotePortConfig[addedNodes.size()];
		i = 0;
		for(Iterator<RemotePortConfig> iterator = addedNodes.iterator(); iterator.hasNext();) {
			add[i] = iterator.next();
			aNodes[i] = this.serverNodes.addServiceNode(add[i]);
			i++;
		}
		// The ring is rebuilt from newConfig before any callback runs, so callbacks run against
		// the new ring. Added callbacks fire before removed ones.
		this.updateRing(this.createRing(newConfig));
		for(i = 0; i<aNodes.length; i++) {
			this.added.accept(aNodes[i], add[i]);
		}
		for(i = 0; i<rNodes.length; i++) {
			this.removed.accept(rNodes[i], nodes[i]);
		}
	}

	private void removeNodes(SimpleDataSpaceConfig newConfig) throws InterruptedException {
		LOGGER.traceString(() -> "SimpleDataSpace removeNodes invoked");
		ActiveRing<RemotePortConfig> newRing = this.createRing(newConfig);
		List<RemotePortConfig> kept = newRing.getRemotes();
		List<RemotePortConfig> gone = new ArrayList<>();
		for(RemotePortConfig rc: this.serverNodes.getRemotes()) {
			if(!kept.contains(rc)) {
				gone.add(rc);
			}
		}
		RemotePortConfig nodes[] = new RemotePortConfig[gone.size()];
		Collection<RemotePortConfig> removedNodes[] = new Collection[gone.size()];
		int i = 0;
		for(Iterator<RemotePortConfig> iterator = gone.iterator(); iterator.hasNext();) {
			nodes[i] = iterator.next();
			removedNodes[i] = this.serverNodes.removeServiceNode(nodes[i]);
			i++;
		}
		// All removals are done on the old ring first. The callbacks fire only after the new ring
		// is installed.
		this.updateRing(newRing);
		for(i = 0; i<nodes.length; i++) {
			this.removed.accept(removedNodes[i], nodes[i]);
		}
	}

	private void addNodes(SimpleDataSpaceConfig newConfig) throws InterruptedException {
		LOGGER.traceString(() -> "SimpleDataSpace addNodes invoked");
		Collection<RemotePortConfig> addedNodes[] = new Collection[newConfig.getRemotes().size()];
		RemotePortConfig add[] = new RemotePortConfig[newConfig.getRemotes().size()];
		int i = 0;
		for(Iterator<RemotePortConfig> iterator = newConfig.getRemotes().iterator(); iterator.hasNext();) {
			add[i] = iterator.next();
			addedNodes[i] = this.serverNodes.addServiceNode(add[i]);
			i++;
		}
		// Callbacks run only after the new ring is installed.
		this.updateRing(this.createRing(newConfig));
		for(i = 0; i<newConfig.getRemotes().size(); i++) {
			this.added.accept(addedNodes[i], add[i]);
		}
	}
	
	/**
	 * To update the ring with the specified instance.
	 * 
	 * Gossiping is stopped while the ring is updated. Once the warps are set to the new ring, the remotes
	 * of the new ring are added to the downtime detector and gossiping is started again.
	 */
	private void updateRing(ActiveRing<RemotePortConfig> ring) throws InterruptedException {
		LOGGER.traceString(() -> "SimpleDataSpace updateRing invoked. Gossip is stopped until the ring is updated.");
		if(this.detector != null) {
			// Gossip is stopped before serverNodes is swapped, so no gossip round runs against a
			// half-updated ring.
			this.detector.stopGossip();
		}
		this.serverNodes = ring;
		ActiveRingDataWarp warp = this.getDataWarp(ActiveRingDataWarp.class);
		TertiaryRingDataWarp twarp = this.getDataWarp(TertiaryRingDataWarp.class);
		MulticastDataWarp mwarp = this.getDataWarp(MulticastDataWarp.class);
		// The new ring is pushed to the warps, and gossip is restarted, only when all three warps
		// are registered. Otherwise gossip stays stopped.
		if(warp != null 
				&& twarp != null
				&& mwarp != null) {
			LOGGER.traceString(() -> "The DataWarp classes are updated with the new ring instance after the update.");
			warp.setRing(ring);
			twarp.setRing(ring);
			mwarp.setRing(ring);
			if(this.detector != null) {
				// Each remote of the new ring is added to the detector before gossip restarts.
				for(RemotePortConfig rc: ring.getRemotes()) {
					this.detector.addNode(rc);
				}
				this.detector.startGossip();
			}
		}
	}

	/**
	 * Initialize the ring with the implementation based on {@link SimpleDataSpaceConfig#getMode()}.
	 */
	private void initializeRing(
							SimpleDataSpaceConfig config, 
							Function<SimpleDataSpaceConfig, ExternalDataWarp> externalWarpCreator,
							BiConsumer<Collection<RemotePortConfig>, RemotePortConfig> removed,
							BiConsumer<Collection<RemotePortConfig>, RemotePortConfig> added,
							DataSpaceProperties properties) {
		LOGGER.traceString(() -> "SimpleDataSpace initializeRing invoked");
		// The external warp is created first because every ring warp and the detector share it.
		ExternalDataWarp external = externalWarpCreator.apply(config);
		this.knownWarps.put(ExternalDataWarp.class, external);
		// serverNodes must exist before the three warps are built, since each one receives it.
		this.serverNodes = this.createRing(config);
		LOGGER.traceString(() -> "ActiveRingDataWarp instantiated with the ActiveRing implementation.");
		this.ring = new ActiveRingDataWarp(this, external, this.serverNodes);
		this.knownWarps.put(ActiveRingDataWarp.class, this.ring);
		LOGGER.traceString(() -> "TertiaryRingDataWarp instantiated with the ActiveRing implementation.");
		TertiaryRingDataWarp tertiaryRing = new TertiaryRingDataWarp(this, external, this.serverNodes);
		this.knownWarps.put(TertiaryRingDataWarp.class, tertiaryRing);
		LOGGER.traceString(() -> "MulticastDataWarp instantiated with the ActiveRing implementation.");
		MulticastDataWarp multicast = new MulticastDataWarp(this, external, this.serverNodes);
		this.knownWarps.put(MulticastDataWarp.class, multicast);
		// The flag is read only here, at construction. A later activate does not create or remove
		// the detector.
		if(config.isEnableDowntimeDetector()) {
			LOGGER.traceString(() -> "DowntimeDetector instantiated with the ActiveRing implementation. "
					+ "Each remote DC is added to the downtime detector for detection.");
			// The multicast warp is what the detector's port broadcasts through when the node is
			// outside a cluster.
			this.detector = new DowntimeDetector(multicast, external, config.getLocal().getListener(), 
															node -> added.accept(this.serverNodes.addServiceNode(node), node), 
															node -> removed.accept(this.serverNodes.removeServiceNode(node), node), 
															properties);
			// Every remote is registered before gossip starts.
			for(RemotePortConfig rc: config.getRemotes()) {
				this.detector.addNode(rc);
			}
			this.detector.startGossip();
		}
	}

	public void shutdown() throws InterruptedException {
		LOGGER.traceString(() -> "SimpleDataSpace shutdown invoked");
		if(this.detector != null) {
			// Only gossip is stopped here. The warps are left as they are.
			this.detector.stopGossip();
		}
	}
	
	public DataSpaceProperties getProperties() {
		return this.properties;
	}
	
	/**
	 * Creates and return the appropriate {@link ActiveRing} implementation based on {@link SimpleDataSpaceConfig.Mode} selected.
	 * 
	 * @param config The config through which we decide what to instantiate
	 * @return A relevant {@link ActiveRing} implementation.
	 */
	private ActiveRing<RemotePortConfig> createRing(SimpleDataSpaceConfig config) {
		LOGGER.traceString(() -> "SimpleDataSpace createRing invoked - The appropriate ActiveRing implementation will be established based on the "
												+ "mode: " + config.getMode());
		// Copies a node with the replica index i and a null fourth argument. A null node maps to
		// null.
		BiFunction<Integer, RemotePortConfig, RemotePortConfig> replica = (i, node) -> {
			if(node == null) {
				return null;
			}
			return new RemotePortConfig(node.getNodeName(), node.getHost(), node.getPort(), null, i);
		};
		// A null mode is treated as STANDALONE.
		if(config.getMode() == null || config.getMode() == SimpleDataSpaceConfig.Mode.STANDALONE) {
			return new Standalone(config.getLocal() != null ? config.getLocal().getListener() : null);
		}else if(config.getMode() == SimpleDataSpaceConfig.Mode.STANDBY) {
			//The first remote is used as the standby.
			RemotePortConfig standby = config.getRemotes() != null && !config.getRemotes().isEmpty() ?
																config.getRemotes().iterator().next() : null;
			RemotePortConfig primary = config.getLocal() != null && config.getLocal().getListener() != null?
																config.getLocal().getListener() : null;
			return new StandbyRing<>(primary, 
																standby, 
																replica);
		}
		// Both ACTIVE_RING and BROADCAST reach this point. The local listener, when present, joins
		// the remotes in the hash ring.
		List<RemotePortConfig> allNodes = new ArrayList<>();
		if(config.getRemotes() != null) {
			allNodes.addAll(config.getRemotes());
		}
		if(config.getLocal() != null && config.getLocal().getListener() != null) {
			allNodes.add(config.getLocal().getListener());
		}
		return new ConsistentHash<>(config.getNodeName(), 
											allNodes, 
											obj -> Math.abs(Objects.hashCode(obj) % 360), 
												10, 
												2, 
												replica);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <T extends DataWarpPort<K, V>, K, V, X extends DataWarp<T, K, V, C>, C extends DataWarpPortConfig> X getDataWarp(Class<X> warpClazz) {
		// An unregistered class gives null, since casting null returns null.
		return warpClazz.cast(this.knownWarps.get(warpClazz));
	}

	@Override
	public DataSpaceConfig getConfig() {
		return this.currentConfig;
	}

	public DowntimeDetector getDetector() {
		return this.detector;
	}
	
}
