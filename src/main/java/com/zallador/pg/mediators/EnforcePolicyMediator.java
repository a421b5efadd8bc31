package com.zallador.pg.mediators;

import com.zallador.pg.consumers.Consumer;
import com.zallador.pg.evaluate.Expression;
import com.zallador.pg.evaluate.ExpressionEvaluator;
import com.zallador.pg.evaluate.Parameter;
import com.zallador.pg.evaluate.ParameterType;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.utils.PGMediatorUtility;
import com.zallador.pg.pgmen.util.PGUuidStringGenerator;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.util.HttpUtils;
import com.zallador.pg.util.MessageContextUtils;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.util.xpath.SynapseXPath;

/**
 * This mediator enforces policy on a message. It will get the consumer details using the expressions
 * provided.
 * High Level: The enforce policy mediator should tell whether the consumer is allowed
 * to consume the service or not.
 */
@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST_IN_SOAP_STACK, ServiceType.REST, ServiceType.ODATA})
public class EnforcePolicyMediator extends NamedAbstractMediator {

	// Must be set before mediate. A null list throws NullPointerException in the loop.
	List<Expression> expressions = null;
	boolean anonymous = false;
	boolean identifyEnabled = false;
	
	private static final PGLoggingResources LOG_RES = new PGLoggingResources(EnforcePolicyMediator.class ,PGLoggingResources.LoggingFacility.MEDIATORS);
	private static WmJournalLogger log = LOG_RES.logger();
	
	private static final PGUuidStringGenerator pgUgen = new PGUuidStringGenerator();

	@Override
	public boolean mediate(MessageContext synCtx) {
		
		boolean result = false;
		ExpressionEvaluator evaluator = new ExpressionEvaluator();
		
		// cache the expression results in this hash map
		HashMap<ParameterType, List<Consumer>> alreadyLookedUpConsumers = new HashMap<ParameterType, List<Consumer>>();
		
		// Expressions are alternatives: the first one that evaluates true grants access, so list
		// order matters. The lookup cache is shared across them, so a consumer found for one
		// parameter type is reused.
		for (Expression exp : expressions) {
			// set xpath strings if any, on the message context as this is needed during expression evaluation.
			processXpath(exp, synCtx);
			if (evaluator.evaluate(exp, synCtx, alreadyLookedUpConsumers)) {
				result = true;
				break;
			}else{
				// clear all the xpath properties that were set earlier
				synCtx.setProperty("pg.consumer.xpe", null);
			}
		}

		// The cache lives only for this call.
		alreadyLookedUpConsumers.clear();

		
		if (identifyEnabled) {
			// Runs even when an expression matched, and before the anonymous check. It can throw
			// when no consumer name was set.
			handleIdentifyResult(synCtx);
		}
		
		// In anonymous mode an unmatched request is still accepted and mediate returns true.
		if (!anonymous && !result) {
			if ( log.isDebugEnabled() ) {  log.debug( "0070.0114", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx)}); }
			throw getPolicyViolationException(synCtx, this.getClass(), "0070.0097");
		}
		if (anonymous) {
			result = true;
		}
		
		return result;
	}

	/**
	 * iterate through all the parameters supplied for the expression and set the xpath
	 * property (xpe) on the message context for the first XPATH Addressing parameter
	 * for any further use.
	 * @param exp
	 * @param synCtx
	 */
	private void processXpath(Expression exp, MessageContext synCtx){
		List<Parameter> params = new ArrayList<Parameter>();
		if(exp.getPrimaryIdentificationParameter() != null){
			params.add(exp.getPrimaryIdentificationParameter());
		}
		// Parameters are tried in this order: primary, secondary, just-evaluate, to-be-validated.
		// The first xpath parameter that builds wins. The secondary map and both lists must be
		// non-null.
		params.addAll(exp.getSecondaryIdentificationParameters().values());
		params.addAll(exp.getJustEvaluateParameters());
		params.addAll(exp.getToBeValidatedParameters());
		for(Parameter param : params){
			if(setXpathProperty(param, synCtx)){
				// we will check for only one xpath property per expression. 
				break;
			}
		}
	}

	/**
	 * Set the xpath property in the message context for an XPATH Addressing parameter.
	 * @param param
	 * @param synCtx
	 * @return whether the property was set
	 */
	private boolean setXpathProperty(Parameter param, MessageContext synCtx){
		boolean propertySet = false;
		if(param != null && param.getEnforceExpressionParameterType().equals(ParameterType.xpathAddress)){
			SynapseXPath xPath = PGMediatorUtility.constructXPath(param.getXPathExpression(), param.getXPathNSMap(), param.getXPath(), log, synCtx);
			// When the XPath cannot be built, false is returned and the next parameter is tried.
			if (xPath != null) {
				synCtx.setProperty("pg.consumer.xpe", xPath);
				propertySet = true;
			}
		}
		return propertySet;
	}
	
	public void setExpressions(List<Expression> expressions) {
		this.expressions = expressions;
	}

	public void setAnonymous(boolean anonymous) {
		this.anonymous = anonymous;
	}

	public void setIdentifyPolicyEnabled(boolean identify) {
		identifyEnabled = identify;
	}

	private void handleIdentifyResult(MessageContext synCtx) {
		if (synCtx.getProperty("pg.service.consumer.name") == null) {
			if (!anonymous) {
				if ( log.isDebugEnabled() && (synCtx instanceof Axis2MessageContext)) {  log.debug( "0070.0115", new Object[]{pgUgen.getCorrelationIDFromMsgCntx(synCtx)}); }
				String oauth2ErrorMessage = (String) MessageContextUtils.getProperty(synCtx, "pg.oauth2.errorMessage");
				// Only REST contexts get the OAuth2 message and a WWW-Authenticate header. Other
				// contexts get the generic violation.
				if(oauth2ErrorMessage != null && !oauth2ErrorMessage.isEmpty() && synCtx instanceof RestMessageContext ){
				       final String wwwAuthenticate = "Bearer Realm = 'Integration Server',error = 'invalid_token', error_description = 'The provided token is invalid or expired.'";
				       HttpUtils.getHeaders(synCtx).put("WWW-Authenticate", wwwAuthenticate);
				       throw getPolicyViolationException(synCtx, this.getClass(), oauth2ErrorMessage);
				}
				throw getPolicyViolationException(synCtx, this.getClass(), "0070.0009");
			} else {
				// Anonymous callers get the consumer name "anonymous", so later steps always find
				// a name.
				synCtx.setProperty("pg.service.consumer.name", "anonymous");
			}
		}
	}

}
