/*
 * Pairs an abstract run action with the key it was built for, returned by getKey.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import java.io.Serializable;

public abstract class KeyedOperation<K extends Serializable> {
    K key;
    public abstract void run();
    public KeyedOperation(K key) {
        this.key = key;
    }
    
    public K getKey() {
        return key;
    }
}
