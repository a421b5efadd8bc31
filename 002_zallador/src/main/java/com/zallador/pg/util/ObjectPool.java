package com.zallador.pg.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A generic Object Pool implementation. The pool is created with an initial
 * size. The default size can be 0. When objects are gotten from the pool back,
 * if there are no more objects in the pool, a batch of growth size are created
 * in the pool for the new object to be retrieved. All creation and recycling
 * work is communicated back to the managing pool through abstract methods.
 */
public abstract class ObjectPool<E> {

	/**
	 * One slot shared by every pool type; registering replaces the previous pool.
	 */
	static ObjectPool _me = null;
	int _initialSize = 10;
	int _growthSize = 10;
	ArrayList<E> _pool = null;

	/**
	 * Creates the pool and fills it with the initial number of members.
	 * 
	 * @param initialSize
	 *            The initial size of the pool.
	 * @param growthSize
	 *            the growth size to use when expanding pool
	 */
	public ObjectPool(int initialSize, int growthSize) {
		_initialSize = initialSize;
		_growthSize = growthSize;
		_pool = new ArrayList<>();

		// Runs inside the constructor, so createPoolMember is called before any subclass field
		// initializers or constructor body have run.
		init();
	}

	/* Call subclass to make some elements and put into the pool */
	private void init() {
		_pool.addAll(makeCollection(_initialSize));
	}

	/**
	 * Trims the pool's backing list to its current size.
	 */
	public synchronized void prune() {
		// Frees spare list capacity only; no members are removed.
		_pool.trimToSize();
	}

	/**
	 * Gets an object from the pool We only need one method to get from the pool
	 * so we don't want iterators or other collections.
	 */
	public synchronized E getFromPool() {
		E poolMbr = null;
		int sz = _pool.size();

		if (sz > 0) {
			// Takes from the end of the list, so the most recently returned member is handed out
			// first.
			poolMbr = _pool.remove(sz - 1);
		} else {
			// Expects growthSize of at least 1; with a batch of 0 the recursion below never finds
			// a member.
			_pool.addAll(makeCollection(_growthSize));
			poolMbr = getFromPool(); /* Recurse */
		}
		return poolMbr;
	}

	/**
	 * Return an object to the pool This we need when we
	 * lazily release release things to the pool.
	 *
	 * @param poolMbr member we'll put in the pool
	 */
	public synchronized void returnToPool(E poolMbr) {
		// Members are recycled on return, not on get. The same object returned twice is stored
		// twice.
		recyclePoolMember(poolMbr);
		_pool.add(poolMbr);
	}

	/**
	 * Size of the pool
	 */
	public int size() {
		return _pool.size();
	}

	// ------------- abstract methods ------------------------

	/** Factory method for making individual elements in the pool. */
	protected abstract E createPoolMember();

	/** Called to recylce the poolMbr for next use by clients. */
	protected abstract void recyclePoolMember(E poolMbr);

	/** Call subclass to make unique beans for pool element members. */
	protected Collection<E> makeCollection(int sz) {
		ArrayList<E> al = new ArrayList<>(sz);
		for (int idx = 0; idx < sz; idx++) {
			al.add(createPoolMember());
		}
		return al;
	}

	// ----------static
	public static void registerPool(ObjectPool poolInstance) {
		_me = poolInstance;
	}

	/**
	 * Null until registerPool is called.
	 */
	public static ObjectPool getRegisteredPool() {
		return _me;
	}
}
