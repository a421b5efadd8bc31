/*
 * On construction, fetches the collection work queue and pool as configured beans, empties the
 * queue and starts the pool. getEvents runs each queued DataCollectionProcessor on the calling
 * thread and collects its ServiceInvokeEvent; iterating does not remove tasks from the queue.
 */
package com.zallador.pg.pgmen.readers;

import com.zallador.pg.pgmen.axis2.ServiceInvokeEvent;
import com.zallador.pg.pgmen.processors.DataCollectionProcessor;
import com.zallador.pg.util.ConfigUtil;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class StatisticsSaver {
  DCWorkQueue<DataCollectionProcessor>              _workQueue  = null;
  DCPool                                            _pool       = null;

  public StatisticsSaver(){
    _workQueue  = 
      (DCWorkQueue<DataCollectionProcessor>) ConfigUtil.getInstance().getBean("CollectionWorkQueue");
    _workQueue.clear();

    _pool       = (DCPool) ConfigUtil.getInstance().getBean("CollectionPool");
    _pool.init();
  }
  
  public int getQueueSize(){
    return _workQueue.getQueueSize();
  }
  
  public List<ServiceInvokeEvent> getEvents(){
    Iterator<DataCollectionProcessor>  tasksIt = _workQueue.getTasks().iterator();
    DataCollectionProcessor            task    = null;
    List<ServiceInvokeEvent>           events  = new ArrayList<ServiceInvokeEvent>();
    
    while (tasksIt.hasNext()){
      task = tasksIt.next();
      
      try{
        task.run();
      }catch(Throwable t){
        t.printStackTrace();
      }finally{
          events.add(task.getSieEvent());
      }
    }
    
    return events;
  }
}
