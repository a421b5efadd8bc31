package com.zallador.pg.pgmen.readers;

import com.zallador.pg.utils.CollectionUtils;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * Manages the  management of tasks assoicated with the pool of DCProcessors.
 * Implemented as an in-memory bounded FIFO queue (default capacity 10000).
 *
 */
public class DCWorkQueue<T>

{
    /**
     * Internal maximum count for queue
     */
    protected int         _queueCapacity  = 10000;

    /**
     * Starts with the default capacity; setQueueCapacity replaces it. DCPool hands this object to
     * ThreadPoolExecutor.
     */
    protected ArrayBlockingQueue<T> _workQueue = new ArrayBlockingQueue<T>(_queueCapacity);


    /**
     * Constructor
     */
    public DCWorkQueue()
    {

    }


    /**
     * Sets the capacity for the queue
     * @param capacity
     */
    public void setQueueCapacity(int capacity)
    {
        // A capacity of zero or less keeps the previous capacity, but the queue is still rebuilt.
        if (capacity > 0)
            this._queueCapacity = capacity;

        // A new instance replaces the old one. An executor already built on the old instance keeps
        // using it.
        ArrayBlockingQueue<T> newQueue = new ArrayBlockingQueue<T>(this._queueCapacity);

        // If the new capacity is below the current size, addAll throws IllegalStateException
        // before the swap. The old queue stays in place, but _queueCapacity has already changed.
        if (!CollectionUtils.isEmpty(_workQueue))
            newQueue.addAll(_workQueue);

        this._workQueue = newQueue ;
    }


    /**
     * Gets the capacity of the queue
     * @return
     */
    public int getQueueCapacity()
    {
        return _queueCapacity;
    }

    @SuppressWarnings("rawtypes")
    BlockingQueue getBlockingQueue()
    {
        return this._workQueue;
    }

    /**
     * Returns the live queue, not a copy.
     */
    Collection<T> getTasks()
    {
        return this._workQueue;
    }


    /**
     *  Returns the size of the queue. The queue is thread safe so this call can
     *  be called by multiple threads.
     *
     * @return   The size of the queue
     */
    public int getQueueSize()
    {
        if (_workQueue == null)
        {
            return 0;
        }
        else
        {
            return _workQueue.size();
        }
    }

    public void clear()
    {
        if (_workQueue != null)
            _workQueue.clear();
    }
}
