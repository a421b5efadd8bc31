/*
 * Detects downed peer gateway nodes by gossip: each node keeps a vector of per-node heartbeat
 * counters sorted by node name, raises its own counter and sends the vector every gossip interval,
 * and merges the vectors it receives. receive is reached through dispatchWrite from the gRPC or
 * multicast warp that the constructor registers with. It keeps the highest counter per node, adds
 * unseen nodes and records when each remote counter last rose. A sweeper thread marks nodes that
 * stay silent past the fail time as failed, and after three times that drops them and calls the
 * remover callback; newly seen nodes go to the adder callback and livePorts. addNode supplies the
 * connection config looked up by node name; startGossip starts both threads and stopGossip stops
 * them and waits for both.
 */
package com.zallador.pg.spaces;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.zallador.apigateway.api.model.GatewayEntityType;
import com.zallador.apigateway.ds.ConcurrentHashSet;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.datawarp.DataSpaceProperties;
import com.zallador.pg.datawarp.DataWarp;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.LocalPortConfig;
import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.ports.grpc.GRPCHeader;
import com.zallador.pg.ports.ring.ActiveRingHeader;
import com.zallador.pg.warps.grpc.ExternalDataWarp;
import com.zallador.pg.warps.multicast.MulticastDataWarp;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListSet;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

public class DowntimeDetector implements DataWarp<DowntimeDetectorPort, String, SortedSet<DowntimeDetector.GossipData>, LocalPortConfig> {


    //Logger for this class
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(DowntimeDetector.class, ILoggerProvider.LoggingFacility.DATASPACE);
    private static final ILogger LOGGER = LOG_RES.logger();

    public static final String RECEIVER_ID_DOWNTIME_DETECTOR = "downtime_detector";

    /**
     * Nodes silent for longer than one fail time; while a node is in here, receive ignores its
     * gossip (see addNewNode).
     */
    private final Set<String> failedNodes = new ConcurrentSkipListSet<>();
    /**
     * Keyed by node name, holding a copy of each registered config whose receiver id is
     * RECEIVER_ID_DOWNTIME_DETECTOR; adder and remover are given these copies.
     */
    private final Map<String, RemotePortConfig> nodes = new ConcurrentHashMap<>();
    /**
     * Last time each remote node's counter was seen to rise; the sweeper measures silence from
     * these instants, and the local node is never put here by receive.
     */
    private final Map<String, Instant> previousTime = new ConcurrentHashMap<>();
    /**
     * Scratch copy of gossipVector taken at the start of each receive so counter rises can be
     * detected after the merge; only touched inside the synchronized receive.
     */
    private final SortedSet<GossipData> oldGossipVector = new ConcurrentSkipListSet<>();
    /**
     * One entry per node, ordered by node name only, because GossipData.compareTo ignores the
     * counter, so counters can be changed in place without breaking the set order.
     */
    private final SortedSet<GossipData> gossipVector = new ConcurrentSkipListSet<>();
    /**
     * The local node's own entry; the same object sits in gossipVector, so raising its counter in
     * the gossip thread changes the vector that is sent.
     */
    private GossipData nodeData;
    /**
     * Handed to every DowntimeDetectorPort built by getPort, so changes made here by receive and
     * the sweeper affect later sends.
     */
    Set<RemotePortConfig> livePorts = new ConcurrentHashSet();
    private Consumer<RemotePortConfig> adder;
    private Consumer<RemotePortConfig> remover;

    private ExternalDataWarp external;
    private MulticastDataWarp multicast;

    /**
     * Volatile because the calling thread sets it while the gossip and sweep threads read it on
     * each loop.
     */
    private volatile boolean stop = false;
    private Thread gossipThread;
    private Thread sweepThread;
    private CountDownLatch stopLatch;
    private DataSpaceProperties properties;

    /**
     * Both warps may be null; each non-null one gets this detector registered as a receiver, so
     * incoming gossip arrives through dispatchWrite. Without localConfig, nodeData stays null and
     * no own entry is gossiped.
     */
    public DowntimeDetector(
            MulticastDataWarp multicast,
            ExternalDataWarp external,
            RemotePortConfig localConfig,
            Consumer<RemotePortConfig> adder,
            Consumer<RemotePortConfig> remover,
            DataSpaceProperties properties) {
        this.adder = adder;
        this.remover = remover;
        this.external = external;

        if (this.external != null) {
            this.external.registerReceiver(new GRPCHeader(null, RECEIVER_ID_DOWNTIME_DETECTOR), this);
        }

        this.multicast = multicast;
        if (this.multicast != null) {
            this.multicast.registerReceiver(new ActiveRingHeader(GatewayEntityType.GOSSIP_DATA, null), this);
        }

        //Update node data for self
        if (localConfig != null) {
            nodeData = newGossipData(localConfig);

            // Add own node to gossip vector
            gossipVector.add(nodeData);
        }
        this.properties = properties;
    }

