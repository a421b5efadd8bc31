/*
 * Defines a DCEvent that records a STARTED or STOPPED state, is stamped with the current time when
 * built, and reports itself as a Lifecycle event.
 */
package com.zallador.pg.pgmen.events;

import java.util.Calendar;

public class LifeCycleEvent extends DCEvent {
   public enum State { STARTED, STOPPED };
   
   private static final long serialVersionUID = 1L;
   
   public LifeCycleEvent(State inState) {
      myState = inState;
      _timestamp = Calendar.getInstance();
   }

   public EventType getEventType() {
	   return EventType.Lifecycle;
   }
   // access methods/queries
   public State getLifeCycleState() {
      return myState;
   }

   // instance data
   protected State myState;
}
