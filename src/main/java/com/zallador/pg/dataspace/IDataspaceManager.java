/*
 * Declares the operations for reading and updating the dataspace listener and ring configuration,
 * reading or generating the simple dataspace configuration, and switching or reporting its mode.
 * It also exposes a bean name and a few string keys for callers.
 */
package com.zallador.pg.dataspace;

import com.zallador.pg.ports.RemotePortConfig;
import com.zallador.pg.spaces.ListenerConfig;
import com.zallador.pg.spaces.SimpleDataSpaceConfig;

import java.util.Collection;

public interface IDataspaceManager {

    String BEAN_NAME = "dataspaceManager";

    String RING = "ring";
    /**
     * Built by appending ".active" to the base key, so this is "ring.active"; LISTENER_ACTIVE is
     * built the same way as "listener.active".
     */
    String RING_ACTIVE = RING + ".active";

    String LISTENER = "listener";
    String LISTENER_ACTIVE = LISTENER + ".active";

    // Mode configuration
    String MODE = "mode";

    void updateListenerConfig(final ListenerConfig update) throws Exception;

    ListenerConfig getListenerConfig();

    void updateRingConfig(final Collection<RemotePortConfig> update) throws Exception;

    Collection<RemotePortConfig> getRingConfig();

    ListenerConfig getListenerConfig(String token);

    Collection<RemotePortConfig> getRingConfig(String token);

    SimpleDataSpaceConfig readActiveSDSConfig();

    SimpleDataSpaceConfig generateNodeName();

    void activate(SimpleDataSpaceConfig.Mode mode) throws Exception;

    SimpleDataSpaceConfig.Mode getMode();
}
