/*
 * Reuses PGSendMediatorFactory's handling for a sendjms element, and createSendMediator supplies a
 * JMSRoutingMediator as the send mediator.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.config.PGSendMediatorFactory;
import com.zallador.pg.mediators.JMSRoutingMediator;

import javax.xml.namespace.QName;

import org.apache.synapse.mediators.builtin.SendMediator;

public class JMSRoutingMediatorFactory extends PGSendMediatorFactory {

	public static final QName SENDJMS_Q = new QName("http://ws.apache.org/ns/synapse", "sendjms");

	protected SendMediator createSendMediator() {
		// A new instance is returned on every call for the inherited factory to configure.
		return new JMSRoutingMediator();
	}

	@Override
	public QName getTagQName() {
		// This is the element name the factory reports for matching configuration.
		return SENDJMS_Q;
	}
}
