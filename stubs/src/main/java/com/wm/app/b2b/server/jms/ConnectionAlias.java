// Stands in for the host server's com.wm.app.b2b.server.jms.ConnectionAlias: a named connection to a JMS provider.
package com.wm.app.b2b.server.jms;

import javax.jms.Connection;
import javax.jms.ConnectionFactory;
import javax.jms.JMSException;
import javax.jms.Session;

/**
 * A named JMS connection made through a connection factory. An alias with no connection factory
 * cannot connect and stays not connected.
 */
public class ConnectionAlias {

	private final String name;
	private final ConnectionFactory connectionFactory;
	private Connection connection;

	/**
	 * @param connectionFactory the factory of the provider's connections; null for none
	 */
	public ConnectionAlias(String name, ConnectionFactory connectionFactory) {
		this.name = name;
		this.connectionFactory = connectionFactory;
	}

	public String getName() {
		return name;
	}

	public synchronized boolean isConnected() {
		return connection != null;
	}

	/**
	 * Opens the connection when it is not open yet.
	 */
	synchronized void connect() throws JMSSubsystemException {
		if (connection != null) {
			return;
		}
		if (connectionFactory == null) {
			throw new JMSSubsystemException("Connection alias " + name + " has no connection factory");
		}
		try {
			connection = connectionFactory.createConnection();
		} catch (JMSException e) {
			throw new JMSSubsystemException("Connection alias " + name + " cannot connect: " + e.getMessage(), e);
		}
	}

	/**
	 * Starts the delivery of incoming messages on the connection.
	 */
	synchronized void start() throws JMSSubsystemException {
		try {
			openConnection().start();
		} catch (JMSException e) {
			throw new JMSSubsystemException("Connection alias " + name + " cannot start: " + e.getMessage(), e);
		}
	}

	/**
	 * A new session on the connection.
	 *
	 * @param asset the name of what the session is for (shown in failures)
	 * @param ack the acknowledge mode; Session.SESSION_TRANSACTED for a transacted session
	 */
	public Session createSession(String asset, int ack) throws JMSSubsystemException {
		try {
			return openConnection().createSession(ack == Session.SESSION_TRANSACTED, ack);
		} catch (JMSException e) {
			throw new JMSSubsystemException("Connection alias " + name + " cannot create a session for " + asset + ": "
					+ e.getMessage(), e);
		}
	}

	private synchronized Connection openConnection() throws JMSSubsystemException {
		if (connection == null) {
			throw new JMSSubsystemException("Connection alias " + name + " is not connected");
		}
		return connection;
	}

	@Override
	public String toString() {
		return name;
	}
}