    public void startGossip() {
        LOGGER.traceString(() -> "DowntimeDetector startGossip invoked...");
        stop = false;
        // Starts the silence clock for every registered node, so a node that never gossips is
        // marked failed after one fail time and dropped after three.
        nodes.values().forEach(n -> previousTime.put(n.getNodeName(), Instant.now()));
        // One count per thread; each thread counts down in its finally block, which is what
        // stopGossip waits on.
        stopLatch = new CountDownLatch(2);
        gossipThread = new Thread("APIGW-Gossip-Sender-Thread") {
            @Override
            public void run() {
                try {
                    while (!stop) {

                        if (nodeData != null) {
                            // Raising the counter before each send lets peers see progress; a peer
                            // refreshes this node's timestamp only when the counter it receives is
                            // higher than the one it holds.
                            nodeData.counter++;
                        }
                        // Errors during gossip are logged and the loop continues
                        try {
                            // A new port is built on each round, so it always carries the current
                            // livePorts set.
                            DowntimeDetectorPort port = getPort(null);
                            if (port != null) {
                                port.write("random", gossipVector);
                            }
                        } catch (Exception ex) {
                            LOGGER.errorString(() -> "Error occurred during gossip with vector: " + gossipVector + " with error message: " + ex.getMessage());
                            LOGGER.debugStackTrace(() -> "Unable to gossip", ex);
                        }
                        // An interrupt from stopGossip lands here; the flag is set again and the
                        // loop then exits because stop was set before the interrupt.
                        try {
                            sleep(properties.getGossipIntervalInMillis());
                        } catch (InterruptedException e) {
                            LOGGER.debugString(()->"Gossip thread interrupted. "+e.getMessage());
                            Thread.currentThread().interrupt();
                        }
                    }
                } finally {
                    stopLatch.countDown();
                }
            }
        };
        gossipThread.start();
        sweepFailedNodes();
    }

    /**
     * stopLatch is created only by startGossip, so this expects startGossip to have run first; it
     * blocks until both threads have left their loops.
     */
    public void stopGossip() throws InterruptedException {
        LOGGER.traceString(() -> "DowntimeDetector stopGossip invoked....");
        stop = true;
        if (gossipThread != null)
            gossipThread.interrupt();
        if (sweepThread != null)
            sweepThread.interrupt();
        try {
            stopLatch.await();
        } catch (InterruptedException e) {
            LOGGER.debugString(()->"Gossip thread stopLatch interrupted. "+e.getMessage());
            throw e;
        }
        // Only the registered configs are cleared; previousTime, failedNodes, gossipVector and
        // livePorts keep their contents.
        nodes.clear();
    }

    private GossipData newGossipData(RemotePortConfig config) {
        return new GossipData(config.getNodeName(), 0);
    }

    public GossipData getNodeData() {
        return nodeData;
    }

    /**
     * Runs once per fail time. Example with a fail time of 1000 ms: a node silent for 1500 ms is
     * marked failed and removed from the gossip vector; once it has been silent for more than 3000
     * ms it is taken out of failedNodes and previousTime, dropped from livePorts and passed to the
     * remover. Because the check runs only once per period, the real delay can be up to one period
     * longer.
     */
    public void sweepFailedNodes() {
        sweepThread = new Thread("APIGW-Gossip-Sweeper-Thread") {
            @Override
            public void run() {
                try {
                    while (!stop) {
                        LOGGER.traceString(() -> "Trying to sweep failed nodes");
                        List<String> removed = new ArrayList<>();
                        for (Map.Entry<String, Instant> entry : previousTime.entrySet()) {
                            if (Duration.between(entry.getValue(), Instant.now()).toMillis() > properties.getTimeToFailInMillis()) {
                                failedNodes.add(entry.getKey());
                                LOGGER.traceString(() -> "Node: " + entry.getKey() + " may be down, marking as failure");
                                // Locks on the detector so the removal cannot interleave with a
                                // synchronized receive that is walking gossipVector.
                                synchronized (DowntimeDetector.this) {
                                    gossipVector.removeIf(d -> d.node.equals(entry.getKey()));
                                }
                            }
                            // Requires the node to be in failedNodes as well, so only nodes
                            // already marked failed are dropped.
                            if (Duration.between(entry.getValue(), Instant.now()).toMillis() > 3 * properties.getTimeToFailInMillis() && failedNodes.contains(entry.getKey())) {
                                LOGGER.errorString(() -> "Node: " + entry.getKey() + " found down, marked as failure");
                                failedNodes.remove(entry.getKey());
                                removed.add(entry.getKey());
                            }
                        }
                        // The removals are collected first and applied after the loop, rather than
                        // during the iteration over previousTime.
                        removed.forEach(r -> previousTime.remove(r));
                        removed.forEach(r -> {
                            livePorts.remove(nodes.get(r));
                            remover.accept(nodes.get(r));
                        });
                        try {
                            sleep(properties.getTimeToFailInMillis());
                        } catch (InterruptedException e) {
                            LOGGER.debugString(()->"Gossip thread interrupted. "+e.getMessage());
                            Thread.currentThread().interrupt();
                        }
                    }
                } finally {
                    stopLatch.countDown();
                }
            }
        };
        sweepThread.start();
    }

