package com.zallador.pg.pgmen.readers;

import com.zallador.pg.pgmen.processors.DCProcessor;

import java.util.concurrent.BlockingQueue;

/**
 * DCPoolMock: Mock thread pool derived from DCpool. Used during unit
 * testing.
 */
public class DCPoolMock extends DCPool {

  public DCPoolMock(){
    super();
  }
  
  public DCPoolMock(String poolName){
    super(poolName);
  }
  
  public DCPoolMock(DCWorkQueue<DCProcessor> workQueue){
    super(workQueue); // Will be init'ed in the init method
  }
  
  /**
   * Runs tasks through ExecutorServiceMock over the same queue that tests fill.
   */
  @Override
  public void init() {
    BlockingQueue<DCProcessor> jdkQueue = _workQueue.getBlockingQueue();

    _dcPool = new ExecutorServiceMock(jdkQueue);
  }

  @Override
  public void destroy() {
    // Unlike DCPool, it keeps the queue reference, so init() can be called again.
    _workQueue.clear();
    _dcPool.shutdownNow();
  }

}
