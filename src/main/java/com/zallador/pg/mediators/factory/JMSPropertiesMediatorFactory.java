/*
 * Builds a JMSPropertiesMediator from a jms-properties element. createMediator accepts only an
 * element with this factory's tag name, and createJMSPropertiesMediator adds each property's name
 * and value attributes from the properties child in document order. It enables variable resolution
 * when a name or value contains "${". The annotation limits the factory to SOAP services.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.JMSPropertiesMediator;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;

/********************************************************************************
 * The factory to create the JMSProperties mediator.
 */
@SupportedServiceTypes({ ServiceType.SOAP })
public class JMSPropertiesMediatorFactory implements MediatorFactory
{
	/** The logging resources */
	private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(JMSPropertiesMediatorFactory.class,
			ILoggerProvider.LoggingFacility.ROUTING);

	/** The log facility logger */
	private static final PGLogger logger = LOG_RES.logger();

	private static final QName JMS_CONFIG_Q = new QName("http://ws.apache.org/ns/synapse", "jms-properties");
	private static final QName PROPERTIES_Q = new QName("http://ws.apache.org/ns/synapse", "properties");
	private static final QName PROPERTY_Q = new QName("http://ws.apache.org/ns/synapse", "property");
	private static final QName ATT_NAME_Q = new QName("name");
	private static final QName ATT_VALUE_Q = new QName("value");

	@Override
	public Mediator createMediator(OMElement elem, Properties props)
	{
		// A null element or one with any other name yields null instead of a mediator.
		if (elem != null && elem.getQName().equals(this.getTagQName()))
		{
			return this.createJMSPropertiesMediator(elem);
		}
		else
		{
			return null;
		}
	}

	private JMSPropertiesMediator createJMSPropertiesMediator(OMElement elem)
	{
		if (logger.isTraceEnabled())
		{
			logger.traceString("Creating JMS Properties Mediator... ");
		}

		JMSPropertiesMediator mediator = new JMSPropertiesMediator();
		OMElement propertiesEl = elem.getFirstChildWithName(PROPERTIES_Q);
		// Without a properties child the mediator is returned with no properties added.
		if (propertiesEl != null)
		{
			Iterator iter = propertiesEl.getChildrenWithName(PROPERTY_Q);
			while (iter.hasNext())// iterating through all the properties
			{
				OMElement prop = (OMElement) iter.next();
				String name = prop.getAttributeValue(ATT_NAME_Q);
				String val = prop.getAttributeValue(ATT_VALUE_Q);

				// Both the name and the value are checked, so "${prefix}Id" as a name enables
				// resolution just as "${id}" as a value does.
				if (name.contains("${") || val.contains("${"))
				{
					// Once set, the flag stays on for the whole mediator, even for later
					// properties without "${".
					mediator.setResolveVariables(true);
				}

				// Each name and value pair is passed to addProperty in document order.
				mediator.addProperty(name, val);

			}
		}

		return mediator;
	}

	@Override
	public QName getTagQName()
	{
		return JMS_CONFIG_Q;
	}
}
