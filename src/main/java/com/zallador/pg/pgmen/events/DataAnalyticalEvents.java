package com.zallador.pg.pgmen.events;

/**
 * List of PG Data Analytical events.
 * 
 */
public enum DataAnalyticalEvents 
{
   /**
    * Each constant takes a short mnemonic, which getMne returns.
    */
   Transactional("txn"), 
   Error("err"), 
   PerformanceData("perf"),
   Lifecycle("life"),
   Monitor("mon"),
   PolicyViolation("pve");
   
   /**
    * An optional short mnemonic.
    */
   protected String _mne = null;

   /**
    * The required constructor.
    */
   DataAnalyticalEvents(String mne)
   {
      _mne = mne;
   }
   
   public String getMne()
   {
      return _mne;
   }
}
