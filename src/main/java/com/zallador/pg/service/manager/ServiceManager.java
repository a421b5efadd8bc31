/*
 * Contract for a registry of services keyed by name that also resolves services by URL path.
 * canHandle tells a composite which registry takes a service.
 */
package com.zallador.pg.service.manager;

import com.zallador.pg.service.Service;

import java.util.Enumeration;

public interface ServiceManager<T extends Service> {

	public void add(T service);

	public T getByUrl(String path);
	
	public T get(String name);

	public boolean contains(String name);

	public T remove(String name);

	public boolean canHandle(Service type);

	public Enumeration<String> names();

	public int size();

}
