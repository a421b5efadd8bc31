package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

/**
 * Passes Ehcache entry events to the EntryListenerCallOut given at construction. Only put, update
 * and remove reach it; the other events are only logged.
 */
public class EhcacheEntryListener extends GenericEntryListener implements CacheEventListener {

	public EhcacheEntryListener(EntryListenerCallOut inCode) {
		super(inCode);
	}

	public void open() {
		// no initialization needed by default
	}

	public void dispose() {
		// no disposition needed by default
	}

	/**
	 * 
	 * Create and return a copy of this object.
	 */
	@Override
	public Object clone() throws CloneNotSupportedException {
		// CacheEventListener declares clone; this one delegates to the superclass.
		return super.clone();
	}

	/**
	 * 
	 * Let listenerCode know that an element has just been removed.
	 */
	public void notifyElementRemoved(Ehcache inCache, Element inElem) {
		// A null element has no key to report, so it is rejected instead of being passed on as a
		// null key.
		if (inElem == null)
			throw new IllegalArgumentException();

		// Element.getValue requires a Serializable value and throws for other values, unlike
		// getObjectValue.
		listenerCode.elementDeleted(inElem.getKey(), inElem.getValue());
	}

	/**
	 * 
	 * Let listenerCode know that an element has just been added.
	 */
	public void notifyElementPut(Ehcache inCache, Element inElem) {
		if (inElem == null)
			throw new IllegalArgumentException();

		listenerCode.elementInserted(inElem.getKey(), inElem.getValue());

	}

	/**
	 * 
	 * Let listenerCode know that an element has just been updated.
	 */
	public void notifyElementUpdated(Ehcache inCache, Element inElem) {
		if (inElem == null)
			throw new IllegalArgumentException();

		listenerCode.elementUpdated(inElem.getKey(), inElem.getValue());
	}

	/**
	 * Only logs the notification; listenerCode is not informed.
	 */
	public void notifyElementExpired(Ehcache inCache, Element inElem) {
		// Expiry and eviction share message "0010.0082". The extract helpers allow a null cache or
		// element here.
		Object[] params = { "notifyElementExpired", extractCacheName(inCache), extractKey(inElem) };
		LOG_RES.logger().info("0010.0082", params);
	}

	/**
	 * Only logs the notification; listenerCode is not informed.
	 */
	public void notifyElementEvicted(Ehcache inCache, Element inElem) {
		Object[] params = { "notifyElementEvicted", extractCacheName(inCache), extractKey(inElem) };
		LOG_RES.logger().info("0010.0082", params);
	}

	/**
	 * Only logs the notification; listenerCode is not informed.
	 */
	public void notifyRemoveAll(Ehcache inCache) {
		Object[] params = { extractCacheName(inCache) };
		LOG_RES.logger().info("0010.0077", params);
	}

	/**
	 * Null-safe, because the logging callbacks do not check their arguments.
	 */
	private String extractCacheName(Ehcache inCache) {
		return inCache == null ? null : inCache.getName();
	}

	private Object extractKey(Element inElem) {
		return inElem == null ? null : inElem.getKey();
	}
}
