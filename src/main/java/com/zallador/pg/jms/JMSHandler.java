/*
 * Marker interface with no members, implemented by the JMS handler singletons.
 */
package com.zallador.pg.jms;

public interface JMSHandler {
}
