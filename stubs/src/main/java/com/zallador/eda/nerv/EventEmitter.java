/*
 * Stand-in for the host event bus's (EDA) event emitter. It keeps the emitted messages in memory,
 * in the order they were emitted, and logs each one's body.
 */
package com.zallador.eda.nerv;

import java.util.ArrayList;
import java.util.List;

import org.apache.camel.Message;

public class EventEmitter {

	private final List<Message> emitted = new ArrayList<Message>();

	public synchronized void emit(Message message) throws NervException {
		if (message == null) {
			throw new NervException("No message to emit.", null);
		}
		emitted.add(message);
		org.apache.log4j.Logger.getLogger(EventEmitter.class).info("Event bus: emitted " + message.getBody());
	}

	/**
	 * @return a copy of the messages emitted so far
	 */
	public synchronized List<Message> getEmittedMessages() {
		return new ArrayList<Message>(emitted);
	}
}
