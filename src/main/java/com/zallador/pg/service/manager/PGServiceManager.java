/*
 * Stores services of one class family by name in a concurrent map and mirrors each addition and
 * removal into a path trie. URL lookups go through a separately injected REST service finder.
 * canHandle admits a service whose runtime class is the configured type or a subclass of it. The
 * trie and the finder must be set through their setters before add, remove or getByUrl is called,
 * since those methods use them directly.
 */
package com.zallador.pg.service.manager;

import com.zallador.pg.dispatch.PGServicePathTrie;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.service.PGRestServiceFinder;
import com.zallador.pg.service.Service;
import com.zallador.pg.service.ServiceFinderMatch;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Enumeration;
import java.util.concurrent.ConcurrentHashMap;

public class PGServiceManager<T extends Service> implements ServiceManager<T> {
    private static final PGLoggingResources LOG_RES = new PGLoggingResources(PGServiceManager.class, PGLoggingResources.LoggingFacility.CORE_RUNTIME);
    
    private static final WmJournalLogger logger = LOG_RES.logger();

	/**
	 * canHandle tests against this class, which is fixed at construction.
	 */
	private final Class<T> type;
	
	/**
	 * The map is keyed by getName(), so a second add with the same name replaces the earlier map
	 * entry.
	 */
	private ConcurrentHashMap<String, T> services;
	
	private PGServicePathTrie serviceTree;
	
	private PGRestServiceFinder serviceFinder;
	
	public PGServiceManager(Class<T> type) {
		this.type = type;
		services = new ConcurrentHashMap<String, T>();
	}
	

	@Override
	public void add(T service) {
		String name = service.getName();
		// The map entry is written first, then the trie receives the display name, name, both
		// versions and the URL.
		services.put(name, service);
		getServiceTree().addToTrie(service.getDisplayName(),
                                    service.getName(),
                                    service.getDisplayVersion(),
                                    service.getSystemVersion(),
                                    service.getUrl());

	}
	
	@Override
	public boolean canHandle(Service service) {

		// isAssignableFrom accepts the exact type and any subclass, so a manager built for Service
		// itself accepts every service.
		return type.isAssignableFrom(service.getClass());
	}

	@Override
	public boolean contains(String name) {

		return services.containsKey(name);
	}

	@Override
	public T get(String name) {
		return services.get(name);
	}

	@Override
	public T getByUrl(String path) {
		// The finder maps the path to a service key. A null key yields null, and any other key is
		// resolved through this manager's own map.
		ServiceFinderMatch match = getServiceFinder().findServiceFromURL(path);
		String name  = match.getServiceKey();
		
		return name == null ? null : get(name);
	}

	@Override
	public Enumeration<String> names() {

		// These are the live keys of the concurrent map; iterating them while services are added
		// or removed does not throw.
		return services.keys();
	}

	@Override
	public T remove(String key) {
		// The stored service is read first because the trie removal needs its display name,
		// display version and URL, which the key alone does not provide.
		Service service = services.get(key);
	    getServiceTree().removeFromTrie(service.getDisplayName(), service.getDisplayVersion(), service.getUrl());

		return services.remove(key);
	}
	
	@Override
	public int size() {

		return services.size();
	}


	public void setServiceTree(PGServicePathTrie serviceTree) {
		this.serviceTree = serviceTree;
	}


	public PGServicePathTrie getServiceTree() {
		return serviceTree;
	}


	public void setServiceFinder(PGRestServiceFinder serviceFinder) {
		this.serviceFinder = serviceFinder;
	}


	public PGRestServiceFinder getServiceFinder() {
		return serviceFinder;
	}

}
