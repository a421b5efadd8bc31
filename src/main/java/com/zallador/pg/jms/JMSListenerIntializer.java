/*
 * Keeps one JMS message listener per caller-supplied id and runs each listener on its own thread.
 * createListenerUsingSelector first stops any listener already held under the id. It then starts
 * the connection alias, configures a new JMSMessageListenerHandler, registers it in the map and
 * starts its thread. unregisterListenerIfExists stops a listener only by clearing its running flag
 * and dropping it from the map. closeConsumer closes a registered listener's consumer and, for
 * topics, also unsubscribes.
 */
package com.zallador.pg.jms;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.routing.EnableJmsOrAmqpMediator;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;

import java.util.HashMap;
import java.util.Map;

import javax.jms.Destination;
import javax.jms.MessageConsumer;
import javax.jms.Session;

public class JMSListenerIntializer {
	
	private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(JMSListenerIntializer.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
	private static final PGLogger logger = LOG_RES.logger();	
	
	public static JMSListenerIntializer _instance = new JMSListenerIntializer();
	/**
	 * Registered listeners by id; entries are added in createListenerUsingSelector and removed in
	 * unregisterListenerIfExists.
	 */
	private Map<String, JMSMessageListenerHandler> listenersMap = new HashMap<String, JMSMessageListenerHandler>();
	
	

	private JMSListenerIntializer() {
	}
	
	public static JMSListenerIntializer getInstance() {
		return _instance;
	}

	public boolean createListenerUsingSelector(ConnectionAlias connectionAlias, EnableJmsOrAmqpMediator.EnableJmsOrAmqpConfiguration enableJmsOrAmqpConfiguration, String id, String selector, Session session, String apiId) {
		// Reusing an id stops the previous listener before a new one is registered, so the map
		// never holds two listeners for one id.
		unregisterListenerIfExists(id);
		Destination dest = null;

		try {
			// Start the connection
			try{
				// A failure to start the alias is ignored and the remaining steps still run.
				JMSSubsystem.getInstance().getRuntimeConfiguration().startConnectionAlias(connectionAlias); 
			}catch(Exception e) {} // Ignore if not able to start
			// A source type of "queue" in any letter case selects a queue; any other value is
			// treated as a topic.
			if (enableJmsOrAmqpConfiguration.getSourceType().equalsIgnoreCase("queue")) {
				dest  = session.createQueue(enableJmsOrAmqpConfiguration.getSourceName());
			} else {
				dest  = session.createTopic(enableJmsOrAmqpConfiguration.getSourceName());
			}
			
			JMSMessageListenerHandler listener = new JMSMessageListenerHandler();
			listenersMap.put(id, listener);
			listener.setApiId(apiId);
			listener.setListenerRunningState(true);
			listener.setMessageId(id);
			listener.setEnableJmsOrAmqpConfiguration(enableJmsOrAmqpConfiguration);
			listener.setSelector(selector);
			listener.setConnectionAlias(connectionAlias.getName());
			// Every setting is applied before the thread starts, so the running listener sees the
			// full configuration.
			new Thread(listener).start();
			
		} catch (Exception e) {
			// Any exception in setup or thread start is logged and reported as false.
			logger.errorString("JMSListenerIntializer::createListenerUsingSelector: Unable to create listener" + e.getMessage() );
			return false;
		}
		// True only when the listener was created and its thread started.
		return true;
	}
	
	public void unregisterListenerIfExists(String id) {
		
		if(listenersMap.containsKey(id)) {
			JMSMessageListenerHandler listener = listenersMap.get(id);
			// Stopping is only signalled through the running flag; the consumer is not closed here
			// and the thread is not awaited.
			listener.setListenerRunningState(false);

			listenersMap.remove(id);
		}
		
	}
	
	public void closeConsumer(MessageConsumer messageConsumer) {
		// A null consumer is skipped; a failure to close is logged, not thrown.
		if(messageConsumer != null) {
			try {
				messageConsumer.close();
			} catch (Exception e) {
				logger.errorString("Unable to close the consumer" + e.getMessage() );
			}
		}
	}
	
	/**
	 * Looks up the consumer held by the listener registered under id. For topic sources it also
	 * removes the subscription named after the source. Any exception here is discarded.
	 */
	public void closeConsumer(EnableJmsOrAmqpMediator.EnableJmsOrAmqpConfiguration enableJmsOrAmqpConfiguration, Session session, String id) {
		try {
			if (enableJmsOrAmqpConfiguration.getSourceType().equalsIgnoreCase("queue")) {
				JMSMessageListenerHandler listener = listenersMap.get(id);
				MessageConsumer msgCon = listener.getMessageConsumer();
				closeConsumer(msgCon);			
			} else {
				JMSMessageListenerHandler listener = listenersMap.get(id);
				MessageConsumer msgCon = listener.getMessageConsumer();
				closeConsumer(msgCon);
				session.unsubscribe(enableJmsOrAmqpConfiguration.getSourceName());
			}
		} catch(Exception e) {
			
		}
	}
	
	
}
