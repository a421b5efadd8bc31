/*
 * Keeps, per service name, the names of its registered consumers in an Ehcache cache reached
 * through a shared helper, storing each value as a DOM Document that namesToDoc and docToNames
 * convert to and from RegisteredConsumerNames. Reads run inside the helper's read lock and writes
 * inside its write lock, both keyed by the service name. So the read-merge-write in add and the
 * read-subtract-write in remove happen under one key lock. Listener and open/close calls pass
 * straight through to the helper.
 */
package com.zallador.pg.pgmen.cache.ehcache;

import com.zallador.pg.consumers.RegisteredConsumerNames;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.pgmen.cache.EntryListenerCallOut;
import com.zallador.pg.pgmen.cache.GenericEntryListener;
import com.zallador.pg.pgmen.cache.RegisteredConsumerNamesCache;
import com.zallador.pg.util.CollectionUtils;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

import org.w3c.dom.Document;

public class EhRegisteredConsumerNamesCache extends RegisteredConsumerNamesCache {

	public static final String CACHE_NAME = "RegisteredConsumerNamesCache";
	private EhcacheCacheImplementationBase helper;

	public EhRegisteredConsumerNamesCache(CacheManager cacheManager) {
		helper = new EhcacheCacheImplementationBase(cacheManager, CACHE_NAME);
	}
		
	@Override
	public RegisteredConsumerNames get(final String inSvcName) {
		// A one-element array lets the anonymous operation hand back its result, since a captured
		// local must be final; it stays null for a null or empty name or when nothing is cached.
		final RegisteredConsumerNames [] rcn = new RegisteredConsumerNames[] {null};
		if (CollectionUtils.neitherNullNorEmpty(inSvcName)) {
			helper.executeWithReadLock(new KeyedOperation<String>(inSvcName){
					@Override
					public void run() {
						rcn[0] = doGet(inSvcName);
					}
			});
		}
		return rcn[0];
	}
	
	/**
	 * Returns null when the key is absent or the stored value is not a Document; get and doRemove
	 * call it inside a lock.
	 */
	protected RegisteredConsumerNames doGet(final String inSvcName) {
		RegisteredConsumerNames rcn = null;
		Element element = helper.getCache().get(inSvcName);
		if (element != null) {
			Serializable serial = element.getValue();
			if (serial instanceof Document) {
				Document document = (Document)serial;
				rcn = docToNames(document);
			}
		}
		return rcn;
	}
	
	@Override
	public void addRegisteredConsumers(final RegisteredConsumerNames inNames) {
		if (inNames != null) {
			helper.executeWithWriteLock(new KeyedOperation<String>(inNames.getServiceName()){
				@Override
				public void run() {
					doAddRegisteredConsumer(inNames);
				}
		    });
		}
	}

	/**
	 * Runs under the write lock on the service name, so the existing entry cannot change between
	 * this read and the put below. The incoming object itself gets the old names added before it
	 * is written, so the caller's object ends up holding the merged set.
	 */
	protected void doAddRegisteredConsumer(final RegisteredConsumerNames inNames) {
		Element elemInCache = helper.getCache().get(inNames.getServiceName());
		// if it is already there, combine before re-writing
		if (elemInCache != null) {
			RegisteredConsumerNames oldRcn = docToNames((Document)elemInCache.getValue());
			if (oldRcn != null) {
				inNames.addConsumerNames(oldRcn.getConsumerNames());
			}
		}
		putInCache(inNames);				
	}
	
	@Override
	public Collection<String> listServiceNames() {
		Collection<String> names = new HashSet<String>();
		// Reads the keys without taking any helper lock; a null or empty key list yields an empty
		// set.
		final List<String> keys = helper.getCache().getKeys();
		if ( (keys != null) &&  ! keys.isEmpty()) {
			for (Object key : keys) {
				names.add(key.toString()); // keys should be Strings, but...
			}
		}
		return names;
	}
	
	
	@Override
	public void replaceRegisteredConsumers(final RegisteredConsumerNames inNames) {
		if (inNames != null) {
			final String serviceName = inNames.getServiceName();
			helper.executeWithWriteLock(new KeyedOperation<String>(serviceName){
				@Override
				public void run() {
					doReplace(inNames, serviceName);
				}
		    });
		}
	}
	
