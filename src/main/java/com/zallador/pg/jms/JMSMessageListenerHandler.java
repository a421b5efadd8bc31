/*
 * Keeps a JMS consumer attached to a queue or topic for one API until the running flag is cleared.
 * run obtains a connection and session for the configured alias, creates a consumer for the
 * configured destination and selector, then loops. On each pass it asynchronously starts the alias
 * and attaches a JMSMessageListener that carries this handler's API, message and configuration
 * settings. When the flag turns false, the session and consumer are closed.
 */
package com.zallador.pg.jms;

import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.routing.EnableJmsOrAmqpMediator;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;

import java.util.concurrent.CompletableFuture;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Queue;
import javax.jms.Session;
import javax.jms.Topic;

public class JMSMessageListenerHandler implements Runnable {

    private String apiId;
    private String messageId;
    /**
     * Volatile because the consumer is replaced inside asynchronous tasks while run reads it.
     */
    private volatile MessageConsumer messageConsumer;
    private EnableJmsOrAmqpMediator.EnableJmsOrAmqpConfiguration enableJmsOrAmqpConfiguration;
    /**
     * Setting this to false from another thread ends the loop in run on its next check, at most
     * about two seconds later.
     */
    private volatile boolean listenerRunningState = true;
    private String connectionAlias = null;
    private String selector;
    private ConnectionAlias con;
    private volatile Session session;
    /**
     * These strings serve as property keys read by JMSMessageListener and as the source-type
     * values compared in run.
     */
    public static String API_ID = "API_ID";
    public static String MESSAGE_ID = "MESSAGE_ID";
    public static String RESOURCE_ID = "RESOURCE_ID";
    public static String CONTENT_TYPE = "Content-Type";
    public static String METHOD_TYPE = "METHOD_TYPE";
    public static String CONNECTION_ALIAS = "CONNECTION_ALIAS";
    public static String QUEUE = "queue";
    public static String TOPIC = "topic";
    private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(JMSMessageListenerHandler.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
    private static final PGLogger logger = LOG_RES.logger();

    public String getApiId() {
        return apiId;
    }

    @Override
    public void run() {
        // A separate listener object receives the API id, message id, configuration and alias; the
        // selector is not copied, since it is only used when creating consumers here.
        JMSMessageListener listner = new JMSMessageListener();
        listner.setApiId(this.getApiId());
        listner.setMessageId(this.getMessageId());
        listner.setEnableJmsOrAmqpConfiguration(this.getEnableJmsOrAmqpConfiguration());
        listner.setConnectionAlias(this.getConnectionAlias());
        int attempts = 0;
        // Up to three attempts are made, stopping once a session exists. If all three fail,
        // session stays null and consumer creation below ends in its catch block, leaving
        // messageConsumer unset.
        do {
            try {
                attempts++;

                con = JMSConnectionHandler.getInstance().getConnection(this.getConnectionAlias());
                session = JMSConnectionHandler.getInstance().getSession(con, "DEFAULT_CONSUMER_ASSET", 1);
            } catch (Exception e) {
                logger.errorString("JMSMessageListenerHandler::Exception while Instantiating connection,session objects \n" + e.getMessage());

            }
        } while (session == null && attempts < 3 );
        String sourceType = this.getEnableJmsOrAmqpConfiguration().getSourceType();
        Queue queue = null;
        Topic topic = null;
        try {
            // The source type is compared ignoring case with "queue"; any other value, including
            // null, is treated as a topic.
            if (QUEUE.equalsIgnoreCase(sourceType)) {
                queue = session.createQueue(this.getEnableJmsOrAmqpConfiguration().getSourceName());
                this.messageConsumer = session.createConsumer(queue, this.getSelector());

            } else {
                topic = session.createTopic(this.getEnableJmsOrAmqpConfiguration().getSourceName());
                this.messageConsumer = session.createConsumer(topic, this.getSelector());
            }
        } catch (Exception e) {
            logger.errorString("JMSMessageListener::Error while Instantiating the consumer" + e.getMessage());

        }

        while (this.isListenerRunningState()) {
            try {
                logger.traceString(Thread.currentThread().getName());

                if (con != null && con.isConnected()) {
                    // The session field is overwritten on every pass, and only the last one held
                    // is closed after the loop.
                    session = JMSConnectionHandler.getInstance().getSession(con, "DEFAULT_CONSUMER_ASSET", 1);
                    if (session != null) {
                        // Copies are needed because queue and topic are assigned more than once,
                        // so the lambda cannot capture them directly.
                        Queue queueName = queue;
                        Topic topicName = topic;
                        // The same listener is reattached to the current consumer on every pass,
                        // and each task runs on the common ForkJoinPool.
                        CompletableFuture.supplyAsync(()-> {
                        if (QUEUE.equalsIgnoreCase(sourceType)) {
                            try {
                                JMSSubsystem.getInstance().getRuntimeConfiguration().startConnectionAlias(con);
                                messageConsumer.setMessageListener(listner);
                            } catch (Exception exception) {
                                logger.errorString("Error while consuming the message:" + exception.getMessage());

                                // String.valueOf guards against a null message. When the consumer
                                // reports itself closed, a replacement is created on the current
                                // session for the same destination and selector, and a later pass
                                // attaches the listener to it. Failures during re-creation are
                                // ignored.
                                if (String.valueOf(exception.getMessage()).contains("The MessageConsumer was closed")) {
                                    try {
                                        messageConsumer = session.createConsumer(queueName, this.getSelector());
                                    } catch (JMSException e) {

                                    }
                                }
                            }
                        } else {
                            try {
                                JMSSubsystem.getInstance().getRuntimeConfiguration().startConnectionAlias(con);
                                messageConsumer.setMessageListener(listner);
                            } catch (Exception exception) {
                                logger.errorString("JMSMessageListener::Error in the subscriber:" + exception.getMessage());

                                if (String.valueOf(exception.getMessage()).contains("The MessageConsumer was closed")) {
                                    try {
                                        messageConsumer = session.createConsumer(topicName, this.getSelector());
                                    } catch (JMSException e) {

                                    }
                                }
                            }
                        }return true;
                    });
                    try {
                        // This two-second sleep paces the loop. An interrupt is swallowed, so the
                        // loop keeps going until the running flag is cleared.
                        Thread.sleep(2 * 1000);
                    } catch (InterruptedException e) {

                    }}
                }
                else{
                    // A null or disconnected connection is fetched again without pausing, so this
                    // branch repeats immediately until a connected one is returned.
                    con = JMSConnectionHandler.getInstance().getConnection(this.getConnectionAlias());

                }
            } catch (Exception e) {
                logger.errorString("JMSMessageListener::Exception:" + e.getMessage());

            }
        }

        // The session is closed before the consumer, and errors from either close are ignored.
        if (session != null) {
            try {
                session.close();
            } catch (JMSException e) {
            }
        }
        if (messageConsumer != null) {
            try {
                messageConsumer.close();
            } catch (JMSException e) {
            }
        }
    }

    public void setApiId(String apiId) {
        this.apiId = apiId;
    }

    public String getMessageId() {
        return messageId;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public boolean isListenerRunningState() {
        return listenerRunningState;
    }

    public void setListenerRunningState(boolean listenerRunningState) {
        this.listenerRunningState = listenerRunningState;
    }

    public MessageConsumer getMessageConsumer() {
        return messageConsumer;
    }

    public String getSelector() {
        return selector;
    }

    public void setSelector(String selector) {
        this.selector = selector;
    }

    public String getConnectionAlias() {
        return connectionAlias;
    }

    public void setConnectionAlias(String connectionAlias) {
        this.connectionAlias = connectionAlias;
    }

    public void setMessageConsumer(MessageConsumer messageConsumer) {
        this.messageConsumer = messageConsumer;
    }

    public EnableJmsOrAmqpMediator.EnableJmsOrAmqpConfiguration getEnableJmsOrAmqpConfiguration() {
        return enableJmsOrAmqpConfiguration;
    }

    public void setEnableJmsOrAmqpConfiguration(EnableJmsOrAmqpMediator.EnableJmsOrAmqpConfiguration enableJmsOrAmqpConfiguration) {
        this.enableJmsOrAmqpConfiguration = enableJmsOrAmqpConfiguration;
    }
}
