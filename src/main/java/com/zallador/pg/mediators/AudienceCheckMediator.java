/*
 * Checks that the SAML 2.0 audience restrictions in a SOAP request name an audience this mediator
 * was configured with. mediate() asks getAudienceURIsFromRequest() for one Conditions object per
 * Conditions element of the first Assertion in the WS-Security header, and isValidCondition()
 * screens each element against the current time. Every Conditions must be satisfied: either it has
 * no AudienceRestriction, or one of its audience URIs matches a configured AudienceURI. A single
 * failure logs an error and ends mediation with false. Configured URIs are held per instance and
 * added through add().
 */
package com.zallador.pg.mediators;

import com.zallador.pg.config.VersioningUtils;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.security.saml.AudienceURI;
import com.zallador.pg.security.saml.Conditions;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.TimeZone;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

@SupportedServiceTypes({ ServiceType.SOAP,  ServiceType.REST_IN_SOAP_STACK })
public class AudienceCheckMediator extends AbstractMediator {

	
	// Shared by all instances and registered under the MEDIATORS facility, so errors here use 0070
	// keys from the default message bundle.
	static final PGLoggingResources LOG_RES =new PGLoggingResources(AudienceCheckMediator.class,PGLoggingResources.LoggingFacility.MEDIATORS);
	static WmJournalLogger logger =LOG_RES.logger();
	private static final PGUuidStringGenerator pgUgen=new PGUuidStringGenerator();
	
	// Configured audiences for this instance, filled by add(). With an empty list no request URI
	// can match, so only Conditions already marked satisfied pass.
	ArrayList<AudienceURI> AudienceURIs=new ArrayList<AudienceURI>();
	public void add(AudienceURI audienceUri)
	{
		AudienceURIs.add(audienceUri);
	}
	
	
	// Names used to walk the header: the WS-Security Security element, then the SAML 2.0
	// Assertion, Conditions, AudienceRestriction and Audience elements beneath it.
	public final static QName  Secuity_Q = new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
	public final static QName  Assertion_Q = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
	public final static QName  Conditions_Q = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Conditions");
	public final static QName  AudienceRestriction_Q = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "AudienceRestriction");
	public final static QName  Audience_Q = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Audience");
	
	// Starts from true, so a request with no Security header, no Assertion or no Conditions
	// passes. Example: with configured [A] and request audiences [X, A], X fails, A matches, the
	// Conditions is satisfied and the result stays true; with [X] alone the result is false.
	// Returning false tells Synapse to stop the sequence.
	@Override
	/**
	 * mediate implementation.
	 */
	public boolean mediate(MessageContext synCtx) {
		
		
		boolean result=true;
		ArrayList<Conditions> audienceUrisFromRequest=getAudienceURIsFromRequest(synCtx);
		Iterator<Conditions> conditionsItr=audienceUrisFromRequest.iterator();
		
		while(conditionsItr.hasNext())
		{
			Conditions conditions=conditionsItr.next();
			ArrayList<String> audienceuris=conditions.getAudienceuris();
			for(String uri : audienceuris)
			{
				for(AudienceURI configuredUri:AudienceURIs)
				{
					if(configuredUri.match(uri))
					{
						conditions.setSatisfied(true);
						result=true;
						break;
					}
					// Overwritten by any later match; the decision that counts is the satisfied
					// check made after the URI loop.
					result=false;
				}
				if(conditions.isSatisfied())
				{
					break;
				}				
			}	
			if(!conditions.isSatisfied())
			{
				result=false;
				break;
			}			
		}
		if (!result) {
			// Audience URI does not match
			org.apache.axis2.context.MessageContext mc=((Axis2MessageContext)synCtx).getAxis2MessageContext();
			String sname=VersioningUtils.getServiceNameWithVersion(mc.getAxisService());
			// Key 0070.0170 takes the correlation ID and the service name with its version.
			logger.error("0070.0170",new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),sname});	
		}
		
		return result;
	}

	
	
	private ArrayList<Conditions> getAudienceURIsFromRequest(MessageContext synCtx)
	{
		ArrayList<Conditions> conditionsList=new ArrayList<Conditions>();
		// Casts to Axis2MessageContext, so this needs the Axis2-based Synapse context. Only the
		// first Assertion is read, and within each Conditions only the first AudienceRestriction;
		// all Audience elements of that restriction are collected.
		org.apache.axis2.context.MessageContext mc=((Axis2MessageContext)synCtx).getAxis2MessageContext();
		SOAPHeader header=mc.getEnvelope().getHeader();
		OMElement security=header==null ? null : header.getFirstChildWithName(Secuity_Q);
		if(security!=null)
		{
			OMElement assertion=security.getFirstChildWithName(Assertion_Q);
			if(assertion!=null)
			{
				Iterator<OMElement> conditionsElItr=assertion.getChildrenWithName(Conditions_Q);
				
				while(conditionsElItr.hasNext())
				{
					OMElement condtionsEl=conditionsElItr.next();
					if(condtionsEl!=null)
					{
						String validNotBeforeDate=condtionsEl.getAttributeValue(new QName("NotBefore"));
						String validNotOnAndAfter=condtionsEl.getAttributeValue(new QName("NotOnOrAfter"));
						// A missing NotBefore or NotOnOrAfter attribute leaves that side of the
						// period open.
						if(isValidCondition(validNotBeforeDate,validNotOnAndAfter,mc))
						{
							Conditions conditions=new Conditions();
							Iterator<OMElement> audienceRestricitonElItr=condtionsEl.getChildrenWithName(AudienceRestriction_Q);
							if(audienceRestricitonElItr.hasNext())
							{
								Iterator<OMElement> audienceElItr=audienceRestricitonElItr.next().getChildrenWithName(Audience_Q);
								
								while(audienceElItr.hasNext())
								{
									OMElement audienceEl=audienceElItr.next();
									String audienceUri=audienceEl.getText();
									conditions.addAudienceUri(audienceUri);
								}
							}
							else
							{
								// A Conditions without an AudienceRestriction sets no audience
								// limit, so it counts as satisfied at once.
								conditions.setSatisfied(true);
							}
							conditionsList.add(conditions);
						}
						else
						{
							// Conditions outside their validity period are never satisfied
							conditionsList.add(new Conditions());
						}
					}
				}
			}
		}
		
		return conditionsList;
	}
	
	
	public boolean isValidCondition(String fromDate,String Todate,org.apache.axis2.context.MessageContext mc)
	{
		// Starts false, so a bound that fails to parse rejects the Conditions; that failure is
		// logged under 0070.0171 with the stack trace. A null bound is treated as open on its
		// side, and a new formatter is built on each call.
		boolean valid=false;
		Date dt=new Date();
		SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		try
		{
			// Both bounds are strict: a time exactly equal to NotBefore is invalid. Dates are read
			// in UTC. parse(String) reads from the start and ignores
			// trailing text, so a trailing Z or fractional seconds are dropped.
			valid=(fromDate==null || dt.after(dateFormat.parse(fromDate))) && (Todate==null || dt.before(dateFormat.parse(Todate)));
		}catch(ParseException e)
		{
			logger.error("0070.0171",new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),VersioningUtils.getServiceNameWithVersion(mc.getAxisService()),PGMediatorFaultHandler.getStackTrace(e)});
		}
		return valid;
	}
	
	
	

}
