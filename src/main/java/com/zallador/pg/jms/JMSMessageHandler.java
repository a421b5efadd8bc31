/*
 * Sends and receives JMS messages through connection aliases and drives a request-reply exchange
 * for outbound gateway traffic. gatewayJMSOutboundSender reads routing settings from the message's
 * "gatewayProps" property using stringToMap and sends the message through sendMessage. If a reply
 * destination is set, it then waits for a reply with consumeMessage. Otherwise, or when no reply
 * arrives or sending fails, it returns an empty message carrying a status code from
 * createEmptyJMSMessage. Each operation resolves the alias by name through JMSConnectionHandler
 * and opens its own session, and that session is closed once the operation ends.
 */
package com.zallador.pg.jms;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.routing.AMQPRoutingMediator;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Pattern;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageProducer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.TextMessage;
import javax.jms.Topic;

public class JMSMessageHandler implements JMSHandler {
	
	public static JMSMessageHandler _instance = new JMSMessageHandler();
	private Session session = null;

	protected static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(JMSMessageHandler.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
	protected static final PGLogger logger = LOG_RES.logger();	

	private JMSMessageHandler() {
	}

	public static JMSMessageHandler getInstance() {
		return _instance;
	}

	//Method to Send JMS Message
	
	
	public boolean sendMessage(Message jmsMessage, 
			String connectionAliasRef, Destination destination, 
			int deliveryMode, int priority, long timeToLive) {
		// Returns false only when an exception is thrown during setup; a send failure inside the
		// asynchronous task is only logged.
		try {
			ConnectionAlias connectionAlias = JMSConnectionHandler.getInstance().getConnection(connectionAliasRef);
			
			// The alias must exist and be connected; otherwise nothing is sent and the problem is
			// logged.
			if(connectionAlias !=null && connectionAlias.isConnected()) {
				Session session = JMSConnectionHandler.getInstance().getSession(connectionAlias, "DEFAULT_PRODUCER_ASSET", Session.AUTO_ACKNOWLEDGE);
				if(session!=null) {
					// The alias is started before the producer is created, as it is on the receive
					// path.
					JMSSubsystem.getInstance().getRuntimeConfiguration().startConnectionAlias(connectionAlias);
				    MessageProducer messageProducer = null;
				    // The destination is re-created in this session from its name alone, so
				    // minimal Queue or Topic objects that only report a name, such as those built
				    // in gatewayJMSOutboundSender, are enough.
				    if(destination instanceof Queue) {
				    	Queue queue= session.createQueue(((Queue) destination).getQueueName());
				    	session.createProducer(queue);
						messageProducer = session.createProducer(queue);	
				    }else {
				    	Topic topic= session.createTopic(((Topic) destination).getTopicName());
				    	session.createProducer(topic);
						messageProducer = session.createProducer(topic);
				    }
				    MessageProducer producer= messageProducer;
				    // The send runs asynchronously, so sendMessage returns before delivery; the
				    // task closes the session after the send, whether or not the send succeeded.
				    CompletableFuture.supplyAsync(()->{
				    	try {
				    		producer.send(jmsMessage,  deliveryMode,  priority,  0L); // 0 means the message never expires
						} catch (JMSException e) {
							logger.errorString("JMSMessageHandler:: Exception while sending the JMS message"+ e.getMessage());
						}finally {
							if(session != null) {
								try {
									session.close();
								}catch(JMSException e) {
									
								}
							}
						}
				    	return true;
				    });
				}else {
					logger.errorString("Exception while trying to get the session object using connection alias:: "+connectionAlias.getName());
				}
			}else {
				logger.errorString("Exception while trying to get the connection object using connection alias name::"+ connectionAlias);
			}
		} catch (Exception e) {
			logger.errorString("JMSMessageHandler:: Exception while sending the JMS message" + e.getMessage() );
			return false;
		}

		return true;
	}

	
	/**
	 * Receives at most one message, waiting up to timeOut milliseconds with the standard JMS
	 * receive semantics. It returns null on timeout, on a missing alias or session, and on any
	 * exception.
	 */
	public Message consumeMessage(String connectionAliasRef, Destination destination, long timeOut) {
		
		try {
			ConnectionAlias connectionAlias = JMSConnectionHandler.getInstance().getConnection(connectionAliasRef);
			
			if(connectionAlias !=null && connectionAlias.isConnected()) {
				Session session = JMSConnectionHandler.getInstance().getSession(connectionAlias, "DEFAULT_CONSUMER_ASSET", Session.AUTO_ACKNOWLEDGE);
				if(session!=null) {
					try {
						JMSSubsystem.getInstance().getRuntimeConfiguration().startConnectionAlias(connectionAlias);
						MessageConsumer messageConsumer = null;
						if(destination instanceof Queue) {
							Queue queue= session.createQueue(((Queue) destination).getQueueName());
							messageConsumer = session.createConsumer(queue);	
						}else {
							Topic topic= session.createTopic(((Topic) destination).getTopicName());
							messageConsumer = session.createConsumer(topic);
						}
						return messageConsumer.receive(timeOut);	
					}finally {
						if(session !=null) {			
							session.close();
						}
					}
				}else {
					logger.errorString("Exception while trying to get the session object using connection alias:: "+connectionAlias.getName());						
				}
			}else {
				logger.errorString("Exception while trying to get the connection object using connection alias name::"+ connectionAlias);
			}
		} catch (Exception e) {
			logger.errorString("JMSMessageHandler:: Exception while consuming the JMS message"+e.getMessage());
		}
		return null;
	}

	
	/**
	 * Forwards a text message using the routing settings it carries and returns the reply or a
	 * status message. The status is 504 when no reply arrives in time, 204 when no reply is
	 * expected and 500 when sending fails. It returns null for a null message or a JMSException.
	 */
	public Message gatewayJMSOutboundSender(Message message) {
		TextMessage msg = (TextMessage) message;
		if (msg != null) {
			try {
				
				Destination replyTo =  msg.getJMSReplyTo();
				// The routing settings travel as one serialized string, parsed by stringToMap into
				// the values read below.
				String serializedString = (String)msg.getObjectProperty("gatewayProps");
				Map<String, Object> jmsProperties = stringToMap(serializedString);
				
				// The wait time is a decimal string of milliseconds and becomes the timeout for
				// the reply.
				long timeToWait = Long.parseLong((String)jmsProperties.get(AMQPRoutingMediator.TIME_TO_WAIT));
				
				
				long timeToLive = msg.getJMSExpiration();
				String connectionAlias = (String)jmsProperties.get(AMQPRoutingMediator.CONNECTION_ALIAS);

				String deliveryModeMsg = (String)jmsProperties.get(AMQPRoutingMediator.DELIVERY_MODE);
				int deliveryMode;
				// Any value other than NON_PERSISTENT, in any letter case, gives persistent
				// delivery.
				if(deliveryModeMsg.equalsIgnoreCase("NON_PERSISTENT")) {
					deliveryMode  = DeliveryMode.NON_PERSISTENT;
				}else {
					deliveryMode = DeliveryMode.PERSISTENT;
				}
				
				
				String destinationType = (String)jmsProperties.get(AMQPRoutingMediator.DESTINATION_TYPE);
				String destinationName = (String)jmsProperties.get(AMQPRoutingMediator.DESTINATION_NAME);

				Destination destination; 
				// "QUEUE" in any letter case gives a queue; any other type gives a topic. Both are
				// minimal implementations whose only role is to supply the name.
				if(destinationType.equalsIgnoreCase("QUEUE")) {
					destination = new Queue() {@Override
			    	public String getQueueName() throws JMSException {return destinationName;}};
					
					
				}else {
					destination = new Topic() {
						@Override
				    	public String getTopicName() throws JMSException {return destinationName;}};
					
				}
				// Clears the serialized settings so they are not carried along in the forwarded
				// message.
				msg.setObjectProperty("gatewayProps", "");
				// Priority 4 is the standard JMS default priority.
				if(sendMessage(msg, connectionAlias, destination, deliveryMode, 4, timeToLive) ) {
					if(replyTo != null) {
						Message responseMessage = consumeMessage(connectionAlias, replyTo, timeToWait);
						if(responseMessage != null) {
							return responseMessage;
						}else {
							return createEmptyJMSMessage(504, connectionAlias);
						}
					}else
					{
						return createEmptyJMSMessage(204, connectionAlias); 
					}
				} else {
					return createEmptyJMSMessage(500, connectionAlias);
				}
			} catch (JMSException e) {
				logger.errorString("JMSMessageHandler::gatewayJMSOutboundSender: Exception in the APIGateway JMS/AMQP outbound" + e.getMessage());				
				return null;
			}
		} else {

			logger.warnString("JMSMessageHandler::gatewayJMSOutboundSender: JMS Message is null" );
		}
		return null;
	}

	/**
	 * Opens a session only to create an empty text message whose int property statusCode holds the
	 * code, and closes the session afterwards. It returns null if the alias is unavailable or the
	 * session cannot be opened.
	 */
	private Message createEmptyJMSMessage(int statusCode, String connectionAlias) {
		ConnectionAlias connectionAliasRef = JMSConnectionHandler.getInstance().getConnection(connectionAlias);
		Message message = null;

		if(connectionAliasRef !=null && connectionAliasRef.isConnected()) {
			Session session = JMSConnectionHandler.getInstance().getSession(connectionAliasRef, "DEFAULT_CONSUMER_ASSET", Session.AUTO_ACKNOWLEDGE);
			if(session!=null) {

				try {
					message = (Message)session.createTextMessage();
					message.setIntProperty("statusCode", statusCode);
				} catch (JMSException e) {
					logger.errorString(e.getMessage());
				} finally {
					try {
						session.close();
					} catch (JMSException e) {
						logger.errorString(e.getMessage());
					}
				}
			}else {
				logger.errorString("Exception while trying to get the session object using connection alias:: "+connectionAliasRef.getName());						
			}
		}else {
			logger.errorString("Exception while trying to get the connection object using connection alias name::"+ connectionAlias);
		}

		return message;
	}

	
	/**
	 * Splits on runs of braces, equals signs, commas and spaces, then pairs the tokens into keys
	 * and values. For example, "{a=1, b=2}" splits to ["", "a", "1", "b", "2"] and gives {a=1,
	 * b=2}. Keys and values therefore cannot contain any of those characters.
	 */
	public static Map<String, Object> stringToMap(String serializedMap) {
	      HashMap<String, Object> data = new HashMap<String,Object>();
	      Pattern p = Pattern.compile("[\\{\\}\\=\\, ]++");
	      String[] split = p.split(serializedMap);
	      // Starting at 1 skips the empty token before the opening brace; the bound keeps i+1 in
	      // range, so a trailing key without a value is dropped.
	      for (int i=1; i+2<=split.length; i+=2)
	      {
	          data.put(split[i], split[i+1]);
	      }
	      return data;
	}

}