	/**
	 * Ehcache replace only stores when the key already exists, so replacing a service that is not
	 * cached leaves it absent rather than adding it.
	 */
	protected void doReplace ( RegisteredConsumerNames inNames, final String serviceName) {
		Document newDoc = namesToDoc(inNames);
		Element newEl = new Element(serviceName, newDoc);
		helper.getCache().replace(newEl);
	
	}

	
	@Override
	public void removeRegisteredConsumers(final  RegisteredConsumerNames inNames) {
		if (inNames != null)
			removeRcn(inNames);
	}

	protected void removeRcn(final RegisteredConsumerNames inNames) {
		helper.executeWithWriteLock(new KeyedOperation<String>(inNames.getServiceName()){
			@Override
			public void run() {
				doRemove(inNames);
			}
	    });
	}
	
	/**
	 * Example: cached {A,B,C} minus {B} rewrites the entry as {A,C} through doReplace, while minus
	 * {A,B,C} leaves nothing and drops the whole key. The subtraction is applied to the collection
	 * obtained from the decoded entry, not to the cache directly.
	 */
	private void doRemove(final RegisteredConsumerNames inNames) {
		String svcName = inNames.getServiceName();
		RegisteredConsumerNames oldNames = doGet(svcName);
		if (oldNames == null) { // nothing registered for this service
			return;
		}
		Collection<String> oldConsumerNames = oldNames.getConsumerNames();
		Collection<String> namesToRemove = inNames.getConsumerNames();
		oldConsumerNames.removeAll(namesToRemove);
		if (oldConsumerNames.size() == 0) { // no consumer names, get rid of entire element
			doRemove(svcName);
		} else {
			RegisteredConsumerNames newNames = new RegisteredConsumerNames(svcName);
			newNames.addConsumerNames(oldConsumerNames);
			doReplace(newNames, svcName);
		}
	}
	
	@Override
	public void removeRegisteredConsumers(final String inSvcName) {
		if (neitherNullNorEmpty(inSvcName)) 
			removeRcn(inSvcName);
	}

	/**
	 * Removes the service's whole entry regardless of which consumers it holds.
	 */
	protected void removeRcn(String serviceName) {
		helper.executeWithWriteLock(new KeyedOperation<String>(serviceName){
			@Override
			public void run() {
				doRemove(serviceName);
			}
	    });
	}
	
	private void doRemove(final String serviceName) {
		helper.getCache().remove(serviceName);
	}

	
	/**
	 * Goes through get, so the lookup takes the read lock.
	 */
	@Override
	protected RegisteredConsumerNames getObjectFor(String inSvcName) {
		final RegisteredConsumerNames names = 
				(CollectionUtils.neitherNullNorEmpty(inSvcName)) 
				? get(inSvcName)
						: null;
				return names;
	}
	
	@Override
	protected void putInCache(RegisteredConsumerNames inNames) {
		// A null document skips the put entirely; callers such as doAddRegisteredConsumer already
		// hold the write lock.
		final Document document = namesToDoc(inNames);
		if (document != null) {
			helper.getCache().put(new Element(inNames.getServiceName(), document));
		}
	}
	
	@Override
	protected void removeFromCache(String inSvcName) {
		// Takes the write lock itself, unlike putInCache, which writes directly.
		removeRcn(inSvcName);
	}

	@Override
	public void open() {
		helper.open();
	}

	@Override
	public void close() {
		helper.close();
	}

	@Override
	public GenericEntryListener addCacheListener(EntryListenerCallOut inCode) {
		return helper.addCacheListener(inCode);
	}

	void addListener(CacheEventListener inListener) {
		helper.addListener(inListener);
	}
	
	@Override
	public void removeCacheListener(GenericEntryListener inListener) {
		helper.removeCacheListener(inListener);
	}

}
