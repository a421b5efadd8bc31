/*
 * Gates execution of the child mediators on a payload check. With an empty identifier map, the
 * children simply run. Otherwise PayloadDecisionMaker picks a content handler, content and
 * identifier for the message, the handler validates the payload, and only a valid payload lets the
 * children run. A missing handler or identifier, or any exception during validation, makes mediate
 * return false without running the children.
 */
package com.zallador.pg.mediators.routing;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.content.IPayloadIdentificationHandler;
import com.zallador.pg.content.PayloadDecisionMaker;
import com.zallador.pg.mediators.GatewayTracer;
import com.zallador.pg.mediators.PayloadIdentifier;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

@SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA, ServiceType.GRAPHQL})
public class RuleMediator extends AbstractListMediator {

	// Callers fill this map through getPayloadIdentifiers, which hands out this same map. Entries
	// added there decide whether mediate checks payloads at all.
	private Map<String, PayloadIdentifier> payloadIdentifiers;
	
	public RuleMediator(){				
		payloadIdentifiers = new HashMap<String, PayloadIdentifier>();		
	}
	
	/**
	 * By default this method is inherited from AbstractListMediator to execute 
	 * its children. It needs to be overwritten to exclude or include execution 
	 * based on rule's condition.
	 * 
	 */
	@Override
	public boolean mediate(MessageContext synCtx) {		
		boolean result = false;
		
		try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(RuleMediator.class.getSimpleName()))
		{
			if (payloadIdentifiers.isEmpty()){
				result = super.mediate(synCtx);
			}else{								
				PayloadDecisionMaker.PayloadIdentificationDecision decision = PayloadDecisionMaker.makeDecision(synCtx, payloadIdentifiers);
				IContentHandler contentHandler = decision.getHandler();			
				IContent content = decision.getContent();
				PayloadIdentifier payloadIdentifier = decision.getPayloadIdentifier();
				// Returning inside the try still closes the tracer.
				if (contentHandler == null || payloadIdentifier == null){
					return false;				
				}
	
				boolean isValid = false;
				// Identification handlers test the content against input prepared from the
				// identifier. Any other handler counts as valid when handle completes without
				// throwing.
				if (contentHandler instanceof IPayloadIdentificationHandler){				
					try{
						isValid = ((IPayloadIdentificationHandler)contentHandler)
								.evaluate(content, ((IPayloadIdentificationHandler)contentHandler)
										.prepareInput(payloadIdentifier));
					}catch(Exception ignore){
						isValid = false;				
					}
				}else{				
					try {
						contentHandler.handle(synCtx, content);				
						isValid = true;
					} catch (Exception ignore) {
						isValid = false;				
					}
				}
	
				if (isValid){ 
					result = super.mediate(synCtx);				
				}
			}
		}
				
		return result;		
	}
	
	public Map<String, PayloadIdentifier> getPayloadIdentifiers() {
		return payloadIdentifiers;
	}
}
