package com.zallador.pg.pgmen.events.es;

/**
 * Shared singleton configuration for the PG-MEN Elasticsearch events.
 **/
public class PgMenEsConfiguration {

   /**
    * Created lazily by inst() and shared by all callers.
    */
   private static PgMenEsConfiguration _me = null;

    /**
     * Synchronized so concurrent first calls create only one instance.
     */
    public static synchronized PgMenEsConfiguration inst() {
        if (_me == null) {
            _me = new PgMenEsConfiguration(); 
        }
        return _me;
    }

   /**
    * Performs no work; values come only from the field defaults and the setters.
    */
   public void init() {
   }

   /**
    * Clearing the instance makes the next inst() build a fresh one with default values, while
    * references already held keep the old object and its settings.
    */
   public void destroy() {
      _me = null;
   }

   /**
    * Defaults: report interval 10, tick interval 60, and all collection and publication flags off.
    */
   protected int _reportInterval = 10;
   protected boolean _pdCollectionEnabled = false;
   protected boolean _lifeCycleEventPublished = false;
   protected boolean _errorEventPublished = false;
   protected boolean _policyViolationEventPublished = false;
   protected int _tickInterval = 60;

   /**
    * Returns the interval between reports. The default is 10.
    * 
    * @return The report interval.
    */
   public int getReportInterval() {
      return _reportInterval;
   }

   /**
    * Set the interval between reports.
    * 
    * @param interval The report interval.
    */
   public void setReportInterval(int interval) {
      _reportInterval = interval;
   }

   /**
    * Get the tick interval. The default is 60.
    * 
    * @return The tick interval.
    */
   public int getTickInterval() {
      return _tickInterval;
   }

   /**
    * Set the tick interval.
    * 
    * @param interval The tick interval.
    */
   public void setTickInterval(int interval) {
      _tickInterval = interval;
   }

   /**
    * Is collection of aggregated event enabled.
    * 
    * @return true when aggregation is enabled, false otherwise. Default is
    *         false.
    */
   public boolean isPdCollectionEnabled() {
      return _pdCollectionEnabled;
   }

   /**
    * Set new value for collect flag.
    * 
    * @param pdCollect True enables aggregation.
    */
   public void setPdCollectionEnabled(boolean pdCollect) {
      _pdCollectionEnabled = pdCollect;
   }

   /**
    * Check if lifecycle events are going to be generated.
    * 
    * @return true if lifecycle events are published.
    */
   public boolean isLifeCycleEventPublished() {
      return _lifeCycleEventPublished;
   }

   /**
    * Set the life cycle event flag.
    * 
    * @param inFlag new value for the flag.
    */
   public void setLifeCycleEventPublished(boolean inFlag) {
      _lifeCycleEventPublished = inFlag;
   }

   /**
    * Publish error events?
    * 
    * @return true if publication is enabled, false otherwise.
    */
   public boolean isErrorEventPublished() {
      return _errorEventPublished;
   }

   /**
    * Set the error publication flag.
    * 
    * @param inFlag true/false value to set to.
    */
   public void setErrorEventPublished(boolean inFlag) {
      _errorEventPublished = inFlag;
   }

   /**
    * Get the policy violation publication flag.
    * 
    * @return true if violations are published, false otherwise
    */
   public boolean isPolicyViolationEventPublished() {
      return _policyViolationEventPublished;
   }

   /**
    * Set the policy violation publication flag
    * 
    * @param inFlag true/false value to set to
    */
   public void setPolicyViolationEventPublished(boolean inFlag) {
      _policyViolationEventPublished = inFlag;
   }

}
