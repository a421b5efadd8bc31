/*
 * Callback for cache entry deletion, insertion and update, each given the key and value.
 */
package com.zallador.pg.pgmen.cache;

public interface EntryListenerCallOut {

    public void elementDeleted(Object key, Object value);
    public void elementInserted(Object key, Object value);
    public void elementUpdated(Object key, Object value);
    
}
