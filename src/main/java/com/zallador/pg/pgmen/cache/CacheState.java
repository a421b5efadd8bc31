package com.zallador.pg.pgmen.cache;

import java.io.Serializable;

/**
 * Represent the states of the Cluster Status Cache for Policy Gateway Mediator
 * Enterprise.
 * <p>
 * Describes the progression of the cache from beginning to end through all the steps of creation, updates, and removing data.
 *
 */
public enum CacheState implements Serializable {
    /** Describes the creation of the new cache. */
    INITIALIZING,
    /** Describes the time between update timers and these operations. */
    RUNNING,
    /** Describes the process of services and consumer information caching. */
    UPDATING,
    /** Describes the state after removing the cache and the cache store. */
    BLANK
}