    /**
     * Reconciles the newVector received with the existing gossip vector that this class maintains
     * @param newVector
     * @return Empty Sorted Set is returned, as there is no further vector to be send to remote
     */
    public synchronized SortedSet<GossipData> receive(final SortedSet<GossipData> newVector) {
        LOGGER.traceString(() -> "DowntimeDetector receive invoked with newVector: " + newVector);
        oldGossipVector.clear();
        gossipVector.forEach(d -> oldGossipVector.add(new GossipData(d.node, d.counter)));
        LOGGER.traceString(() -> "Existing Gossip vector: " + gossipVector);

        Iterator<GossipData> newVectorIter = newVector.iterator();
        Iterator<GossipData> oldVectorIter = gossipVector.iterator();
        GossipData newData = newVectorIter.hasNext() ? newVectorIter.next() : null;
        GossipData oldData = oldVectorIter.hasNext() ? oldVectorIter.next() : null;
        List<String> added = new ArrayList<>();
        List<GossipData> addedNodes = new ArrayList<>();
        // Nodes present only in the local vector are kept as they are; only the sweeper or
        // removeNode take entries out.
        while (newData != null && oldData != null) {
            if (newData.node.compareTo(oldData.node) == 0) {
                //match. Copy with highest counter
                oldData.counter = Math.max(newData.counter, oldData.counter);
                newData = newVectorIter.hasNext() ? newVectorIter.next() : null;
                oldData = oldVectorIter.hasNext() ? oldVectorIter.next() : null;
            } else if (newData.node.compareTo(oldData.node) < 0) {
                //new node. Add it
                addNewNode(added, addedNodes, newData);
                newData = newVectorIter.hasNext() ? newVectorIter.next() : null;
            } else {
                //node only present in the existing vector. Skip it
                oldData = oldVectorIter.hasNext() ? oldVectorIter.next() : null;
            }
        }

        while (newData != null) {
            addNewNode(added, addedNodes, newData);
            newData = newVectorIter.hasNext() ? newVectorIter.next() : null;
        }

        // No entries have been added to gossipVector yet at this point, so it and the snapshot
        // hold the same nodes in the same order and can be walked in step.
        newVectorIter = gossipVector.iterator();
        oldVectorIter = oldGossipVector.iterator();

        while (newVectorIter.hasNext()) {
            GossipData old = oldVectorIter.next();
            GossipData newGossip = newVectorIter.next();
            // The local node is skipped, so its own silence is never timed.
            if (old.counter < newGossip.counter && !old.node.equals(nodeData.node)) {
                LOGGER.traceString(() -> "Updating with current timestamp for: " + old);
                previousTime.put(old.node, Instant.now());
            }
        }
        // New entries are added only after the pairwise walk so that both vectors keep the same
        // length during that walk.
        gossipVector.addAll(addedNodes);
        added.forEach(a -> {
            livePorts.add(nodes.get(a));
            adder.accept(nodes.get(a));
        });
        return Collections.emptySortedSet();
    }

