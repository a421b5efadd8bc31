/*
 * Sorted TreeMap that also holds a lock key string through the Lockable getter and setter; the key
 * stays null until setLockKey is called.
 */
package com.zallador.pg.pgmen.collectors;

import com.zallador.pg.pgmen.cache.Lockable;

import java.io.Serializable;
import java.util.TreeMap;

/**
 *
 * metric accumulator map
 * 
 */
public class MacMap<K, V> extends TreeMap<K, V> implements Serializable, Lockable {

	/** serial version id is default */
	private static final long serialVersionUID = 1L;


	private String _lockKey = null;
	
	@Override
	public String getLockKey() {
		return _lockKey;
	}

	@Override
	public void setLockKey(String lockKey) {
		this._lockKey = lockKey;
	}
	
}
