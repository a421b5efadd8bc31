/*
 * Receives JMS messages and hands each one to the "MediatorHttpHandler" bean, together with the
 * API id, message id, resource, method type, content type and connection alias copied from the
 * settings inherited from JMSMessageListenerHandler. The handler's run method sets these fields
 * before attaching the listener to a consumer.
 */
package com.zallador.pg.jms;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;

import java.util.HashMap;
import java.util.concurrent.CompletableFuture;

import javax.jms.Message;
import javax.jms.MessageListener;

public class JMSMessageListener extends JMSMessageListenerHandler implements MessageListener {
    private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(JMSMessageListenerHandler.class, ILoggerProvider.LoggingFacility.TRANSPORT_LISTENERS);
    private static final PGLogger logger = LOG_RES.logger();
     @Override
    public void onMessage(Message message) {
        // onMessage returns at once; the work runs on the common ForkJoinPool because no executor
        // is given. Any exception is only logged, and the returned future is discarded.
        CompletableFuture.supplyAsync(()-> {

            try {
                HashMap<String, String> properties = new HashMap<>();
                properties.put(API_ID,this.getApiId());
                properties.put(MESSAGE_ID,this.getMessageId());
                properties.put(RESOURCE_ID,this.getEnableJmsOrAmqpConfiguration().getResource());
                properties.put(METHOD_TYPE,this.getEnableJmsOrAmqpConfiguration().getMethodType());
                properties.put(CONTENT_TYPE,this.getEnableJmsOrAmqpConfiguration().getContentType());
                properties.put(CONNECTION_ALIAS,this.getConnectionAlias());
                // The bean is looked up again for every message.
                IMediatorHttpHandler mediatorHttpHandler = (IMediatorHttpHandler) BeanConfigUtil.getInstance().getBean("MediatorHttpHandler");
                mediatorHttpHandler.process(message, properties);
            }
            catch (Exception mediatorException){
                logger.errorString("Errror while listening the message" + mediatorException.getMessage());

            }


            return true;
        });
    }
}