    /**
     * A node that is still in failedNodes cannot come back through gossip; it is accepted again
     * only after the sweeper has cleared it from failedNodes, three fail times after its last
     * counter rise.
     */
    private void addNewNode(List<String> added, List<GossipData> addedNodes, GossipData newData) {
        // if node is not already present in failedNodes then and then only mark it up. This can be dead node which is not yet synced with remote
        if (!failedNodes.contains(newData.node)) {
            added.add(newData.node);
            addedNodes.add(newData);
            LOGGER.traceString(() -> "Detected new Node: " + newData.node);
            if (!newData.node.equals(nodeData.node)) {
                LOGGER.traceString(() -> "Storing timestamp for: " + newData);
                previousTime.put(newData.node, Instant.now());
            }
        } else {
            LOGGER.traceString(() -> "Not adding new Node: " + newData.node + " as node is present in failed nodes");
        }
    }

    @Override
    public DowntimeDetectorPort getPort(LocalPortConfig config) {
        // local port config is not needed in this case. Not used in port creation at all
        return new DowntimeDetectorPort(this, external, multicast, livePorts);
    }

    public boolean isNodesEmpty() {
        return nodes.isEmpty();
    }

    @Override
    public SortedSet<GossipData> dispatchRead(String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public SortedSet<GossipData> dispatchWrite(String key, SortedSet<GossipData> value, boolean isDelete) {
        // The key and the delete flag are ignored; every write is treated as an incoming gossip
        // vector.
        return receive(value);
    }

    @Override
    public String convertKey(Object key) {
        if (key == null) {
            return null;
        }

        //Don't really do anything with the key as gossip doesn't use it
        return key.toString();
    }

    /**
     * Converts the payload into a list and each element into GossipData. Because the result is
     * sorted by node name, a second entry with the same name is not added, so the first one in the
     * list is kept.
     */
    @Override
    public SortedSet<GossipData> convertValue(Object value) {
        ObjectMapper om = new ObjectMapper();

        List vector = om.convertValue(value, ArrayList.class);
        SortedSet<GossipData> gossipData = new ConcurrentSkipListSet<>();
        for (Object obj : vector) {
            gossipData.add(om.convertValue(obj, GossipData.class));
        }
        return gossipData;
    }

    @Override
    public void registerReceiver(String config, DataWarp<?, ?, ?, ?> receiver) {
        throw new UnsupportedOperationException();
    }

    public static class GossipData implements Comparable<GossipData> {
        private String node;
        private long counter;

        public GossipData() {
        }

        public GossipData(String node, long counter) {
            this.node = node;
            this.counter = counter;
        }

        public String getNode() {
            return node;
        }

        public long getCounter() {
            return counter;
        }

        public void setCounter(long counter) {
            this.counter = counter;
        }

        public void setNode(String node) {
            this.node = node;
        }

        /**
         * Ordering uses only the node name while equals and hashCode also include the counter, so
         * sorted sets treat two entries for one node as the same entry even when their counters
         * differ.
         */
        @Override
        public int compareTo(GossipData gossipData) {
            return this.node.compareTo(gossipData.node);
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            GossipData that = (GossipData) o;
            return counter == that.counter &&
                    Objects.equals(node, that.node);
        }

        @Override
        public int hashCode() {
            return Objects.hash(node, counter);
        }

        @Override
        public String toString() {
            return "[" + node + "," + counter + "]";
        }
    }

    /**
     * Only records the config for later lookup; the node enters the gossip vector when gossip from
     * it arrives, and is timed from startGossip or from its first appearance in receive.
     */
    public void addNode(RemotePortConfig remote) {
        LOGGER.traceString(() -> "Adding Node: " + remote);
        GossipData data = newGossipData(remote);

        nodes.put(data.node, new RemotePortConfig(remote.getNodeName(), remote.getHost(), remote.getPort(), RECEIVER_ID_DOWNTIME_DETECTOR));
    }

    /**
     * Removes the node from the gossip vector and from the config map, but leaves previousTime and
     * failedNodes untouched.
     */
    public void removeNode(RemotePortConfig remote) {
        LOGGER.traceString(() -> "Removing Node: " + remote);
        GossipData data = newGossipData(remote);
        gossipVector.removeIf(d -> d.node.equals(data.node));
        nodes.remove(data.node);
    }

    public Collection<RemotePortConfig> getNodes() {
        return nodes.values();
    }

    /**
     * Returns the live set itself, so callers see later changes to it.
     */
    public Collection<String> getFailedNodes() {
        return failedNodes;
    }

    /**
     * Builds a new set of node names from livePorts on each call.
     */
    public Collection<String> getLiveNodes() {
        Set<String> liveNodes = new HashSet<>();
        for (RemotePortConfig livePort : livePorts) {
            liveNodes.add(livePort.getNodeName());
        }
        return liveNodes;
    }

    public Collection<GossipData> getGossipVector() {
        return gossipVector;
    }

}
