/*
 * Builds an HTTPHeadersMediator from an http-headers element. createMediator accepts only an
 * element with this factory's tag name, and createHttpHeadersMediator copies every header's name
 * and value attributes from the headers child into a map. It marks the mediator for variable
 * resolution when a value contains "${".
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.HTTPHeadersMediator;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;

/********************************************************************************
 * The factory to create the HTTPHeaders mediator.
 */
@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA })
public class HTTPHeadersMediatorFactory implements MediatorFactory
{
	/** The logging resources */
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(HTTPHeadersMediatorFactory.class,
			ILoggerProvider.LoggingFacility.ROUTING);

	/** The log facility logger */
	private static final PGLogger logger = LOG_RES.logger();

	private static final QName HTTP_CONFIG_Q = new QName("http://ws.apache.org/ns/synapse", "http-headers");
	private static final QName HEADERS_Q = new QName("http://ws.apache.org/ns/synapse", "headers");
	private static final QName HEADER_Q = new QName("http://ws.apache.org/ns/synapse", "header");
	private static final QName ATT_NAME_Q = new QName("name");
	private static final QName ATT_VALUE_Q = new QName("value");

	@Override
	public Mediator createMediator(OMElement elem, Properties props)
	{
		// A null element or one with any other name yields null instead of a mediator.
		if (elem != null && elem.getQName().equals(this.getTagQName()))
		{
			return this.createHttpHeadersMediator(elem);
		}
		else
		{
			return null;
		}
	}

	private HTTPHeadersMediator createHttpHeadersMediator(OMElement elem)
	{
		if (logger.isTraceEnabled())
		{
			logger.traceString("Creating AuthMode Mediator... ");
		}

		HTTPHeadersMediator httpHeadersMediator = new HTTPHeadersMediator();
		OMElement headersEl = elem.getFirstChildWithName(HEADERS_Q);

		// Without a headers child, the mediator is returned with no header map set.
		if (headersEl != null)
		{
			httpHeadersMediator = new HTTPHeadersMediator();
			Map<String, String> newHeaders = new HashMap<>();
			Iterator iter = headersEl.getChildrenWithName(HEADER_Q);
			while (iter.hasNext())// iterating through all the headers
			{
				OMElement hdr = (OMElement) iter.next();
				String name = hdr.getAttributeValue(ATT_NAME_Q);
				String val = hdr.getAttributeValue(ATT_VALUE_Q);

				// A single value containing "${", such as "${token}", switches resolution on for
				// the whole mediator; the flag is never turned off afterwards.
				if (val.contains("${"))
				{
					httpHeadersMediator.setResolveVariables(true);
				}

				// Two header elements with the same name leave only the later value in the map.
				newHeaders.put(name, val);

			}
			// The map is handed over only after every header has been read.
			httpHeadersMediator.setNewHttpHeaders(newHeaders);
		}

		return httpHeadersMediator;
	}

	@Override
	public QName getTagQName()
	{
		return HTTP_CONFIG_Q;
	}
}
