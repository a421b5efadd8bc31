package com.zallador.pg.ports.ring;

import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.spaces.SimpleDataSpaceConfig;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Active ring for gateway running in standalone mode. The local node will be returned
 * for all operations on the standalone ring
 */
public class Standalone implements ActiveRing<RemotePortConfig> {

    /**
     * The only node this ring ever hands out. It is returned for every key and is never treated as
     * a remote.
     */
    private RemotePortConfig localNode;

    public Standalone(RemotePortConfig localNode) {
        this.localNode = localNode;
    }

    /**
     * Does NOT add any nodes
     * @param serviceNode
     * @return Empty list will be returned in this case
     */
    @Override
    public Collection<RemotePortConfig> addServiceNode(RemotePortConfig serviceNode) {
        return Collections.emptyList();
    }

    /**
     * In standalone mode this method has no effect as the local node will always
     * be added and not removed from the ring.
     * @param serviceNode
     * @return Empty list will be returned in this case
     */
    @Override
    public Collection<RemotePortConfig> removeServiceNode(RemotePortConfig serviceNode) {
        return Collections.emptyList();
    }

    /**
     * Standalone mode has no tertiary nodes, so this is empty for every key.
     */
    @Override
    public Set<RemotePortConfig> getTertiaryNodes(Object key) {
        return Collections.emptySet();
    }

    /**
     * Will return the local node as the primary node.
     * As there is only one node in the ring this will return a list
     * with the single node.
     * @param key Key on which an operation should be executed
     * @return List of primary and secondary nodes on this ring
     */
    @Override
    public List<RemotePortConfig> getPrimaryAndSecondaryNodes(Object key)  {
        //For standalone mode, there will be only one node
        return Collections.singletonList(localNode);
    }

    /**
     * The local node is not a remote, so callers see no peers to send data to.
     */
    @Override
    public List<RemotePortConfig> getRemotes() {
        return Collections.emptyList();
    }

    @Override
    public SimpleDataSpaceConfig.Mode getMode() {
        return SimpleDataSpaceConfig.Mode.STANDALONE;
    }
}
