package com.zallador.pg.pgmen.cache;

/**
 * Both methods default to no-ops, so implementations override only what they need.
 */
public interface CacheOperations {
	/**
	 * Default: No-op.
	 */
	default void close()
	{
	}

	/**
	 * Default: No-op.
	 */
	default void open()
	{
	}
}
