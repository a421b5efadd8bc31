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
import java.util.List;
import java.util.Set;

/**
 * The BroadcastRing class represents a type of active ring where all service nodes are considered as remote nodes.
 * Apart from getRemotes and getMode, the methods from the ActiveRing interface only return empty collections.
 * This class is designed for scenarios where there are only broadcast nodes and no partitioning is required.
 *
 * @param <T> The type of ServiceNode that is used in this ActiveRing.
 */
public class BroadcastRing<T extends ServiceNode> implements ActiveRing<T> {

    private final static ILoggingResources LOG_RES =
            ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(
                    BroadcastRing.class, ILoggerProvider.LoggingFacility.DATASPACE);
    private final static ILogger LOGGER = LOG_RES.logger();
    private List<T> remotes;

    /**
     * Constructs a BroadcastRing instance with the provided collection of remote service nodes.
     *
     * @param remotes The collection of remote service nodes to be included in the BroadcastRing.
     */
    public BroadcastRing(Collection<T> remotes) {
        // Copies the nodes so later changes to the caller's collection are not seen; null gives an
        // immutable empty list.
        this.remotes = remotes == null ? Collections.emptyList() : new ArrayList<>(remotes);
        LOGGER.traceString(() -> "BroadcastRing instantiated with remotes: " + this.remotes);
    }

    /**
     * Membership is fixed at construction: adding or removing is a no-op that reports no affected
     * nodes.
     */
    @Override
    public Collection<T> addServiceNode(T serviceNode) {
        return Collections.emptyList();
    }

    @Override
    public Collection<T> removeServiceNode(T serviceNode) {
        return Collections.emptyList();
    }

    @Override
    public Set<T> getTertiaryNodes(Object key) {
        return Collections.emptySet();
    }

    /**
     * No node is ever primary or secondary, so ports that route by key reach nothing here; only
     * getRemotes yields nodes.
     */
    @Override
    public List<T> getPrimaryAndSecondaryNodes(Object key) {
        return Collections.emptyList();
    }

    @Override
    public List<T> getRemotes() {
        // Returns the internal list itself, not a copy.
        return remotes;
    }

    @Override
    public SimpleDataSpaceConfig.Mode getMode() {
        return SimpleDataSpaceConfig.Mode.BROADCAST;
    }

}
