/*
 * Holds one statistics sample: a timestamp and whether the service was up. Samples are
 * serializable and ordered only by timestamp.
 */
package com.zallador.pg.pgmen.collectors;

import java.io.Serializable;

/**
 * Capture the PD Data statistics into a Stat instance
 */
public class Stat implements Serializable, Comparable <Stat>
{

   private static final long serialVersionUID = 1L;

   private long _timestamp = 0;
   private boolean _serviceUp = false;


   public Stat()
   {
   }


   public Stat(long timestamp, boolean isServiceUp)
   {
      super();
      _timestamp = timestamp;
      _serviceUp = isServiceUp;
   }


   public long getTimestamp()
   {
      return _timestamp;
   }


   public void setTimestamp(long ts)
   {
      _timestamp = ts;
   }


   public boolean isServiceUp()
   {
      return _serviceUp;
   }


   public void setServiceUp(boolean state)
   {
      _serviceUp = state;
   }


   /**
    * Compares timestamps directly, since subtracting two longs could overflow the int result;
    * timestamps 5 and 9 give -1, and 9 and 5 give 1. The up flag is ignored, so two samples with
    * equal timestamps compare as 0 whatever their state.
    */
   @Override
   public int compareTo(Stat otherStat)
   {
      long thisTs = getTimestamp();
      long otherTs = otherStat.getTimestamp();
      if (thisTs > otherTs)
      {
         return 1;
      }
      else if (thisTs < otherTs)
      {
         return -1;
      }
      return 0;
   }


   /**
    * Resets both fields to the values the no-argument constructor leaves, so the instance can be
    * reused.
    */
   public void scrub()
   {
      _timestamp = 0;
      _serviceUp = false;
   }
}
