/*
 * Builds a MessageOutboundPolicyMediator from a message-config element. Each child element is
 * passed to the handler chosen by its local name, and the mediator that handler builds is added in
 * document order.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.ConfigurationBean;
import com.zallador.pg.mediators.MessageOutboundPolicyMediator;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;

public class MessageOutboundMediatorFactory implements MediatorFactory {

	private static final QName MESSAGE_CONFIG_Q = new QName(
			"http://ws.apache.org/ns/synapse", "message-config");

	@Override
	public Mediator createMediator(OMElement elem, Properties props) {
		MessageOutboundPolicyMediator med = new MessageOutboundPolicyMediator();

		if (elem != null) {

			// An element with a different QName, or a null one, yields an empty policy mediator
			// rather than an error.
			if (elem.getQName().equals(getTagQName())) {

				Iterator outBoundPolicies = elem.getChildElements();
				while (outBoundPolicies.hasNext()) {

					Object child = outBoundPolicies.next();
					if (child instanceof OMElement) {

						OMElement childEl = (OMElement) child;
						IMessageOutboundDeploymentHandler handler = MessageOutboundDeploymentHandlerFactory
								.createHandler(childEl.getLocalName());
						// Children with no handler, meaning any local name other than kerberos,
						// are skipped without error.
						if (handler == null) {
							continue;
						}
						// The bean must be built before create is called, because create consumes
						// it.
						ConfigurationBean bean = handler.createConfigBean(
								childEl, props);
						// Mediators are added in document order, one per supported child.
						med.addMediator(handler.create(bean, props));

					}

				}
			}

		}

		return med;
	}

	@Override
	public QName getTagQName() {
		return MESSAGE_CONFIG_Q;
	}

}
