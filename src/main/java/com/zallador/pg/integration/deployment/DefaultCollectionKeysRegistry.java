/*
 * Implements ICollectionKeysRegistry as an empty registry: both counts return zero and both set
 * queries return a fresh empty HashSet, so no state is held and call order does not matter.
 */
package com.zallador.pg.integration.deployment;

import java.util.HashSet;
import java.util.Set;

public class DefaultCollectionKeysRegistry
		implements ICollectionKeysRegistry {

	/**
	 * Protected, so only this package or subclasses can create instances.
	 */
	protected DefaultCollectionKeysRegistry() {
	}

	private void init() {
	}

	private void shutdown() {
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.integration.deployment.ICollectionKeysRegistry#collectionKeysCount()
	 */
	@Override
	public int collectionKeysCount() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.integration.deployment.ICollectionKeysRegistry#collectionKeysCount(java.lang.String)
	 */
	@Override
	public int collectionKeysCount(String inSvcName) {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.integration.deployment.ICollectionKeysRegistry#keysForService(java.lang.String)
	 */
	@Override
	public Set<String> keysForService(String inSvcName) {
		// A new set on each call, so a caller adding to it changes nothing held here.
		return new HashSet<String>();
	}

	/* (non-Javadoc)
	 * @see com.zallador.pg.integration.deployment.ICollectionKeysRegistry#servicesWithKeys()
	 */
	@Override
	public Set<String> servicesWithKeys() {
		return new HashSet<String>();
	}


}
