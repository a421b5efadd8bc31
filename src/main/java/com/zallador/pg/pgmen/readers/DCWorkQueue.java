/*
 * Holds pending tasks in a bounded ArrayBlockingQueue, 10000 slots by default, and hands the raw
 * queue to DCPool as its executor queue through the package-private getBlockingQueue.
 */
package com.zallador.pg.pgmen.readers;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.PgMenException;

import java.util.Collection;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

/**
 * The queue starts with the default capacity of 10000 until setQueueCapacity() is called.
 */
public class DCWorkQueue <T> { 
  protected static final    PGLoggingResources LOG_RES    = new PGLoggingResources(DCPool.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
  protected final String                      BUNDLE_NAME   = LOG_RES.bundleName();
  protected final ClassLoader                 CLASS_LOADER  = LOG_RES.loader();
  protected int                               _queueCapacity= 10000;
  protected ArrayBlockingQueue<T>             _workQueue    = new ArrayBlockingQueue<T>(_queueCapacity);
  
  /**
   * Builds a new queue and copies the pending tasks into it, so an executor already built on the
   * old queue keeps using the old one; set the capacity before the pool's init. Zero or negative
   * capacities are logged and raise PgMenException.
   */
  public void setQueueCapacity(int capacity){
    if (capacity > 0){
      _queueCapacity    = capacity;
      
      /*
       * "Resize" the work queue, keeping the pending tasks.
       */
      ArrayBlockingQueue<T>       newQueue  = new ArrayBlockingQueue<T>(capacity);
      
      if (_workQueue != null && _workQueue.size() > 0)
        newQueue.addAll(_workQueue);
      
      _workQueue        = newQueue;
    }else{
      LOG_RES.logger().error("0207.0003", new Object[]{capacity});
      throw new PgMenException(BUNDLE_NAME, "0207.0003", new Object[]{new Object[] {capacity}}, CLASS_LOADER);
    }
  }
  
  public int getQueueCapacity(){
    return _queueCapacity;
  }

  /**
   * Returned raw so DCPool can pass it where a BlockingQueue of Runnable is expected.
   */
  @SuppressWarnings("rawtypes")
  BlockingQueue getBlockingQueue(){
    return _workQueue;
  }
  
  Collection<T> getTasks(){
    return _workQueue;
  }

  public int getQueueSize() {
    if (_workQueue == null)
      return 0;
    
    return _workQueue.size();
  }

  public void clear() {
    _workQueue.clear();
  }
}
