package com.zallador.apigateway.api.model;

import java.io.Serializable;

/**
 * An object the gateway stores and replicates under its entity id.
 */
public interface GatewayEntity {

	String getEntityId();

	/**
	 * A value that is kept on one primary node of the ring.
	 */
	interface DistributedValue {

		Node getPrimaryNode();

		void setPrimaryNode(Node primaryNode);

		/**
		 * A node of the ring: its host id and replica number.
		 */
		class Node implements Serializable {

			private static final long serialVersionUID = 1L;

			private String hostId;
			private int replica;

			public Node() {
			}

			public Node(String hostId, int replica) {
				this.hostId = hostId;
				this.replica = replica;
			}

			public String getHostId() {
				return hostId;
			}

			public void setHostId(String hostId) {
				this.hostId = hostId;
			}

			public int getReplica() {
				return replica;
			}

			public void setReplica(int replica) {
				this.replica = replica;
			}

			@Override
			public String toString() {
				return hostId + ":" + replica;
			}
		}
	}

	/**
	 * An entity kept on its primary node. Other data centres get its shell object in its place.
	 */
	interface DistributedEntity extends GatewayEntity, DistributedValue {

		/**
		 * True for a shell object, which stands in for the entity and is not cached.
		 */
		default boolean isShell() {
			return false;
		}

		/**
		 * The object written to the other data centres; by default the entity itself.
		 */
		default Object getShellObject() {
			return this;
		}
	}
}
