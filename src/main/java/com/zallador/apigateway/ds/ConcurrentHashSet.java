/*
 * Implements a set by keeping each element as a key of a ConcurrentHashMap with Boolean.TRUE as
 * the value; AbstractSet builds the remaining set methods on these overrides.
 */
package com.zallador.apigateway.ds;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A thread-safe set backed by a {@link ConcurrentHashMap}; its iterators never throw
 * ConcurrentModificationException.
 *
 * @param <E> the element type
 */
public class ConcurrentHashSet<E> extends AbstractSet<E> implements Set<E>, Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * ConcurrentHashMap refuses null keys, so add, remove or contains with null throws
	 * NullPointerException.
	 */
	private final ConcurrentHashMap<E, Boolean> map = new ConcurrentHashMap<>();

	public ConcurrentHashSet() {
	}

	public ConcurrentHashSet(Collection<? extends E> elements) {
		addAll(elements);
	}

	@Override
	public boolean add(E element) {
		// put returns null only for a new key, so adding a duplicate returns false.
		return map.put(element, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object element) {
		return map.remove(element) != null;
	}

	@Override
	public boolean contains(Object element) {
		return map.containsKey(element);
	}

	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public void clear() {
		map.clear();
	}
}
