/*
 * Gives caches no-op open and close defaults that implementers may override.
 */
package com.zallador.pg.pgmen.cache;

public interface CacheOperations
{
	default void open()
	{
	}
	
	default void close()
	{
	}
}
