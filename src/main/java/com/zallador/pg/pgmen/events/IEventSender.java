package com.zallador.pg.pgmen.events;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

/*
 * IEventSender - interface that needs to be implemented by an Event Dispatcher 
 * (SNMP, etc).
 * Senders register with the EventPublisher for their destination type, and
 * the EventPublisher communicates with them through this interface.
 */
public interface IEventSender {
	/* send message */
	public void send(Serializable eventContent) throws PgMenException;

	/* returns destination configuration type */
    public DestinationConfigType getDestinationConfigType();
    
    /* returns the sender's active flag */
    public boolean isActive();

    /**
     * Sends an event to the given static target. Senders that have no static target send it as
     * {@link #send(Serializable)} does.
     */
    public default void send(Serializable eventContent, String staticTarget) throws PgMenException {
        send(eventContent);
    }
}
