package com.zallador.pg.pgmen.events.eda;

import java.io.Serializable;

import org.apache.camel.Message;

/**
 * Carries a formatted EDA event message from the formatter to the event emitter, which pass event
 * contents as Serializable. The message is handed on in memory only and is not serialized.
 */
public class EDAEventWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	private final transient Message message;

	public EDAEventWrapper(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}
}
