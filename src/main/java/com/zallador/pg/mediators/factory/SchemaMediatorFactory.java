/*
 * Builds a SchemaMediator from a validate element in the Synapse namespace, passing along its name
 * attribute.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.SchemaMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.config.xml.MediatorFactory;

public class SchemaMediatorFactory implements MediatorFactory {
	public static final QName TAG_NAME = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "validate");
	public static final QName ATTR_NAME = new QName("name");

	@Override
	public Mediator createMediator(OMElement elem, Properties props) {
		SchemaMediator med = null;
		
		// A null element or one with a different tag gives null instead of a mediator.
		if (elem != null && elem.getQName().equals(getTagQName())) {
			// Without a name attribute the mediator is built with an empty string rather than
			// null.
			String name = "";
			OMAttribute attribute = elem.getAttribute(ATTR_NAME);
			if (attribute != null) 
				name = attribute.getAttributeValue();
			med = new SchemaMediator(name);
		}
		return med;
	}

	@Override
	public QName getTagQName() {
		return TAG_NAME;
	}

}
