/*
 * Synapse mediator factory that turns a requireHTTPAuthToken element in the Synapse namespace into
 * a RequireHTTPAuthMediator named by its name attribute. An optional authenticate attribute sets
 * the mediator's authenticate flag.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.RequireHTTPAuthMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;

public class RequireHTTPAuthMediatorFactory implements MediatorFactory {
	private static final QName HTTPAUTH_Q = new QName("http://ws.apache.org/ns/synapse", "requireHTTPAuthToken");
	private static final QName ATTR_NAME = new QName("name");
	private static final QName AUTHENTICATE_ATTR_NAME = new QName("authenticate");

	public Mediator createMediator(OMElement elem, Properties props) {
		RequireHTTPAuthMediator mediator = null;
		// A null element, or one with a different qualified name, returns null instead of a
		// mediator.
		if (elem != null && elem.getQName().equals(getTagQName())) {
			String name = elem.getAttributeValue(ATTR_NAME);
			String authenticate = elem.getAttributeValue(AUTHENTICATE_ATTR_NAME);
			mediator = new RequireHTTPAuthMediator(name);
			// An absent or empty attribute leaves the mediator's own default; otherwise
			// parseBoolean gives true only for "true" in any case, so "yes" becomes false.
			if (authenticate!=null && !authenticate.isEmpty())
			{
				mediator.setAuthenticate(Boolean.parseBoolean(authenticate));
			}
		}
		return mediator;
	}

	public QName getTagQName() {
		return HTTPAUTH_Q;
	}
}
