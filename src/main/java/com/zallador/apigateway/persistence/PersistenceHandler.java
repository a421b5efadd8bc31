package com.zallador.apigateway.persistence;

import com.zallador.apigateway.api.model.GatewayEntity;
import com.zallador.apigateway.persistence.query.GatewayQuery;

import java.util.Collection;

/**
 * Stores values of type V under keys of type K in the gateway's data store.
 */
public interface PersistenceHandler<K, V> {

	/**
	 * The value stored under the key, or null.
	 */
	V getEntity(K key);

	/**
	 * Stores the value under the key and returns the stored value.
	 */
	V saveEntity(K key, V value);

	/**
	 * Removes the value under the key and returns it, or null when there was none.
	 */
	V deleteEntity(K key);

	/**
	 * A handler for one kind of gateway entity that can also be searched.
	 */
	interface GatewayPersistenceHandler<K, V> extends PersistenceHandler<K, V> {

		/**
		 * The stored values that match the query.
		 */
		Collection<V> getAllByQuery(GatewayQuery.RootQuery<V> query);
	}

	/**
	 * A handler for a reverse index: each id is filed under several keys.
	 */
	interface MultiGatewayPersistenceHandler<K, V> extends PersistenceHandler<K, V> {

		/**
		 * The ids filed under the key, or null when there are none.
		 */
		Collection<K> getIds(K key);

		/**
		 * Files the id under the keys, recording the node that owns the entry.
		 */
		void addKeys(K id, Collection<K> keys, GatewayEntity.DistributedValue.Node primaryNode);

		/**
		 * Removes the id from the keys.
		 */
		void deleteId(K id, Collection<K> keys);
	}
}
