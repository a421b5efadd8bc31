/*
 * Identifies the consumer of a request. mediate records the rule type and the resolved XPath on
 * the Synapse context, then asks the consumerFinder bean for a consumer name and stores it under
 * pg.service.consumer.name. When no name is found, the request continues as 'anonymous' if
 * isAnonAllowed is set. Otherwise it stops with a PolicyViolationException carrying this
 * mediator's policy name and the service name. The rule type must be set before mediation, since
 * its name is logged when a consumer is found.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.consumers.ConsumerIDType;
import com.zallador.pg.consumers.IConsumerFinder;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.util.xpath.SynapseXPath;

/**
 * IDConsumerMediator identifies the consumer of a request through the consumer finder,
 * using the configured rule type and XPath. If no consumer is found, the request
 * proceeds as anonymous when that is allowed and fails with a policy violation otherwise.
 * 
 */
@SupportedServiceTypes(value = { ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK})
public class IDConsumerMediator extends NamedAbstractMediator {

	ConsumerIDType ruleType;
	private final static PGLoggingResources LOG_RES = 
			new PGLoggingResources(IDConsumerMediator.class,PGLoggingResources.LoggingFacility.MEDIATORS);
	private static WmJournalLogger log = LOG_RES.logger();
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	boolean isAnonAllowed = false; 
	
	public boolean isAnonAllowed() {
		return isAnonAllowed;
	}

	public void setAnonAllowed(boolean anonAllowed) {
		isAnonAllowed = anonAllowed;
	}

	public void setRuleType(ConsumerIDType type){
		this.ruleType = type;
	}
	
	private String xpathExpr;//Xpath expression 
	private Map<String,String> xPathNSMap;
	private SynapseXPath xpath;
	
	public void setXPathExpr(String expr){
		this.xpathExpr = expr;
	}
	
	public void setXPathNSMap(Map<String,String> nsMap){
		this.xPathNSMap = nsMap;
	}
	
	public void setXPath(SynapseXPath xpath){
		this.xpath = xpath;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean mediate(MessageContext synCtx) {
		boolean proceed = false;
		org.apache.axis2.context.MessageContext mc;
		String corrID="";
		
		//Consumer identification rule type
		synCtx.setProperty("pg.consumer.id.type",this.ruleType);
		
		// The result is written back to the xpath field, so the XPath built here is passed again
		// to constructXPath on the next message.
		xpath = PGMediatorUtility.constructXPath(xpathExpr, 
										xPathNSMap, xpath, log, 
										synCtx);
		
		// Rule type and XPath are put on the context before findConsumer is called with it.
		synCtx.setProperty("pg.consumer.xpe",xpath);
		
		// The correlation ID is only looked up when debug logging is on; otherwise corrID stays
		// empty.
		if(log.isDebugEnabled()){
			mc = ((Axis2MessageContext)synCtx).getAxis2MessageContext();
			corrID = pgUgen.getCorrelationIDFromMsgCntx(mc);
		}
		//To find consumer let us use consumer finder!
		IConsumerFinder consumerFinder = 
						(IConsumerFinder) ConfigUtil.getInstance().getBean("consumerFinder");
		
		String consumerName = consumerFinder.findConsumer(synCtx);
		if(StringUtils.isNotEmpty(consumerName)){
			proceed = true;
			synCtx.setProperty("pg.service.consumer.name", consumerName);
			if(synCtx instanceof Axis2MessageContext){
			 org.apache.axis2.context.MessageContext axis2msgCtx = 
					                     ((Axis2MessageContext)synCtx).getAxis2MessageContext();
			 // The name is copied onto the underlying Axis2 context only in the found case; the
			 // anonymous name below goes on the Synapse context only.
			 axis2msgCtx.setProperty(
					                     "pg.service.consumer.name",
					                     consumerName);
			}
			log.debug("0070.0008",corrID,ruleType.name(),consumerName);
		}
		else{
			log.debug("0070.0007",corrID,ruleType);
			if(!isAnonAllowed()){
				log.debug("0070.0115",corrID);
				// Instead of returning false, a PolicyViolationException with code 0070.0009 is
				// thrown.
				throw getPolicyViolationException(synCtx, this.getClass(),"0070.0009");
			}
			synCtx.setProperty("pg.service.consumer.name", "anonymous");
    		proceed = true;
		}

		return proceed;
	}
}
