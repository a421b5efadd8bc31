package com.zallador.pg.ports.ring;

import com.zallador.pg.spaces.SimpleDataSpaceConfig;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * The ActiveRing interface defines the methods required for managing a generic template of an Active Ring.
 *
 * @param <T> The type of service nodes in the Active Ring.
 */
public interface ActiveRing<T> {

    /**
     * Adds a service node to the Active Ring.
     *
     * @param serviceNode The service node to be added.
     * @return The collection of service nodes affected by the addition of the node.
     */
    Collection<T> addServiceNode(T serviceNode);

    /**
     * Removes a service node from the Active Ring.
     *
     * @param serviceNode The service node to be removed.
     * @return The collection of service nodes affected by the removal of the node.
     */
    Collection<T> removeServiceNode(T serviceNode);

    /**
     * Retrieves the tertiary nodes associated with a given key.
     *
     * @param key The key used to identify the tertiary nodes.
     * @return The set of tertiary nodes associated with the key.
     */
    Set<T> getTertiaryNodes(Object key);

    /**
     * Retrieves the primary and secondary nodes associated with a given key.
     *
     * @param key The key used to identify the primary and secondary nodes.
     * @return The list of primary and secondary nodes associated with the key.
     */
    List<T> getPrimaryAndSecondaryNodes(Object key);

    /**
     * Retrieves a collection of remote nodes in the Active Ring.
     *
     * @return A collection of remote nodes.
     */
    List<T> getRemotes();

    /**
     * Returns the mode of the Active Ring.
     *
     * @return The mode of the Active Ring.
     */
    SimpleDataSpaceConfig.Mode getMode();

    /**
     * Represents a hash function used in the Active Ring.
     */
    interface HashFunction {

        /**
         * Calculates the hash value for a given key.
         *
         * @param key The key to be hashed.
         * @return The hash value for the provided key.
         */
        int hash(Object key);

    }
}
