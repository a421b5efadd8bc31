package com.zallador.pg.pgmen.cache;

import java.io.Serializable;

/**
 * A generic operation that is executed with a specified key
 * @param <K> the type of key
 */
public abstract class KeyedOperation<K extends Serializable> {

	/**
	 * Performs the operation for the key given at construction.
	 */
	public abstract void run();
	
	K key;

	public KeyedOperation(K key) {
		super();
		this.key = key;
	}

	/**
	 * Returns the key
	 * @return the key
	 */
	public K getKey() {
		return key;
	}
	
    
}
