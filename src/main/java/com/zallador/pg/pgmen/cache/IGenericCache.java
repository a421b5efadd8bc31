/*
 * String-keyed cache of V values with optional per-entry TTL in seconds, expiry checks and
 * field-equality queries that return keys.
 */
package com.zallador.pg.pgmen.cache;

import java.util.List;

public interface IGenericCache<V> {

    List<String> getKeys();

    V get(String key);

    boolean containsKey(String key);

    default void put(String key, V value){
        put(key, value, null /*TTL in seconds*/);
    }
    
    void put(String key, V value, Integer ttlSeconds);

    /**
     * Stores only when get finds a value; get and put are separate calls, not one atomic step.
     */
    default V replace(String key, V value){
        V previousValue = get(key);
        if(previousValue != null){
            put(key, value);
        }
        return previousValue;
    }

    boolean remove(String key);

    boolean isExpired(String key);

    List<String> executeEqualsQuery(String field, String value);
}
