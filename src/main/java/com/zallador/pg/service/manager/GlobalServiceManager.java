/*
 * Combines several typed service managers behind one ServiceManager. Each addition goes to every
 * delegate whose canHandle accepts the service. Lookups, contains and removal scan the delegates
 * in the Set's iteration order and stop at the first hit. names() chains the delegates' name
 * enumerations and size() sums their counts, so a service accepted by two delegates is listed and
 * counted twice.
 */
package com.zallador.pg.service.manager;

import com.zallador.pg.service.Service;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

@SuppressWarnings("rawtypes")
public class GlobalServiceManager implements ServiceManager {

	/**
	 * The lookup methods ask the delegates in this set's iteration order, so that order decides
	 * which delegate answers first.
	 */
	private Set<ServiceManager<Service>> managers;

	public GlobalServiceManager(Set<ServiceManager<Service>> managers) {
		this.managers = managers;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void add(Service service) {

		// The loop does not stop at the first match: a service whose class fits several delegates
		// is stored in each of them, and one that fits none is dropped without notice.
		for (ServiceManager<Service> manager : managers) {
			if (manager.canHandle(service)) {
				manager.add(service);
			}

		}
	}
	
	@Override
	public Service getByUrl(String path) {
		for (ServiceManager<Service> manager : managers) {
			// A null result means this delegate has no match, so the next one is asked. Null from
			// the whole method means no delegate resolved the path.
			Service service = manager.getByUrl(path);
			if(service != null) {
				return service;
			}

		}

		return null;
	}

	@Override
	public Service get(String name) {
		for (ServiceManager<Service> manager : managers) {
			
			// Asking contains first picks the delegate that actually holds the name, and only that
			// delegate's get result is returned.
			if(manager.contains(name)) {
				return manager.get(name);
			}

		}

		return null;
	}

	@Override
	public boolean contains(String name) {
		for (ServiceManager<Service> manager : managers) {
			if (manager.contains(name)) {
				return true;
			}

		}

		return false;
	}

	@Override
	public Service remove(String name) {
		// Only the first delegate holding the name loses the entry. Copies kept by later delegates
		// stay in place.
		for (ServiceManager<Service> manager : managers) {
			if (manager.contains(name)) {
				return manager.remove(name);
			}

		}

		return null;
	}

	@Override
	public boolean canHandle(Service service) {
		for (ServiceManager<Service> manager : managers) {
			if (manager.canHandle(service)) {
				return true;
			}

		}

		return false;
	}

	@Override
	public Enumeration<String> names() {

		// The enumerations are gathered up front in set order, and the anonymous enumeration below
		// drains them one after another.
		final List<Enumeration<String>> enumerations = new ArrayList<Enumeration<String>>();

		for (ServiceManager<Service> manager : managers) {

			enumerations.add(manager.names());
		}
		Enumeration<String> enumeration = new Enumeration<String>() {

			@Override
			public boolean hasMoreElements() {
				for (Enumeration<String> enumeration : enumerations) {
					if (enumeration.hasMoreElements()) {
						return true;
					}
				}
				return false;
			}

			@Override
			public String nextElement() {

				// The next name always comes from the first enumeration that still has elements.
				// For delegates holding {a, b} and {c}, the order is a, b, c.
				for (Enumeration<String> enumeration : enumerations) {
					if (enumeration.hasMoreElements()) {
						return enumeration.nextElement();
					}

				}

				throw new NoSuchElementException();
			}
		};

		return enumeration;
	}

	@Override
	public int size() {
		int size = 0;

		for (ServiceManager<Service> manager : managers) {
			size += manager.size();
		}
		return size;
	}

}
