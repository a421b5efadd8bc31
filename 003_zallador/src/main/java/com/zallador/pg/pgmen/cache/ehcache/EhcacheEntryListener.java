/*
 * Adapts Ehcache cache events to the EntryListenerCallOut held in the inherited listenerCode. Put,
 * update and remove events pass the element's key and value on to the callout. Expiry, eviction
 * and remove-all events are only logged with the cache name and key. The forwarded events reject a
 * null element, while the logged ones accept a null cache or element.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

public class EhcacheEntryListener extends GenericEntryListener implements CacheEventListener
{
    public EhcacheEntryListener(EntryListenerCallOut inCode)
    {
        super(inCode);
    }

    public void open() {}

    @Override
    public void dispose() {}

    @Override
    public EhcacheEntryListener clone() throws CloneNotSupportedException
    {
        return (EhcacheEntryListener) super.clone();
    }

    @Override
    public void notifyElementRemoved(Ehcache inCache, Element inElem)
    {
        // A null element has no key or value to forward, so it is refused with
        // IllegalArgumentException instead of reaching the callout as nulls.
        if (inElem == null)
            throw new IllegalArgumentException();

        listenerCode.elementDeleted(inElem.getKey(), inElem.getValue());
    }

    @Override
    public void notifyElementPut(Ehcache inCache, Element inElem)
    {
        if (inElem == null)
            throw new IllegalArgumentException();

        listenerCode.elementInserted(inElem.getKey(), inElem.getValue());
    }

    @Override
    public void notifyElementUpdated(Ehcache inCache, Element inElem)
    {
        if (inElem == null)
            throw new IllegalArgumentException();

        listenerCode.elementUpdated(inElem.getKey(), inElem.getValue());
    }

    @Override
    public void notifyElementExpired(Ehcache inCache, Element inElem)
    {
        // Expired elements are not passed to the callout; the event only produces an info log
        // entry naming the event, the cache and the key.
        Object[] params  = new Object[] {"notifyElementExpired", extractCacheName(inCache), extractKey(inElem)};
        LOG_RES.logger().info("0010.0082", params);
    }

    @Override
    public void notifyElementEvicted(Ehcache inCache, Element inElem)
    {
        // Eviction is treated like expiry: logged with the same message code and not forwarded.
        Object[] params  = new Object[] {"notifyElementEvicted", extractCacheName(inCache), extractKey(inElem)};
        LOG_RES.logger().info("0010.0082", params);
    }

    @Override
    public void notifyRemoveAll(Ehcache inCache)
    {
        Object[] params  = new Object[] {extractCacheName(inCache)};
        LOG_RES.logger().info("0010.0077", params);
    }

    private String extractCacheName(Ehcache inCache)
    {
        // Both extract helpers return null for null input, so the logging paths never throw on a
        // missing cache or element.
        return (inCache == null) ? null : inCache.getName();
    }

    private Object extractKey(Element inElem)
    {
        return (inElem == null) ? null : inElem.getKey();
    }
}
