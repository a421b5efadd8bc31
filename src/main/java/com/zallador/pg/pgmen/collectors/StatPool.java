/*
 * Pools Stat objects for reuse: new members come from the no-argument Stat, and recycled members
 * are scrubbed back to timestamp zero and service down.
 */
package com.zallador.pg.pgmen.collectors;

import com.zallador.pg.util.ObjectPool;

/**
 * Stat POJO pool
 * 
 *
 */
public class StatPool extends ObjectPool<Stat> {

    public StatPool(int initialSize, int growthSize)
    {
        super(initialSize, growthSize);
    }
    
    @Override
    protected Stat createPoolMember()
    {
        Stat res = new Stat();
        return res;
    }

    @Override
    protected void recyclePoolMember(Stat poolMbr)
    {
        poolMbr.scrub();
    }

}
