/*
 * Minimal node identity made of a node name and a replica number.
 */
package com.zallador.pg.ports;

public interface ServiceNode {
    String getNodeName();

    int getReplica();
}
