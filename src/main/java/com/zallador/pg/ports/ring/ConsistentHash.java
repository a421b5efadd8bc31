package com.zallador.pg.ports.ring;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.ports.ServiceNode;
import com.zallador.pg.spaces.SimpleDataSpaceConfig;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.stream.Collectors;

/**
 * The ConsistentHash class implements a consistent hashing ring which is a type of active ring. It distributes
 * data between remote nodes using a consistent hashing algorithm to ensure that a certain number of nodes
 * (e.g., primary and secondary nodes) handle a particular key, maintaining redundancy. Redundancy can be configured
 * to ensure data availability even in the event of node failures.
 *
 * @param <T> The type of ServiceNode used in this ConsistentHash.
 */
public class ConsistentHash<T extends ServiceNode> implements ActiveRing<T> {

    private final static ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
                    ConsistentHash.class, ILoggerProvider.LoggingFacility.DATASPACE);
    private final static ILogger LOGGER = LOG_RES.logger();
    /**
     * Maps ring positions to virtual nodes. Points are keyed by hash alone, so a colliding point
     * replaces the one stored before it.
     */
    private final TreeMap<Integer, T> circle = new TreeMap<>();
    private final HashFunction hashFunction;
    private final int numberOfReplicas;
    private final int numberOfDuplicates;
    private final BiFunction<Integer, T, T> replica;
    /**
     * Holds physical nodes as given by replica(-1, node). The values replica(i, node) for i from 0
     * to numberOfReplicas - 1 are that node's points on the ring.
     */
    private final HashSet<T> allNodes = new HashSet<>();
    private final String nodeName;


    /**
     * Constructor for ConsistentHash.
     *
     * @param nodeName         Name of the local node, excluded from the remote nodes.
     * @param serviceNodes     Collection of service nodes to be added to the consistent hash ring.
     * @param function         Hash function to be used for calculating hash values in the ring.
     * @param numberOfReplicas The number of points each service node occupies on the ring.
     * @param numberOfDuplicates The number of distinct nodes a key is assigned to.
     * @param replica         BiFunction to generate replica service nodes of type T.
     */
    public ConsistentHash(String nodeName, Collection<T> serviceNodes, HashFunction function, int numberOfReplicas,
                          int numberOfDuplicates,
                          BiFunction<Integer, T, T> replica) {
        this.hashFunction = function;
        this.numberOfReplicas = numberOfReplicas;
        this.numberOfDuplicates = numberOfDuplicates;
        this.replica = replica;
        this.nodeName = nodeName;
        // Runs last because addServiceNode needs the hash function, counts and replica function
        // assigned above. The affected nodes it returns are dropped.
        serviceNodes.forEach(this::addServiceNode);
    }

    /**
     * Adds a service node to the consistent hash ring and returns a collection of service nodes that are immediate
     * successors and predecessors to the added node.
     *
     * @param serviceNode The service node to be added to the ring.
     * @return A collection containing the successor and predecessor nodes in the ring that are affected
     * by the addition of the node.
     */
    @Override
    public Collection<T> addServiceNode(T serviceNode) {
        LOGGER.debugString(() -> "ConsistentHash addServiceNode - Adding node to the ring: " + serviceNode);
        Collection<T> result = new HashSet<>();
        //Adding successors
        for (int i = 0; i < numberOfReplicas; i++) {
            T s = this.replica.apply(i, serviceNode);
            List<T> old = getPrimaryAndSecondaryNodes(s);
            if (!old.isEmpty()) {
                result.add(old.get(0));
            }
        }
        for (int i = 0; i < numberOfReplicas; i++) {
            T s = this.replica.apply(i, serviceNode);
            circle.put(this.hashFunction.hash(s), s);
        }
        // A node with numberOfReplicas of zero or less gets no points but is still counted here.
        // Adding the same node again re-puts the same hashes and leaves one entry.
        allNodes.add(this.replica.apply(-1, serviceNode));
        //Adding predecessors
        for (int i = 0; i < numberOfReplicas; i++) {
            T s = this.replica.apply(i, serviceNode);
            List<T> prev = getPrevious(s);
            if (!prev.isEmpty()) {
                result.addAll(prev);
            }
        }
        LOGGER.traceString(() -> "Consistent Hash Ring: " + circle);
        LOGGER.debugString(() -> "Returning result collection after adding node: " + result);
        return result;
    }

    /**
     * Removes a service node from the consistent hash ring and returns a collection of service nodes that are
     * immediate predecessors to the removed node.
     *
     * @param serviceNode The service node to be removed from the ring.
     * @return A collection containing the predecessor nodes in the ring that are affected
     * by the removal of the node.
     */
    @Override
    public Collection<T> removeServiceNode(T serviceNode) {
        LOGGER.debugString(() -> "ConsistentHash removeServiceNode - Removing service node from the ring: " +
                serviceNode);
        // Points are removed before the walk below, so each removed position now lies in a gap and
        // getPrevious reports the run of points just before it.
        allNodes.remove(this.replica.apply(-1, serviceNode));
        for (int i = 0; i < numberOfReplicas; i++) {
            T s = this.replica.apply(i, serviceNode);
            this.circle.remove(this.hashFunction.hash(s));
        }
        Collection<T> result = new HashSet<>();
        for (int i = 0; i < numberOfReplicas; i++) {
            T s = this.replica.apply(i, serviceNode);
            List<T> prev = getPrevious(s);
            if (!prev.isEmpty()) {
                result.addAll(prev);
            }
        }
        LOGGER.traceString(() -> "Consistent Hash Ring: " + circle);
        LOGGER.debugString(() -> "Returning resulting collection after removing node: " + result);
        return result;
    }

    /**
     * Obtains the tertiary nodes for a given key in the consistent hash ring.
     *
     * @param key The key for which tertiary nodes are to be obtained. It can be of any object type.
     * @return A set containing the tertiary nodes (all nodes other than the primary and secondary nodes) for the
     * given key in the consistent hash ring.
     */
    @Override
    public Set<T> getTertiaryNodes(Object key) {
        HashSet<T> result = new HashSet<>(this.allNodes);
        // Includes the local node, since only getRemotes filters by name.
        result.removeAll(getPrimaryAndSecondaryNodes(key).stream().map(n -> this.replica.apply(-1, n)).collect(Collectors.toList()));
        return result;
    }

    /**
     * Retrieves the list of nodes preceding the given key in the consistent hash ring.
     *
     * @param key The key for which we want to find the preceding nodes. It can be of any object type.
     * @return A list containing the nodes before the given key in the consistent hash ring,
     * or an empty list if the key is null, the ring is empty or it holds a single node.
     */
    private List<T> getPrevious(Object key) {
        // With a single physical node there is no other node to report.
        if (key == null || circle.isEmpty() || this.allNodes.size() == 1)
            return Collections.emptyList();
        List<T> result = new ArrayList<>();
        int hash = this.hashFunction.hash(key);
        T prev = null, curr = null;
        // Walks counterclockwise from the key's hash, wrapping from the lowest point to the
        // highest, and collects the run of points that belong to the first node met. The count
        // bound ends the walk after one lap. Example: with {10:A0, 20:A1, 30:B0}, a hash of 25
        // gives [A1, A0] and stops at B0, while a hash of 35 gives [B0].
        for (int i = circle.size(); i > 0; i--) {
            // headMap is strict, so a point at exactly this hash is not counted.
            SortedMap<Integer, T> headMap = circle.headMap(hash);
            hash = headMap.isEmpty() ? circle.lastKey() : headMap.lastKey();
            curr = circle.get(hash);
            if (prev == null || prev.equals(this.replica.apply(-1, curr))) {
                prev = this.replica.apply(-1, curr);
                result.add(curr);
            } else {
                break;
            }
        }
        return result;
    }

    /**
     * Retrieves the primary and secondary nodes associated with the given key in the active ring.
     *
     * @param key The identifier used to determine the primary and secondary nodes.
     * @return A list of service nodes of type T representing the primary and secondary nodes,
     *         or an empty list if the ring is empty or the key is null.
     */
    @Override
    public List<T> getPrimaryAndSecondaryNodes(Object key) {
        if (key == null || circle.isEmpty()) {
            return Collections.emptyList();
        }
        int hash = this.hashFunction.hash(key);
        // A key hashing exactly onto a point belongs to that point; otherwise the first point
        // clockwise owns it, wrapping to the lowest.
        if (circle.get(hash) == null) {
            SortedMap<Integer, T> tailMap = circle.tailMap(hash);
            hash = tailMap.isEmpty() ? circle.firstKey() : tailMap.firstKey();
        }
        SortedMap<Integer, T> tailMap = circle.tailMap(hash);
        int primaryNodeHash = tailMap.firstKey();

        // Holds virtual points as stored in the ring; map them through replica(-1, n) to compare
        // them with physical nodes.
        List<T> result = new ArrayList<>();
        // The primary is always first, and callers rely on index 0.
        result.add(circle.get(primaryNodeHash));

        // Tracks physical nodes so that two points of one node never both count.
        Set<T> actualServers = new HashSet<>();
        actualServers.add(this.replica.apply(-1, circle.get(primaryNodeHash)));

        // Fills secondaries clockwise from the primary, then from the ring's start to wrap round.
        // The size is numberOfDuplicates capped at the number of physical nodes on the ring, but
        // never below one. Example: with {10:A0, 20:B0, 30:A1, 40:C0}, a hash of 35 and 3
        // duplicates gives [C0, A0, B0].
        if (result.size() < numberOfDuplicates) {
            getMoreNodes(tailMap, result, actualServers);
            if (result.size() < numberOfDuplicates)
                getMoreNodes(this.circle, result, actualServers);
        }
        LOGGER.debugString(() -> "Primary and secondary nodes for key " + key + " are " + result + " respectively.");
        return result;
    }

    /**
     * Retrieves and returns the collection of remote nodes present in the active ring.
     *
     * @return A collection containing the service nodes of type T representing the remote nodes.
     */
    @Override
    public List<T> getRemotes() {
        // Compares by node name and builds a new list on each call; the order follows the set and
        // is not fixed.
        return allNodes.stream().filter(t -> !nodeName.equals(t.getNodeName())).collect(Collectors.toList());
    }

    /**
     * Retrieves the mode of the active ring.
     *
     * @return The mode of the active ring.
     */
    @Override
    public SimpleDataSpaceConfig.Mode getMode() {
        return SimpleDataSpaceConfig.Mode.ACTIVE_RING;
    }

    private void getMoreNodes(SortedMap<Integer, T> map, List<T> result, Set<T> actualServers) {
        for (Map.Entry<Integer, T> entry : map.entrySet()) {
            if (actualServers.contains(this.replica.apply(-1, entry.getValue())))
                continue;
            result.add(entry.getValue());
            actualServers.add(this.replica.apply(-1, entry.getValue()));
            // Stops once enough distinct nodes are found. The caller's second pass revisits the
            // primary's tail but skips nodes already taken.
            if (result.size() == this.numberOfDuplicates) {
                break;
            }
        }
    }
}
