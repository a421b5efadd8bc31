package com.zallador.pg.ports.ring;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.spaces.SimpleDataSpaceConfig;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * Active ring for gateway running in standby mode. Two nodes will be added to this ring
 * and all operations will be executed on both these nodes.
 * @param <T>
 */
public class StandbyRing<T> implements ActiveRing<T> {
    private static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
            .getLoggingProvider().getLoggingResources(StandbyRing.class, ILoggerProvider.LoggingFacility.DATASPACE);
    private static final ILogger LOGGER = LOG_RES.logger();

    private T primary;
    private T secondary;
    /**
     * Every node this ring stores first passes through replica with -1, so the equality check in
     * addServiceNode compares values mapped the same way.
     */
    BiFunction<Integer, T, T> replica;

    public StandbyRing(T primary, T secondary, BiFunction<Integer, T, T> replica) {
        this.replica = replica;


        this.primary = replica.apply(-1, primary);
        this.secondary = replica.apply(-1, secondary);
    }

    /**
     * Adds the service node to the standby ring. If a primary node is assigned and differs from the
     * service node, the service node becomes the secondary node.
     * @param serviceNode Proposed service node to be added to the ring.  The service node to be added.
     * @return List containing the primary node
     */
    @Override
    public Collection<T> addServiceNode(T serviceNode) {
        Optional.ofNullable(serviceNode).ifPresent(node -> LOGGER.debugString(() -> "StandbyRing addServiceNode - Adding service node to the ring: "+node));
        // The incoming node is mapped the same way as the stored ones before the comparison;
        // otherwise a node that matches the primary could be taken for a new secondary.
        serviceNode = replica.apply(-1, serviceNode);
        // If primary is null, the secondary is left unchanged and the returned list holds a single
        // null.
        if (primary != null && !primary.equals(serviceNode)) {
            LOGGER.debugString(() -> "Assigning this node as the secondary since the primary node is already assigned and it is not this one.");
            secondary = serviceNode;
        }
        return Collections.singletonList(primary);
    }

    /**
     * Removes the service node from the standby ring by clearing the secondary node.
     * @param serviceNode The service node to be removed.
     * @return Empty list
     */
    @Override
    public Collection<T> removeServiceNode(T serviceNode) {
        LOGGER.debugString(()->"StandbyRing removeServiceNode - Removing service node from the ring: "+serviceNode);
        // Any node passed here clears the secondary, whichever node it is. The primary is never
        // removed.
        secondary = null;
        return Collections.emptyList();
    }

    @Override
    public Set<T> getTertiaryNodes(Object key) {
        return Collections.emptySet();
    }

    /**
     * Returns the primary node and, if assigned, the secondary node.
     * @param key Key on which an operation should be executed
     * @return Primary and secondary nodes for this ring
     */

    @Override
    public List<T> getPrimaryAndSecondaryNodes(Object key)  {
        LOGGER.debugString(() -> "Primary and secondary nodes for key "+key+ " are "+primary+ " and "+Optional.ofNullable(secondary).map(node->node.toString()).orElse("N/A"));
        // The primary always comes first, so callers can treat index 0 as the primary.
        return secondary == null
                ? Collections.singletonList(primary)
                : Arrays.asList(primary, secondary);
    }

    @Override
    public List<T> getRemotes() {
        // Only the secondary counts as remote. This is empty until addServiceNode assigns one.
        return secondary == null ? Collections.emptyList() : Collections.singletonList(secondary);
    }

    @Override
    public SimpleDataSpaceConfig.Mode getMode() {
        return SimpleDataSpaceConfig.Mode.STANDBY;
    }
}
