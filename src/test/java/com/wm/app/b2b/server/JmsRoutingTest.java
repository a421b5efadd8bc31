package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.jms.Connection;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.junit.Test;

/**
 * The JMS routing example of the README: a SOAP service whose calls go through the connection alias its
 * jms: address names to the host's embedded broker, read back from the queue with the headers and properties its
 * jms-config sets and the HTTP headers sendjms relays; an alias that does not exist is answered with the gateway's
 * fault.
 */
public class JmsRoutingTest extends GatewayTestSupport {

	@Test
	public void soapServiceSendsToTheQueue() throws Exception {
		System.setProperty("host.jms.alias", "local");
		copyPackage();
		try {
			start();
			String deployment = new String(Files.readAllBytes(Paths.get("example/policies/jms-deploy.json")),
					StandardCharsets.UTF_8);
			assertTrue(deploymentService("update", deployment).contains("\"med:statusCode\":\"OK\""));
			Map<String, String> soap = new HashMap<String, String>();
			soap.put("Content-Type", "text/xml; charset=UTF-8");
			soap.put("SOAPAction", "\"urn:echo\"");
			String request = new String(Files.readAllBytes(Paths.get("example/soap-request.xml")), StandardCharsets.UTF_8);
			for (String trace : new String[] { "t-1", "t-2" }) {
				soap.put("X-Trace.Id", trace);
				call("POST", "/ws/soapJms", soap, request, 200);
			}

			Connection connection = new ActiveMQConnectionFactory("vm://pg-host?create=false").createConnection();
			try {
				connection.start();
				Session session = connection.createSession(false, Session.AUTO_ACKNOWLEDGE);
				MessageConsumer consumer = session.createConsumer(session.createQueue("orders"));
				for (String trace : new String[] { "t-1", "t-2" }) {
					TextMessage message = (TextMessage) consumer.receive(5000);
					assertEquals("order-1", message.getJMSCorrelationID());
					assertEquals("order", message.getJMSType());
					assertEquals("eu", message.getStringProperty("region"));
					assertEquals(trace, message.getStringProperty("X_HYPHEN_trace_DOT_id"));
					assertTrue(message.getText(), message.getText().contains("<e:text>hello</e:text>"));
				}
			} finally {
				connection.close();
			}

			deploymentService("update", deployment.replace("connectionAlias=local", "connectionAlias=nowhere"));
			String fault = call("POST", "/ws/soapJms", soap, request, 500);
			assertTrue(fault, fault.contains("There is no JMS connection alias nowhere"));
		} finally {
			System.clearProperty("host.jms.alias");
		}
	}
}
