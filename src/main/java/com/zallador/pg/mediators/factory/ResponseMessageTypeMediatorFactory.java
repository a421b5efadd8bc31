/*
 * Maps the response-message-type element to a NoOpMediator, so the tag is accepted in
 * configuration but adds no processing.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.NoOpMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.config.xml.MediatorFactory;

public class ResponseMessageTypeMediatorFactory implements MediatorFactory {

	public static final QName RESPONSE_MESSAGE_TYPE_QNAME = new QName(SynapseConstants.SYNAPSE_NAMESPACE,
			"response-message-type");

	@Override
	public Mediator createMediator(OMElement elem, Properties properties) {
		// The element is not checked, so a new mediator is returned even for null or a different
		// tag.
		return new NoOpMediator();
	}

	@Override
	public QName getTagQName() {
		return RESPONSE_MESSAGE_TYPE_QNAME;
	}

}
