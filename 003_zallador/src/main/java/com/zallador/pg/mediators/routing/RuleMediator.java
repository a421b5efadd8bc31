package com.zallador.pg.mediators.routing;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.pg.service.type.ServiceType;
import com.zallador.pg.content.IPayloadIdentificationHandler;
import com.zallador.pg.content.PayloadDecisionMaker;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.PayloadIdentifier;
import com.zallador.pg.service.type.SupportedServiceTypes;

import java.util.HashMap;
import java.util.Map;

import org.apache.synapse.MessageContext;
import org.apache.synapse.mediators.AbstractListMediator;

@SupportedServiceTypes({ ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA })
public class RuleMediator extends AbstractListMediator {
	
	// Filled through the map returned by getPayloadIdentifiers; while it is empty, payload checks
	// are skipped entirely.
	private Map<String, PayloadIdentifier> payloadIdentifiers = new HashMap<>();
	
	static final PGLoggingResources LOG_RES =
			new PGLoggingResources(RuleMediator.class, ILoggerProvider.LoggingFacility.ROUTING);
	static PGLogger logger = LOG_RES.logger();

	/**
	 * Evaluates the child mediators; when payload identifiers are configured, they are
	 * only evaluated if the message payload matches the chosen payload identifier.
	 * 
	 * @param synCtx
	 *            the full message (addressing, headers, body, context, etc.) as held by Synapse
	 * 
	 * @return the result of condition expression evaluation
	 */
	@Override
	public boolean mediate(MessageContext synCtx) {
		boolean result =false;
			
		// Without identifiers this behaves like a plain list mediator.
		if (payloadIdentifiers.isEmpty()) {
			return super.mediate(synCtx);
		}
				
		PayloadDecisionMaker.PayloadIdentificationDecision decision = PayloadDecisionMaker.makeDecision(synCtx, payloadIdentifiers);
				
		IContentHandler contentHandler = decision.getHandler();
		IContent content = decision.getContent();
		PayloadIdentifier payloadIdentifier = decision.getPayloadIdentifier();
		
		// If no handler or identifier was chosen for the payload, the children are skipped and the
		// rule is false.
		if (contentHandler != null && payloadIdentifier != null) {
			
			boolean isValid = false;
			if (contentHandler instanceof IPayloadIdentificationHandler) {
				try {
					isValid = ((IPayloadIdentificationHandler) contentHandler).evaluate(
							content, ((IPayloadIdentificationHandler) contentHandler).prepareInput(payloadIdentifier));
				} catch (Exception e) {
					isValid = false;
				}
			} else {
				try {
					contentHandler.handle(synCtx, content);
					isValid = true;
				} catch (Exception e) {
					isValid = false;
				}
			}
			
			// Children run only after the payload matched, so their result is the rule's result.
			if (isValid) { // payloadIdentifier matches the content be it json, xml, etc...
				result = super.mediate(synCtx);
			}
			return result;
		} else {
			
			return false;
		}
	}
	

	// Returns the live map, so changes made by callers affect later mediation.
	public Map<String, PayloadIdentifier> getPayloadIdentifiers() {
		return payloadIdentifiers;
	}
	
}
