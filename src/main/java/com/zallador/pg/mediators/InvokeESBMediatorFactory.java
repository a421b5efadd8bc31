/*
 * Builds an InvokeESBMediator from a Synapse "invokeESB" element. It requires the service
 * attribute and reads the optional isAlias and order attributes. It then applies the element's
 * trace settings. A null element yields null.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.exceptions.DeploymentException;
import com.zallador.pg.logging.PGLoggingResources;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.AbstractMediatorFactory;

public class InvokeESBMediatorFactory extends AbstractMediatorFactory{
	
	 protected static final PGLoggingResources LOG_RES = new PGLoggingResources(InvokeESBMediatorFactory.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	 protected static final WmJournalLogger logger = LOG_RES.logger();
	 public static final QName EL_QNAME = new QName("http://ws.apache.org/ns/synapse","invokeESB");
	 /**
	  * Unqualified attribute name holding the mediator's execution order.
	  */
	 private static final QName ATT_ORDER = new QName("order");
	 
	
	/**
	 * A missing service attribute throws DeploymentException, but an empty value only logs a
	 * warning and the mediator is still created.
	 */
	public Mediator createSpecificMediator(OMElement elem, Properties props){
		InvokeESBMediator mediator = null;		
		if(elem != null){
			OMAttribute attrSvc = elem.getAttribute(new QName("service"));
			OMAttribute attrAlias = elem.getAttribute(new QName("isAlias"));
			if(attrSvc == null){
				throw new DeploymentException(getClass(), "0070.0072", new Object[0]);
			}
			String name = attrSvc.getAttributeValue();
			mediator = new InvokeESBMediator();
			mediator.setServiceName(name);
			if (attrAlias!=null){
				try
				{
					// Boolean.valueOf gives true only for "true" in any case. The alias name is
					// set to the service string whenever the attribute exists, even when it reads
					// false.
					Boolean isAlias = Boolean.valueOf(attrAlias.getAttributeValue());
					mediator.setAlias(isAlias);
					mediator.setAliasName(name);
					
				}
				catch(Exception e)
				{}
			}
			if (StringUtils.isEmpty(name))
				logger.warn("0070.0071");
			logger.debug("0070.0070",name);
			processTraceState(mediator, elem);
			OMAttribute orderAttr = elem.getAttribute(ATT_ORDER);
			if (orderAttr != null) {
	            String order = orderAttr.getAttributeValue();
	            // A non-numeric order makes Integer.parseInt throw NumberFormatException, which is
	            // not caught here.
	            mediator.setOrder(Integer.parseInt(order));
	        }
		}		
		return mediator;
	}

	/**
	 * @see org.apache.synapse.config.xml.AbstractMediatorFactory#getTagQName()
	 */
	public QName getTagQName(){
		return EL_QNAME;
	}
}
