package com.zallador.pg.util;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Members are handed out last-in, first-out. Returning the same member twice is not checked, and
 * that member is then handed out twice.
 */
public abstract class ObjectPool<E> {

    // ----------------------------------------------------------------
    // fields
    // ----------------------------------------------------------------

    protected static ObjectPool _me = null;

    int _initialSize = 10;
    int _growthSize = 10;
    ArrayList<E> _pool = null;

    // ----------------------------------------------------------------
    // methods
    // ----------------------------------------------------------------

    public ObjectPool(int initialSize, int growthSize) {
        _initialSize = initialSize;
        _growthSize = growthSize;
        _pool = new ArrayList();
        // init runs inside this constructor, so createPoolMember is called before subclass fields
        // are assigned.
        init();
    }

    private void init() {
        _pool.addAll(makeCollection(_initialSize));
    }

    /**
     * prune - prunes the pool to decrease its size
     * 
     */
    public synchronized void prune() {
        // This only releases spare list capacity; pooled members are kept.
        _pool.trimToSize();
    }

    /**
     * getFromPool - Gets an object from the pool. If the pool is empty it grows the pool by the growth size each
     * time.
     * 
     * @return a pool member
     */
    public synchronized E getFromPool() {
        E poolMbr = null;
        int sz = _pool.size();
        if (sz > 0) {
            // Removing from the end avoids shifting the list.
            poolMbr = _pool.remove(sz - 1);
        } else {
            // otherwise extend the pool
            _pool.addAll(makeCollection(_growthSize));
            // The recursive call succeeds only when growthSize is positive. With zero or less it
            // recurses until StackOverflowError.
            poolMbr = getFromPool();
        }
        return poolMbr;
    }

    /**
     * returnToPool - returns an object to the pool
     * 
     * @param poolMbr
     */
    public synchronized void returnToPool(E poolMbr) {
        // Both steps run under the pool lock, so a member is recycled before any other caller can
        // take it.
        recyclePoolMember(poolMbr);
        _pool.add(poolMbr);
    }

    /**
     * size - returns the size of the pool
     * 
     * @return sizeof the pool
     */
    public int size() {
        return _pool.size();
    }

    /**
     * createPoolMember - a method to be overidden for creating pool members
     * 
     * @return a new object for inclusion in the pool
     */
    protected abstract E createPoolMember();

    /**
     * recyclePoolMember - a method to be overidden for cleaning out a pool member for reuse
     * 
     * @param poolMember
     */
    protected abstract void recyclePoolMember(E poolMember);

    /**
     * makeCollection - makes a collection from createPoolMember
     * 
     * @param size of the collection
     * @return a collection of new pool members
     */
    protected Collection<E> makeCollection(int size) {
        Collection<E> c = new ArrayList(size);
        for (int idx = 0; idx < size; idx++) {
            c.add(createPoolMember());
        }
        return c;
    }

    /**
     * registerPool - registers the static singleton pool instance to be returned by a call to getRegisteredPool
     * 
     * @param poolInstance the singleton pool
     */
    public static void registerPool(ObjectPool poolInstance) {
        // One slot is shared by all pool subclasses, and the last registration wins.
        ObjectPool._me = poolInstance;
    }

    /**
     * getRegisteredPool - returns the statically registered pool instance
     * 
     * @return the singleton pool
     */
    @SuppressWarnings("rawtypes")
    public static ObjectPool getRegisteredPool() {
        return ObjectPool._me;
    }
}
