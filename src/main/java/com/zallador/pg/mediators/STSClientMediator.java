/*
 * Synapse mediator that prepares a call to a security token service. For each message it puts the
 * Rampart STS policy from a RampartPolicyGenerator and the token request parameters on the Axis2
 * message context as properties. In act-as mode it copies the parameters and attaches the SAML
 * assertion found in the incoming WS-Security header. Any exception is logged and makes mediate
 * return false.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.rahas.client.config.RequestSecurityTokenParametersBean;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.springframework.beans.BeanUtils;

public class STSClientMediator extends AbstractMediator {
	
	static final PGLoggingResources LOG_RES = new PGLoggingResources(STSClientMediator.class,
			PGLoggingResources.LoggingFacility.MEDIATORS);
	
	static WmJournalLogger logger = LOG_RES.logger();
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();
	private String serviceName = "";
	RampartPolicyGenerator issuerPolicyGenerator;
	/**
	 * Shared by all messages; only act-as requests work on a per-message copy.
	 */
	RequestSecurityTokenParametersBean reqSecParams;
	
   private boolean isActAsRequest;
   /**
    * WS-Security 1.0 header element that is searched for the SAML assertion.
    */
   static QName Secuity_Q= new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd","Security");
   
   static QName Assertion_2_0_Q = new QName("urn:oasis:names:tc:SAML:2.0:assertion","Assertion");
   static QName Assertion_1_0_Q = new QName("urn:oasis:names:tc:SAML:1.0:assertion","Assertion");


	public void setReqSecParams(RequestSecurityTokenParametersBean reqSecParams) {
	this.reqSecParams=reqSecParams;
		
	}
	
	@Override
	public boolean mediate(MessageContext synCtx) {
		boolean processingSucceeded = true;
		org.apache.axis2.context.MessageContext mc = null;
		try {

			mc = ((Axis2MessageContext) synCtx).getAxis2MessageContext();

			// When false, the policy from an earlier generatePolicy call is reused, so one must
			// have run before the first message.
			if (issuerPolicyGenerator.isShouldGeneratePolicyAtRuntime()) {
				issuerPolicyGenerator.generatePolicy();
			}

			mc.setProperty("rampartStsPolicy",issuerPolicyGenerator.getRampartPolicy());

			logger.debug("0070.0188", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),
					serviceName, WSSUtil.getPolicyAsString(issuerPolicyGenerator.getRampartPolicy())});

			// Without act-as, the configured bean itself goes on the context.
			RequestSecurityTokenParametersBean msgReqSecParams = reqSecParams;
			if (isActAsRequest){
				// the assertion goes on this message's own copy; the configured parameters are shared
				msgReqSecParams = new RequestSecurityTokenParametersBean();
				// Spring copies each readable property to the writable property of the same name,
				// so nested values are shared by reference.
				BeanUtils.copyProperties(reqSecParams, msgReqSecParams);
				logger.debug("0070.0184", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),serviceName});
				OMElement assertion =extractAssertion(mc.getEnvelope());
				if (assertion!=null){
					msgReqSecParams.setOriginalAssertion(assertion);
					logger.debug("0070.0185", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),serviceName,assertion.toString()});
				}else{
					// A missing assertion leaves none on this message's parameters and is logged. The
					// parameters are still set and mediate returns true.
					msgReqSecParams.setOriginalAssertion(null);
					logger.error("0070.0187", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),serviceName});

				}
		 }
			// Set in both modes, so once this line is reached the property holds a parameters
			// bean.
			mc.setProperty("RequestSecurityTokenParameters",msgReqSecParams);
		} catch (Exception exception) {

			logger.error("0070.0186", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(mc),serviceName, exception.getMessage()});
			// Exceptions from policy generation, the cast or the header lookup all end here.
			processingSucceeded = false;

		}
		return processingSucceeded;
	}

	private OMElement extractAssertion(SOAPEnvelope env) {
		
		OMElement assertion = null;
		SOAPHeader soapHeader = env.getHeader();	
		OMElement security = soapHeader.getFirstChildWithName(Secuity_Q);
		if (security !=null)
		{
			// A SAML 2.0 assertion is preferred, and 1.0 is tried only when none is found; only
			// direct children of Security are searched.
			assertion=security.getFirstChildWithName(Assertion_2_0_Q);
			if (assertion==null)
			{
				assertion=security.getFirstChildWithName(Assertion_1_0_Q);
			}
		}
		
		// Null when the header has no Security element or no assertion in either namespace.
		return assertion;
	}

	public void setIssuerPolicyGenerator(RampartPolicyGenerator issuerPolicyGenerator) {
		this.issuerPolicyGenerator=issuerPolicyGenerator;
	}

	public boolean isActAsRequest() {
		return isActAsRequest;
	}

	public void setActAsRequest(boolean isActAsRequest) {
		this.isActAsRequest = isActAsRequest;
	}

	public String getServiceName() {
		return serviceName;
	}

	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

}
