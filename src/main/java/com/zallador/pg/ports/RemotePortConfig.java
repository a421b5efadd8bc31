/*
 * Describes a remote node by node name, host, port, receiver and replica, and serves both as a
 * dataspace port configuration and as a service node. Host, port and node name carry API
 * documentation annotations, while receiver and replica are excluded from JSON through JsonIgnore.
 * Equality covers all five fields, but the hash uses only two of them.
 */
package com.zallador.pg.ports;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.zallador.pg.datawarp.DataWarpPortConfig;

import io.swagger.annotations.ApiModelProperty;

import java.io.Serializable;
import java.util.Objects;

public class RemotePortConfig implements DataWarpPortConfig, ServiceNode, Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * A shared, mutable instance built with the no-argument constructor: null names, port -1 and
     * replica 0.
     */
    public static final RemotePortConfig LOCAL_NODE = new RemotePortConfig();

    @ApiModelProperty(name = "nodeName", value = "An uuid to uniquely identify a node/cluster")
    private String nodeName;
    @ApiModelProperty(name = "host", value = "Host name or ip address")
    private String host;
    /**
     * Stays -1 unless a constructor or setPort supplies a port.
     */
    @ApiModelProperty(name = "port", value = "GRPC port number")
    private int port = -1;
    @JsonIgnore
    private String receiver;
    /**
     * Defaults to 0 with the no-argument constructor, while the four-argument constructor sets it
     * to -1.
     */
    @JsonIgnore
    private int replica;

    public RemotePortConfig() {
    }

    public RemotePortConfig(final String nodeName, final String host, final int port, final String receiver) {
        this(nodeName, host, port, receiver, -1);
    }

    public RemotePortConfig(final String nodeName, final String host, final int port, final String receiver, final int replica) {
        this.host = host;
        this.port = port;
        this.receiver = receiver;
        this.replica = replica;
        this.nodeName = nodeName;
    }

    public String getHost() {
        return host;
    }

    public void setHost(final String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(final int port) {
        this.port = port;
    }

    public String getReceiver() {
        return receiver;
    }

    public void setReceiver(final String receiver) {
        this.receiver = receiver;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        RemotePortConfig that = (RemotePortConfig) o;
        // All five fields must match. Two configs with the same node name and replica but
        // different ports are unequal, yet they share a hash code.
        return port == that.port && Objects.equals(host, that.host) && Objects.equals(receiver, that.receiver) && Objects.equals(
                replica,
                that.replica) && Objects.equals(
                nodeName,
                that.nodeName);
    }

    @Override
    public int hashCode() {
        // Uses only replica and node name. This stays consistent with equals, because equal
        // objects always agree on those two fields.
        return Objects.hash(replica, nodeName);
    }

    /**
     * Returns the node name of the given config and throws NullPointerException when the config is
     * null.
     */
    public static String getHostId(RemotePortConfig config) {
        return config.getNodeName();
    }

    @Override
    public int getReplica() {
        return replica;
    }

    public void setReplica(final int replica) {
        this.replica = replica;
    }

    @Override
    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(final String nodeName) {
        this.nodeName = nodeName;
    }

    @Override
    public String toString() {
        return "RemotePortConfig{" +
                "nodeName='" + nodeName + '\'' +
                ", host='" + host + '\'' +
                ", port=" + port +
                ", receiver='" + receiver + '\'' +
                ", replica=" + replica +
                '}';
    }
}
