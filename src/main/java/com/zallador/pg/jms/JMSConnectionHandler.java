/*
 * Gives access to JMS connection aliases and sessions through one shared instance. getConnection
 * looks an alias up by name in the JMS subsystem's runtime configuration. getSession opens a
 * session on that alias. Both methods log a JMSSubsystemException and return null instead of
 * throwing, so callers must check for null before use.
 */
package com.zallador.pg.jms;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;

import javax.jms.Session;

public class JMSConnectionHandler implements JMSHandler {

	
	protected static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(JMSMessageHandler.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
	protected static final PGLogger logger = LOG_RES.logger();
	
	
	public static JMSConnectionHandler _instance = new JMSConnectionHandler();
	
	/**
	 * The constructor is private, so the instance created above is the only one.
	 */
	private JMSConnectionHandler() {
	}
	
	public static JMSConnectionHandler getInstance() {
		return _instance;
	}
	
	/**
	 * Get the JMS connection
	 * @param connectionAlias : connection alias ref
	 * @return connAlias : connection alias object
	 */
	public ConnectionAlias getConnection(String connectionAlias){
		ConnectionAlias connAlias = null;
		try {
			// Resolves the alias by name from the subsystem's current runtime configuration.
			connAlias =  JMSSubsystem.getInstance().getRuntimeConfiguration().getConnectionAlias(connectionAlias);
		} catch (JMSSubsystemException e) {
			logger.errorString("JMSConnectionHandler::getConnection: Unable to get the connection object fron the connection alias:" + connectionAlias);
		}
		return connAlias;
	}
	
	
	/**
	 * Get the JMS session
	 * @param connectionAlias : connection alias object
	 * @param asset : asset name
	 * @param ack : acknowledgement mode
	 * @return session : Session object
	 */
	public Session getSession(ConnectionAlias connectionAlias, String asset, int ack) {
		Session session = null;

		try {
			// The asset name and acknowledgement mode are passed through unchanged; each call
			// opens a new session that the caller must close.
			session =  connectionAlias.createSession(asset, ack);
		} catch (JMSSubsystemException e) {
			logger.errorString("JMSConnectionHandler::getSession: Unable to get the session object fron the connection alias:" + connectionAlias);
		} 
		return session;
	}
}
