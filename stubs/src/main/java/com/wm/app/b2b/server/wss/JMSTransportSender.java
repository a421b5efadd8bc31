// Stands in for the host server's JMS transport sender for web services: the Axis2 "jms" transport out.
package com.wm.app.b2b.server.wss;

import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.jms.DeliveryMode;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageProducer;
import javax.jms.Session;

import org.apache.axiom.om.OMOutputFormat;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.description.TransportOutDescription;
import org.apache.axis2.handlers.AbstractHandler;
import org.apache.axis2.transport.MessageFormatter;
import org.apache.axis2.transport.TransportSender;
import org.apache.axis2.transport.TransportUtils;
import org.apache.commons.httpclient.Header;

/**
 * Sends a message addressed {@code jms:/destination?connectionAlias=name[&destinationType=topic]} as a text message
 * through the named connection alias of the JMS subsystem (to a queue unless the type is topic). The message carries
 * the JMS headers of the context's {@code jms.headers} map (JMSCorrelationID, JMSType, JMSReplyTo as a queue name,
 * JMSDeliveryMode, JMSPriority; other names become properties), the properties of its {@code jms.properties} map, the
 * relayed HTTP headers of its {@code HTTP_HEADERS} list as string properties, and its content type as
 * {@code SOAPJMS_contentType}. Nothing is awaited: the send is one way.
 */
public class JMSTransportSender extends AbstractHandler implements TransportSender {

	public void init(ConfigurationContext context, TransportOutDescription transportOut) throws AxisFault {
	}

	public InvocationResponse invoke(MessageContext msgContext) throws AxisFault {
		String address = msgContext.getTo() == null ? null : msgContext.getTo().getAddress();
		if (address == null || !address.startsWith("jms:/")) {
			throw new AxisFault("Not a JMS address: " + address);
		}
		int query = address.indexOf('?');
		String destinationName = address.substring("jms:/".length(), query < 0 ? address.length() : query);
		Map<String, String> parameters = parameters(query < 0 ? "" : address.substring(query + 1));
		Session session = null;
		try {
			ConnectionAlias alias = JMSSubsystem.getInstance().getRuntimeConfiguration()
					.getConnectionAlias(parameters.get("connectionAlias"));
			session = alias.createSession("jms:/" + destinationName, Session.AUTO_ACKNOWLEDGE);
			Destination destination = "topic".equals(parameters.get("destinationType"))
					? session.createTopic(destinationName) : session.createQueue(destinationName);

			OMOutputFormat format = new OMOutputFormat();
			format.setSOAP11(msgContext.isSOAP11());
			format.setCharSetEncoding("UTF-8");
			MessageFormatter formatter = TransportUtils.getMessageFormatter(msgContext);
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			formatter.writeTo(msgContext, format, body, false);
			Message message = session.createTextMessage(body.toString("UTF-8"));
			message.setStringProperty("SOAPJMS_contentType",
					formatter.getContentType(msgContext, format, msgContext.getSoapAction()));

			Object relayed = msgContext.getProperty("HTTP_HEADERS");
			if (relayed instanceof List) {
				for (Object header : (List<?>) relayed) {
					if (header instanceof Header) {
						message.setStringProperty(((Header) header).getName(), ((Header) header).getValue());
					}
				}
			}
			int deliveryMode = DeliveryMode.PERSISTENT;
			int priority = Message.DEFAULT_PRIORITY;
			Map<?, ?> headers = msgContext.getProperty("jms.headers") == null ? Collections.emptyMap()
					: (Map<?, ?>) msgContext.getProperty("jms.headers");
			for (Map.Entry<?, ?> header : headers.entrySet()) {
				String name = String.valueOf(header.getKey());
				String value = String.valueOf(header.getValue());
				if ("JMSCorrelationID".equals(name)) {
					message.setJMSCorrelationID(value);
				} else if ("JMSType".equals(name)) {
					message.setJMSType(value);
				} else if ("JMSReplyTo".equals(name)) {
					message.setJMSReplyTo(session.createQueue(value));
				} else if ("JMSDeliveryMode".equals(name)) {
					deliveryMode = "NON_PERSISTENT".equals(value) || "1".equals(value) ? DeliveryMode.NON_PERSISTENT
							: DeliveryMode.PERSISTENT;
				} else if ("JMSPriority".equals(name)) {
					priority = Integer.parseInt(value);
				} else {
					message.setObjectProperty(name, header.getValue());
				}
			}
			Map<?, ?> properties = (Map<?, ?>) msgContext.getProperty("jms.properties");
			if (properties != null) {
				for (Map.Entry<?, ?> property : properties.entrySet()) {
					message.setObjectProperty(String.valueOf(property.getKey()), property.getValue());
				}
			}
			MessageProducer producer = session.createProducer(destination);
			producer.send(message, deliveryMode, priority, Message.DEFAULT_TIME_TO_LIVE);
		} catch (JMSSubsystemException e) {
			throw new AxisFault(e.getMessage(), e);
		} catch (JMSException e) {
			throw new AxisFault("Cannot send to " + address + ": " + e.getMessage(), e);
		} catch (UnsupportedEncodingException e) {
			throw new AxisFault(e.getMessage(), e);
		} finally {
			if (session != null) {
				try {
					session.close();
				} catch (JMSException e) {
					// the message is sent or the failure is thrown already
				}
			}
		}
		return InvocationResponse.CONTINUE;
	}

	private static Map<String, String> parameters(String query) {
		Map<String, String> parameters = new HashMap<String, String>();
		try {
			for (String pair : query.split("&")) {
				int equals = pair.indexOf('=');
				if (equals > 0) {
					parameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
							URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
				}
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return parameters;
	}

	public void cleanup(MessageContext msgContext) throws AxisFault {
	}

	public void stop() {
	}
}
