/*
 * Wraps a performance data event in a MetricsInfoWrapper for the metrics destination. The
 * include-faults flag is handed to the wrapper when it is built. The interval, API name, version,
 * availability and current liveliness are copied from the event and its accumulator, and the API
 * ID gets a "uddi:" prefix. Any other event type is logged and rejected.
 */
package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.config.DestinationConfig;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class CSMetricInfoFormatter extends BaseEventFormatter implements IEventFormatter {

    /**
     * The name by which this Spring bean is known.
     */
    public static final String METRICS_FORMATTER_BEAN_NAME = "CSMetricsFormatter";
	
	/**
	 * Prepended to the API ID, so an ID of abc is sent as uddi:abc.
	 */
	public static final String UDDI = "uddi:";

	
    protected boolean _includeFaults = false;
    protected long _avgResponseTime = 0;
    protected long _minResponseTime = 0;
    protected long _maxResponseTime = 0;
	
   /**
    * constructor
    * 
    */
   public CSMetricInfoFormatter()
   {
      super(DestinationConfigType.METRICS, EventType.PerformanceData);
   }


   @Override
   public Serializable format(Event inEvent, DestinationConfig inCfg) throws PgMenException 
   {

	   MetricsInfoWrapper miw = null;

      if (inEvent instanceof PerfDataEvent) 
      {
         final PerfDataEvent pdEvt = (PerfDataEvent)inEvent;
         
         // The flag is read when the wrapper is constructed, so changing it afterwards does not
         // alter wrappers that were already made.
         miw = new MetricsInfoWrapper(pdEvt, isIncludeFaults());
         miw.setTimeInterval(pdEvt.getAccumulator().getTimeInterval());
         miw.setApiName(pdEvt.getApiName());
         miw.setServiceVersion(pdEvt.getApiVersion());
         miw.setApiId(UDDI + pdEvt.getApiId());
         miw.setAvailability(pdEvt.getAccumulator().getAvailability());
         // Liveliness reflects whether the accumulator reports the API as up at the moment of
         // formatting, not over the whole interval.
         miw.setServiceLiveliness(pdEvt.getAccumulator().isApiUpNow());
         
         
      } else {

         // Any event type other than performance data fails here, with the formatter and event
         // class names as the message parameters.
         final Object [] params = { this.getClass().getName(), inEvent.getClass().getName() };
         LOG_RES.logger().error("0205.0017", params);
         throw new PgMenException(getBundleName(), "0205.0017", params, CLASS_LOADER);
      }

      return miw;
   }

   public boolean isIncludeFaults()
   {
      return _includeFaults;
   }

   public void setIncludeFaults(boolean includeFaults)
   {
      _includeFaults = includeFaults;
   }

	

   
}
