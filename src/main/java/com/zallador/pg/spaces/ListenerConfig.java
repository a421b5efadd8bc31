package com.zallador.pg.spaces;

import com.zallador.pg.ports.RemotePortConfig;

import java.io.Serializable;
import java.util.Objects;

/**
 * The local listener configuration of a {@link SimpleDataSpace}: the gRPC port on which this node
 * accepts the other nodes' connections, and under which node name it is known to them.
 */
public class ListenerConfig implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The listener of this node, null until it is configured.
	 */
	private RemotePortConfig listener;

	public RemotePortConfig getListener() {
		return this.listener;
	}

	public void setListener(RemotePortConfig listener) {
		this.listener = listener;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		return Objects.equals(this.listener, ((ListenerConfig) o).listener);
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.listener);
	}

	@Override
	public String toString() {
		return "ListenerConfig{ listener = " + this.listener + " }";
	}
}
