// Stands in for the host server's com.wm.app.b2b.server.jms.JMSSubsystemException: the failure of a JMS subsystem
// operation.
package com.wm.app.b2b.server.jms;

/**
 * A JMS subsystem operation (looking up, connecting or using a connection alias) failed.
 */
public class JMSSubsystemException extends Exception {

	private static final long serialVersionUID = 1L;

	public JMSSubsystemException(String message) {
		super(message);
	}

	public JMSSubsystemException(String message, Throwable cause) {
		super(message, cause);
	}
}
