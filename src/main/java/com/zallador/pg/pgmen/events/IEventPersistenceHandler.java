package com.zallador.pg.pgmen.events;

public interface IEventPersistenceHandler {

   /**
    * The bean name under which the event persistence handler is registered.
    */
   public static final String BEAN_NAME = "eventPersistenceHandler";
   
   
   /**
    * Persists one API Gateway model event.
    */
   public void save(com.zallador.apigateway.api.model.Event inEvent);
}
