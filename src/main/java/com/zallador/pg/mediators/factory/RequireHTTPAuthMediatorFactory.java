/*
 * Builds a RequireHTTPAuthMediator from a requireHTTPAuthToken element in the Synapse namespace,
 * taking its name and an optional authenticate flag from attributes.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.RequireHTTPAuthMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.config.xml.MediatorFactory;

public class RequireHTTPAuthMediatorFactory implements MediatorFactory{

	private static final QName HTTPAUTH_Q=new QName(
            SynapseConstants.SYNAPSE_NAMESPACE, "requireHTTPAuthToken");
    private static final QName ATTR_NAME=new QName("name");
    private static final QName AUTHENTICATE_ATTR_NAME= new QName("authenticate");
	@Override
	public Mediator createMediator(OMElement elem, Properties props) {
		Mediator authMediator = null;
		// A null element or one with a different tag name gives null instead of a mediator.
		if (elem != null && elem.getQName().equals(getTagQName())) {
			String name = elem.getAttributeValue(ATTR_NAME);
			String authenticate = elem.getAttributeValue(AUTHENTICATE_ATTR_NAME);
			authMediator = new RequireHTTPAuthMediator(name);
			// An absent or empty authenticate attribute leaves the mediator's own default; any
			// other value that is not "true" (ignoring case) parses as false, e.g. "yes" gives
			// false.
			if(authenticate!=null && !authenticate.isEmpty())
				((RequireHTTPAuthMediator)authMediator).setAuthenticate(Boolean.parseBoolean(authenticate));
		}
		return authMediator;
			
	}

	@Override
	public QName getTagQName() {
		return HTTPAUTH_Q;
	}

}
