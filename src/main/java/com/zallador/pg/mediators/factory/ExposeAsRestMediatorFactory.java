/*
 * Creates an ExposeAsRestMediator from an <expose-as-rest> element, copying its soap-version
 * attribute or defaulting to soap11.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.mediators.ExposeAsRestMediator;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

/**
 * Factory class for {@link ExposeAsRestMediator}.
 *  
 * 
 */

public class ExposeAsRestMediatorFactory implements MediatorFactory {

	/**
	 * Qualified name of the expose-as-rest config element
	 */
	public static final QName EXPOSE_AS_REST_QNAME =
			new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "expose-as-rest");
	
	/**
	 * Unqualified attribute name, matched only when the attribute has no namespace prefix.
	 */
	public static final QName ATT_SOAPVERSION =
			new QName("soap-version");
	

	@Override
	public Mediator createMediator(OMElement elem, Properties properties) {
		ExposeAsRestMediator exposeAsRestMediator = null;

		// A null element or one with any other name yields null instead of a mediator.
		if (elem != null && elem.getQName().equals(getTagQName())) {
			exposeAsRestMediator = new ExposeAsRestMediator();
			
			// Read soap-version attribute
			OMAttribute attribute = elem.getAttribute(ATT_SOAPVERSION);
			if(attribute != null){
				// The value is passed on unchanged, so an empty soap-version attribute sets an
				// empty string rather than the default.
				exposeAsRestMediator.setSoapVersion(attribute.getAttributeValue());
			}else {
				// Default to SOAP 1.1 when no version is given
				exposeAsRestMediator.setSoapVersion("soap11");
			}
		}

		return exposeAsRestMediator;
	}

	@Override
	public QName getTagQName() {
		return EXPOSE_AS_REST_QNAME;
	}

}
