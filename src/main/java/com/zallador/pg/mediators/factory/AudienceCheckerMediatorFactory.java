/*
 * Builds an AudienceCheckMediator from a saml configuration element. Each uri child of the nested
 * audience-check element becomes an AudienceURI, with its matchCriteria attribute converted to an
 * AudienceUriMatchCriteria constant and its text used as the URI. The URIs are also joined into
 * one string and logged against the virtual service name.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.AudienceCheckMediator;
import com.zallador.pg.mediators.AudienceUriMatchCriteria;
import com.zallador.pg.security.saml.AudienceURI;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Iterator;
import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.config.xml.XMLConfigConstants;

public class AudienceCheckerMediatorFactory implements MediatorFactory
{

	/**
	 * This is the tag the factory answers to, so createMediator receives the saml element and
	 * looks for audience-check among its children.
	 */
	public static final QName SAML_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "saml");
	
	public static final QName AUDIENCE_CHECK = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "audience-check");
	
	public static final QName URI_Q = new QName(XMLConfigConstants.SYNAPSE_NAMESPACE, "uri");
	
	
	/**
	 * The attribute is read without a namespace, unlike the synapse-namespaced elements above.
	 */
	public static final QName MATCH_CRITERIA = new QName("matchCriteria");

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(EnforcePolicyMediatorFactory.class,
			PGLoggingResources.LoggingFacility.MEDIATORS);
	
	WmJournalLogger log = LOG_RES.logger();

	@Override
	public Mediator createMediator(OMElement elem, Properties props)
	{
            AudienceCheckMediator mediator= new AudienceCheckMediator();
            
            
            
        // With a null element the mediator is returned with no audience URIs and nothing is
        // logged.
        if (elem != null)
        {
            OMElement audienceEl= elem.getFirstChildWithName(AUDIENCE_CHECK);
            
            StringBuffer audienceuris = new StringBuffer("");
            if (audienceEl != null)
            {
                Iterator<OMElement> uriElItr = audienceEl.getChildrenWithName(URI_Q);
                
                    while (uriElItr.hasNext())
                    {
                        final OMElement uriEl = uriElItr.next();

                        AudienceURI audienceUri = new AudienceURI();
                        // The value is upper-cased before the enum lookup, so "exact" becomes
                        // "EXACT" and must match a constant name of AudienceUriMatchCriteria; an
                        // unmatched name makes valueOf throw IllegalArgumentException.
                        String matchCriteria = uriEl.getAttributeValue(MATCH_CRITERIA).toUpperCase();
                        audienceUri.setMatchCriteria(AudienceUriMatchCriteria.valueOf(matchCriteria));
                        audienceUri.setUri(uriEl.getText());
                        // Each URI is followed by a comma only for the log line, so URIs a and b
                        // log as "a,b,".
                        audienceuris.append(uriEl.getText() +",");
                        mediator.add(audienceUri);
                    }
            }
            // The props argument is read here, so it must be non-null whenever elem is.
            log.info("0070.0169", new Object[] { props.getProperty("VirtualService_Name"), audienceuris.toString() });
        }
           
		return mediator;
	}

	@Override
	public QName getTagQName()
	{
		return SAML_Q;
	}

}
