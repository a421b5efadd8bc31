/*
 * Builds a JMSConfigMediator from a <jms-config> element by copying the name and value of each
 * <header> under <headers> and each <property> under <properties> onto the mediator, tracing every
 * pair; a null or differently named element yields null.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.JMSConfigMediator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

/**
 * Factory class for {@link JMSConfigMediator}.
 * 
 * 
 */
public class JMSConfigMediatorFactory implements MediatorFactory {

	public static final QName TAG_NAME = getSynapseQName("jms-config");

	/**
	 * Element names are instance fields built by the static getSynapseQName helper in the Synapse
	 * namespace, while attribute names stay unqualified.
	 */
	private final QName HEADERS_Q = getSynapseQName("headers");

	private final QName HEADER_Q = getSynapseQName("header");

	private final QName PROPS_Q = getSynapseQName("properties");

	private final QName PROP_Q = getSynapseQName("property");

	private final QName ATTR_NAME_Q = new QName("name");

	private final QName ATTR_VAL_Q = new QName("value");

	private static WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.MEDIATORS).logger();
	
	
	@Override
	public Mediator createMediator(OMElement elem, Properties props) {
		JMSConfigMediator mediator = null;

		if (elem != null && elem.getQName().equals(getTagQName())) {
			mediator = new JMSConfigMediator();

			// Only the first <headers> and first <properties> element are read; both are optional,
			// since the processing methods do nothing for a null element.
			OMElement headersEl = elem.getFirstChildWithName(HEADERS_Q);
			processHeaders(headersEl, mediator);

			OMElement propsEl = elem.getFirstChildWithName(PROPS_Q);
			processProperties(propsEl, mediator);

		}
		return mediator;
	}

	private void processHeaders(OMElement headersEl, JMSConfigMediator med) {
		if (headersEl != null) {
			Iterator iter = headersEl.getChildrenWithName(HEADER_Q);
			while (iter.hasNext()) {
				OMElement hdrEl = (OMElement) iter.next();
				String name = hdrEl.getAttributeValue(ATTR_NAME_Q);
				String val = hdrEl.getAttributeValue(ATTR_VAL_Q);
				// Pairs go on in document order with no checks, so a missing name or value
				// attribute reaches addHeader as null.
				med.addHeader(name, val);
				logger.trace("0070.0044", new Object[]{name, val});
			}

		}
	}

	private void processProperties(OMElement propsEl, JMSConfigMediator med) {
		if (propsEl != null) {
			Iterator iter = propsEl.getChildrenWithName(PROP_Q);
			while (iter.hasNext()) {
				OMElement propEl = (OMElement) iter.next();
				String name = propEl.getAttributeValue(ATTR_NAME_Q);
				String val = propEl.getAttributeValue(ATTR_VAL_Q);
				// Handled the same way as headers, traced under its own message key.
				med.addProperty(name, val);
				logger.trace("0070.0045", new Object[]{name, val});
			}

		}
	}

	private static QName getSynapseQName(String localName) {
		return new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, localName);
	}

	@Override
	public QName getTagQName() {
		return TAG_NAME;
	}

}
