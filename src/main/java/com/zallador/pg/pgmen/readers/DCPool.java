/*
 * Wraps a ThreadPoolExecutor whose task queue is the blocking queue of a DCWorkQueue, so work
 * placed into that queue is picked up by the pool's threads. The work queue must be set, through
 * the constructor or setWorkQueue, before init, which builds the executor once and starts its core
 * threads. destroy shuts the executor down and then empties and drops the queue, so reuse needs a
 * new queue first. The size getters read the live executor and require init.
 */
package com.zallador.pg.pgmen.readers;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.processors.DCProcessor;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * DCPool: This class simply abstracts a thread-pool that can be instantiated 
 * as a bean. The thread pool must have a work-queue associated with it, 
 * which the DCProcessors are fed to the threads from. 
 */
public class DCPool extends BasePool {
  protected ExecutorService                 _dcPool             = null;
  protected DCWorkQueue<? extends DCProcessor>  _workQueue          = null;
  
  protected static final   PGLoggingResources LOG_RES         = new PGLoggingResources(DCPool.class, PGLoggingResources.LoggingFacility.MEN_PROCESSORS);
  protected final String                        BUNDLE_NAME   = LOG_RES.bundleName();
  protected final ClassLoader                   CLASS_LOADER  = LOG_RES.loader();

  public DCPool(){
    super();
  }
  
  public DCPool(String poolName){
    super(poolName);
  }
  
  public DCPool(DCWorkQueue<? extends DCProcessor> workQueue){
    super();
    _workQueue  = workQueue;
  }
  
  @Override
  public void init() {
    LOG_RES.logger().debug("0207.0007", _poolName);
    if (_workQueue == null)
      LOG_RES.logger().error("0207.0002", new Object[] {_poolName});
    
    // Worker threads normally start only on execute; starting all core threads up front lets them
    // take tasks that were put straight into the shared queue.
    if (_dcPool == null){
      // Core size is _minThreads and the maximum is _maxThreads, with idle threads above the core
      // expiring after 30 seconds. Because the queue is bounded, threads above the core are added
      // only when it is full, and execute rejects tasks once the queue is full and all _maxThreads
      // are busy.
      _dcPool = new ThreadPoolExecutor( _minThreads 
                                      , _maxThreads 
                                      , 30 
                                      , TimeUnit.SECONDS
                                      , _workQueue.getBlockingQueue()
                                      ) {};
    
      // Init this shared pool. Pre-allocate threads.
      ((ThreadPoolExecutor) _dcPool).prestartAllCoreThreads();
    }
  }

  @Override
  public void destroy() {
    LOG_RES.logger().debug("0207.0008", _poolName);
    if (_dcPool != null){
      int taskSz = 0;
      
      if (isForcefulShutdown())
        taskSz = forcedShutdown();
      else
        taskSz = gracefulShutdown();
      
      LOG_RES.logger().debug("0207.0001", new Object[] {_poolName, taskSz});
    }
    
    _dcPool     = null;

    _workQueue.clear();
    _workQueue = null;
  }

  private int gracefulShutdown() {
    int remainingTasks = 0;
    
    _dcPool.shutdown();	// Disable new tasks from being submitted
    try {
      if (!_dcPool.awaitTermination(5, TimeUnit.SECONDS)) { // Wait for a while for existing tasks to terminate
        remainingTasks = forcedShutdown();
      }
    } catch(InterruptedException ie) {
      LOG_RES.logger().warn("0207.0009", new Object[] {_poolName, ie});
      remainingTasks = forcedShutdown();
      Thread.currentThread().interrupt();
    }
    
    return remainingTasks;
  }

  private int forcedShutdown() {
    List<Runnable> tasks = _dcPool.shutdownNow();
    return tasks == null ? 0 : tasks.size();
  }

  public void setWorkQueue(DCWorkQueue<? extends DCProcessor> queue){
    _workQueue = queue;    
  }

  public DCWorkQueue<? extends DCProcessor> getWorkQueue(){
    return _workQueue;
  }
  
  @Override
  public String getPoolName() {
    return _poolName;
  }

  @Override
  public void setPoolName(String poolName) {
    this._poolName = poolName;
  }
  
  public ExecutorService getPool() {
    return _dcPool;
  }

  public int getCurrentSize() {
    return ((ThreadPoolExecutor) _dcPool).getPoolSize();
  }

  public int getActiveCount() {
    return ((ThreadPoolExecutor) _dcPool).getActiveCount();
  }
  
  public int getHighMark() {
    return (((ThreadPoolExecutor) _dcPool).getLargestPoolSize());
  }
 }
