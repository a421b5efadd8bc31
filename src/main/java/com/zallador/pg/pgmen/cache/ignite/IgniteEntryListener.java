/*
 * Forwards Ignite cache events for one named cache to the inherited callout, and classes each
 * event by which values it carries.
 */
package com.zallador.pg.pgmen.cache.ignite;

import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;

import org.apache.ignite.events.CacheEvent;
import org.apache.ignite.lang.IgnitePredicate;

public class IgniteEntryListener extends GenericEntryListener implements IgnitePredicate<CacheEvent>{

	private static final long serialVersionUID = 1L;
	
	private String cacheName;
	
	protected IgniteEntryListener(EntryListenerCallOut inCode, String cacheName) {
		super(inCode);
		this.cacheName = cacheName;
	}

	@Override
	public boolean apply(CacheEvent e) {
		if (cacheName.equals(e.cacheName())) {
			// An event with both values is an update, one with only a new value is an insert, and
			// one with only an old value is a delete; an event with neither is dropped.
			if(e.hasNewValue() && e.hasOldValue())
				listenerCode.elementUpdated(e.key(), e.newValue());
			else if(e.hasNewValue())
				listenerCode.elementInserted(e.key(), e.newValue());
			else if(e.hasOldValue())
				listenerCode.elementDeleted(e.key(), e.oldValue());
		}
		// Returning true keeps the listener subscribed, including after events from other caches.
		return true;
	}
}
