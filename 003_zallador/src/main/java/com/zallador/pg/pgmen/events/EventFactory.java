/*
 * Turns an accumulator into a monitoring or performance-data event, choosing the event class by
 * the requested type, and callers reach the single shared instance through inst(). For monitor
 * events it fetches the application manager bean and, when the event already carries a non-empty
 * application name, looks that name up and overwrites the name and ID with the matching
 * application's values. Policy-violation events are refused, and any other type is logged and
 * raised as an error.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.apigateway.api.model.application.Application;
import com.zallador.pg.application.IApplicationManager;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.collectors.Accumulator;
import com.zallador.pg.utils.CollectionUtils;

/**
 * The factory class for creation of interface events. 
 * 
 */
public class EventFactory extends BaseEventFactory
{
   /**
    * Supplies the logger, the message bundle name and the class loader used below. It is declared
    * above the static instance, so it is already set when that instance's CLASS_LOADER initializer
    * reads it; moving it below that line would leave it null at that moment.
    */
   private final static PGLoggingResources LOG_RES = new PGLoggingResources(BaseEventFormatter.class, ILoggerProvider.LoggingFacility.MEN_EVENTS);


   /**
    * A ClassLoader for classes packaged within this artifact JAR.
    */
   protected final ClassLoader CLASS_LOADER = LOG_RES.loader();
   /**
    * Created eagerly when the class loads, so inst() needs no locking and always returns this same
    * object.
    */
   private static final EventFactory instance = new EventFactory();

   private EventFactory()
   {
   }  // ctor
   
   protected String getBundleName() {
       return LOG_RES.bundleName();
    }

   public static EventFactory inst() {
	   return instance;
   }
   
   /**
    * Generic factory method to create whichever event type is requested.
    * 
    * @return a (subclass) instance of <code>DCEvent</code>
    * @throws PgMenException
    */
   public DCEvent createEvent(Accumulator acc, EventType evtType)
   {
	   LOG_RES.logger().trace("0205.0040", new Object[] { evtType, acc });

       DCEvent event 		= null;

      if (evtType == EventType.Monitor) {
    	  event = new PGMonitorEvent(acc);
    	  
    	  IApplicationManager applicationManager = (IApplicationManager) BeanConfigUtil.getInstance().getBean(
    			  "applicationManager");
    	  // With no name, or with a name that matches no application, the event keeps whatever
    	  // name it had and no application ID is set.
    	  if (CollectionUtils.neitherNullNorEmpty(event.getApplicationName())) {
    		  Application app = applicationManager.getApplication(event.getApplicationName());
    		  if (app != null) {
    			  event.setApplicationName(app.getName());
    			  event.setApplicationId(app.getApplicationID());
    		  }
    	  }
      }
      else if (evtType == EventType.PolicyViolation) {
    	  // Policy-violation events cannot be created here; callers get an unchecked exception
    	  // rather than a null event.
    	  throw new UnsupportedOperationException();
      }
      else if (evtType == EventType.PerformanceData) {
    	  event = new PerfDataEvent(acc);
      }	else
      {
    	  // A null type also ends up here, because it matches none of the equality checks above.
    	  // The error is logged first and then raised with the same message key and parameters.
    	  LOG_RES.logger().error("0205.0003", new Object[] { evtType, "accumulators" });
      	  throw new PgMenException(this.getBundleName(), "0205.0003", new Object[] { evtType, "accumulators" },
      			  CLASS_LOADER);
      }

      return event;
   }
}
