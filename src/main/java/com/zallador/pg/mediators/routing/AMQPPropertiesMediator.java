package com.zallador.pg.mediators.routing;

import com.zallador.pg.common.VariableFactory;
import com.zallador.pg.common.Variables;
import com.zallador.pg.mediators.GatewayTracer;

import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

/**
 * Custom mediator for sending AMQP properties to backend destination.
 *
 *
 * Used by AMQP transport sender to put protocol specific headers in the request. Some of the properties are descibed in
 * following table.
 *
 * <table border="1">
 * <tr>
 * <th>Name</th>
 * <th>Value</th>
 * </tr>
 * <tr>
 * <td>AMQPProperties-hello</td>
 * <td>anotherTest</td>
 * </tr>
 * <tr>
 * <td>AMQPProperties-test</td>
 * <td>testhello</td>
 * </tr>
 * </table>
 *
 * <p>
 * This mediator collects properties specified in external configuration and might resolve dynamic values taken from a message context. It
 * saves them in a message context property named {@link #JMS_PROPERTIES}.
 *
 * <pre>
 * {@code
 * <mediator class="com.zallador.pg.mediators.routing.AMQPPropertiesMediator" xmlns:cg="com.zallador.pg.mediators.routing">
 *    <cg:resolveVariables>true</cg:resolveVariables>
 *    <cg:property>
 *      <name>propertyName</name>
 *      <value>propertyValue</value>
 *    <cg:property>
 * </mediator>
 * }
 * </pre>
 */
public class AMQPPropertiesMediator extends AbstractMediator {

	/**
	 * The property name used to store JMS (AMQP) properties in the message context. Value set here is expected to be
	 * read by transport handler of the AMQP. They will be present as headers in the request sent to JMS broker.
	 */
	public static final String JMS_PROPERTIES = "jms.properties";

	/** Collect all the properties defined in the XML configuration */
	private Map<String, String> properties = new HashMap<String, String>();

	/** Determines whether variables should be resolved or not */
	private boolean resolveVariables;


	/**
	 * A later call with the same name replaces the earlier value. Names and values are kept
	 * unresolved here; resolution happens per message in mediate.
	 */
	public void addProperty (String name, String value) {
		properties.put(name, value);
	}

	@Override
	public boolean mediate(MessageContext messageContext) {
		try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(
				AMQPPropertiesMediator.class.getSimpleName())) {
			// With a null context nothing is stored, but the method still returns true.
			if (messageContext != null) {

				// Without resolution the configured map itself is stored, so every message shares
				// that one instance.
				if (resolveVariables) {

					final Variables variables = VariableFactory.createVariables(messageContext);
					// Resolve name and value for each property and store it in a new brand new map
					final HashMap<String, String> resolvedProps = new HashMap<String, String>();
					for (Entry<String, String> entry : properties.entrySet()) {
						// If two names resolve to the same string, only one entry survives.
						// HashMap iteration order is unspecified, so which value wins is not
						// fixed.
						resolvedProps.put(
							variables.resolveVariable(entry.getKey()),
							variables.resolveVariable(entry.getValue()));
					}
					// A new map is built for each message, so the configured map keeps its
					// unresolved templates for the next call.
					messageContext.setProperty(JMS_PROPERTIES, resolvedProps);

				} else {

					// Save the list of properties into the message context
					messageContext.setProperty(JMS_PROPERTIES, properties);
				}
			}

			// Always true, so mediation continues after this mediator.
			return true;
		}
	}

	public void setResolveVariables(boolean enabled) {
		resolveVariables = enabled;
	}
}
