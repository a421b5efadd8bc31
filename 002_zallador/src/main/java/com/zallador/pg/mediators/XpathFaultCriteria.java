/*
 * Decides whether a fault criterion holds by pulling a value out of the message payload and
 * comparing it, ignoring case, with a configured value. PayloadDecisionMaker.makeDecision picks a
 * content handler, the parsed content and a matching PayloadIdentifier from the payloadIdentifiers
 * map. A value is extracted only when the handler implements IPayloadIdentificationHandler. The
 * map starts empty and its getter returns it directly, so entries added through the getter are the
 * ones makeDecision sees.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.content.IPayloadIdentificationHandler;
import com.zallador.pg.content.PayloadDecisionMaker;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.synapse.MessageContext;

public class XpathFaultCriteria extends FaultCriteria
{
	protected static final ILoggingResources  LOG_RES = ConfigProvider.getInstance().getLoggingProvider().getLoggingResources(XpathFaultCriteria.class,ILoggerProvider.LoggingFacility.RESPONSE_PROCESSING);
	/**
	 * Passed whole to makeDecision on every evaluation and shared by every caller of this
	 * instance.
	 */
	private Map<String, PayloadIdentifier> payloadIdentifiers = new HashMap<>();

	@Override
	public boolean isCriteriaSatisified(MessageContext synCtx) 
	{
		LOG_RES.logger().debugString(() -> "Xpath Error Condition criteria started");
		PayloadDecisionMaker.PayloadIdentificationDecision decision = PayloadDecisionMaker.makeDecision(synCtx, payloadIdentifiers);
		IContentHandler contentHandler = decision.getHandler();
		IContent content = decision.getContent();
		PayloadIdentifier payloadIdentifier = decision.getPayloadIdentifier();
		// If either the handler or the identifier is missing, control drops to the end of the
		// method, which throws instead of returning false.
		if(contentHandler != null && payloadIdentifier != null)
		{
			if(!(contentHandler instanceof IPayloadIdentificationHandler))
			{
				return false;
			}
			else
			{
				String finding = null;
				try
				{
					// prepareInput turns the identifier into handler-specific input, and
					// getMatchingValue evaluates that input against the parsed content.
					finding = ((IPayloadIdentificationHandler) contentHandler)
									   .getMatchingValue(content,((IPayloadIdentificationHandler) contentHandler)
									   .prepareInput(payloadIdentifier),true);
				}
				catch (Exception e)
				{
					// Any failure while extracting the value counts as "not satisfied" rather than
					// being passed on.
					LOG_RES.logger().debugString(() -> "Exception occurred during the evaluation of XPATH condition for conditional error processing. Error - " + e.getMessage());
					LOG_RES.logger().debugString(() -> "Xpath Error Condition criteria finished");
					return false;
				}

				// A null or empty configured value never matches, even when a value was found.
				// With a configured value of "ERROR", a finding of "error" satisfies the
				// criterion.
				if(payloadIdentifier.getValue()!=null && !payloadIdentifier.getValue().isEmpty()) 
				{
					if(payloadIdentifier.getValue().equalsIgnoreCase(finding))
					{
						LOG_RES.logger().debugString(() -> "Xpath Error Condition criteria finished");
						return true;
					}
					LOG_RES.logger().debugString(() -> "Xpath Error Condition criteria finished");
					return false;
				}
			}
			LOG_RES.logger().debugString(() -> "Xpath Error Condition criteria finished");
			return false;
		}
		// Reached only when makeDecision supplied no handler or no identifier. The exception comes
		// from the "exceptionProvider" bean with code 0105.0005.
		LOG_RES.logger().errorString("Configured payload identifier content type in fault criteria  and actual request content type are different.");
		IExceptionProvider exceptionProvider = (IExceptionProvider) ConfigProvider.getInstance().getBeanProvider().getBean("exceptionProvider");           
		throw exceptionProvider.getException(null,XpathFaultCriteria.class,"0105.0005", new Object[] {}, new Properties());
	}

	public Map<String, PayloadIdentifier> getPayloadIdentifiers() {
		return payloadIdentifiers;
	}
}
