package com.zallador.pg.logging;

/**
 * The message context a thread is working on, as far as its log lines need it (correlation and session ids).
 */
public interface ILoggingContext {

	Object getProperty(String key);
}
