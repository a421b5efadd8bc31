package com.zallador.pg.pgmen.cache;

/**
 * An object that carries a lock key.
 *
 */
public interface Lockable
{
	/**
	 * Get the lock key of this object.
	 *
	 * @return	lock key, or null if not locked
	 */
	public String getLockKey();

	/**
	 * Set the lock key for this object.
	 *
	 * @param lockKey	lock key, or null
	 */
	public void setLockKey(String lockKey);
}
