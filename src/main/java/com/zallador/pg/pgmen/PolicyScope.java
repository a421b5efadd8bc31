package com.zallador.pg.pgmen;

import java.io.Serializable;

/**
 * Enumeration policy scope.
 */
public enum PolicyScope implements Serializable {
    
    /**
     * Service scope
     */
    Service,
    
    /**
     * CollectionKey scope
     */
    CollectionKey,

    /**
     * Subscription quota scope
     */
    Subscription_Quota

}
