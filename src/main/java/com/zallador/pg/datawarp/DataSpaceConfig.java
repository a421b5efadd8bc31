package com.zallador.pg.datawarp;

import com.zallador.pg.ports.RemotePortConfig;

import java.util.Collection;

/**
 * Settings of one dataspace node: its name, its lease term and the remote nodes it knows.
 */
public interface DataSpaceConfig {

    /**
     * @return name of this dataspace node
     */
    String getNodeName();

    /**
     * @return lease term in interval
     */
    long getLeaseTerm();

    /**
     * @return collection of remotes in dataspace
     */
    Collection<RemotePortConfig> getRemotes();
}
