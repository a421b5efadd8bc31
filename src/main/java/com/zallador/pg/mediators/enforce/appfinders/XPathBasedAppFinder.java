/*
 * Works out the calling application from a value taken from the message payload, and is used as a
 * single shared instance. identify reads the payloadElement parameter from the evaluation context,
 * lets PayloadDecisionMaker choose a content handler, content and payload identifier, and extracts
 * a token. It looks the token up in a static reverse index of known applications and otherwise
 * passes it to identifyToken. index supplies the keys for that reverse index from each
 * application's payloadElement identifier values. authorize checks the application identified
 * earlier, and the collection-based identify offers this finder only when payloadElement is
 * requested.
 */
package com.zallador.pg.mediators.enforce.appfinders;

import com.zallador.apigateway.api.content.type.IContent;
import com.zallador.apigateway.api.content.type.IContentHandler;
import com.zallador.apigateway.api.model.application.Application;
import com.zallador.apigateway.api.model.application.ApplicationIdentifier;
import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.apigateway.api.model.cache.Mapper;
import com.zallador.apigateway.api.model.cache.ReverseIndexType;
import com.zallador.apigateway.api.model.security.strategy.AuthStrategyResponse;
import com.zallador.pg.content.IPayloadIdentificationHandler;
import com.zallador.pg.content.PayloadDecisionMaker;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.PayloadIdentifier;
import com.zallador.pg.mediators.enforce.EvaluationContext;
import com.zallador.pg.mediators.enforce.FailureReason;
import com.zallador.pg.mediators.enforce.parameters.PayloadIdentificationParameter;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.synapse.MessageContext;

/**
 * <p>
 * This AppFinder is used to match the application, either using the Ids or the application itself using the Payload elements.
 * XPath based application finder
 * This class searches an application based on the configured XPath expression
 *
 */
public class XPathBasedAppFinder extends BaseAppFinder implements Mapper<Application>, AppFinderFinder {

	private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(XPathBasedAppFinder.class, ILoggerProvider.LoggingFacility.IAM);
	private static final PGLogger iamLogger = LOG_RES.logger();
	/**
	 * Static, so all lookups share one index; it maps a payload value to a list of application
	 * strings that AppFinderUtil.matchApplication checks.
	 */
	private static final KnownApplicationsContainer<String> knownApplications = new KnownApplicationsContainer<String>(
			ReverseIndexType.payloadElement);
	/**
	 * Static fields initialise in textual order, so the logger and index exist before this
	 * instance is built.
	 */
	private static final XPathBasedAppFinder instance = new XPathBasedAppFinder();

	private XPathBasedAppFinder() {
		super(IdentifierType.payloadElement);
	}

	public static XPathBasedAppFinder getInstance() {
		return instance;
	}

	@Override
	public void identify(EvaluationContext context) {

		if (iamLogger.isDebugEnabled()) {
			iamLogger.debugString("Executing AppFinder of type " + IdentifierType.payloadElement);
		}

		// Get the parameter set at runtime from the Gateway Service Policy
		final PayloadIdentificationParameter parameter = context.getExpression().getParameter(IdentifierType.payloadElement,
				PayloadIdentificationParameter.class);
		// if no payload identification parameter is configured, then return
		if (parameter == null)
			return;

		// From the incoming message context identify the content handler and the validators
		PayloadDecisionMaker.PayloadIdentificationDecision decision = PayloadDecisionMaker.makeDecision(context.getMessageContext(),
				parameter.getPayloadIdentifiers());
		IContentHandler eHandler = decision.getHandler();
		IContent content = decision.getContent();
		PayloadIdentifier validator = decision.getPayloadIdentifier();

		// A missing handler or identifier only marks the finder as failed through setFailure,
		// while an extraction exception below fails the context with an explicit 403 reason.
		if (eHandler == null || validator == null) {
			context.setFailure(this.getClass());
			iamLogger.info("0102.0011", context.getService().getApiName(), IdentifierType.XPathExpression, "null");
			return;
		}

		String token = null;
		// A handler that is not an IPayloadIdentificationHandler leaves token null, which skips
		// the index and is passed to identifyToken.
		if (eHandler instanceof IPayloadIdentificationHandler) {
			try {
				//find the token
				IPayloadIdentificationHandler payloadHandler = (IPayloadIdentificationHandler) eHandler;
				token = payloadHandler.getMatchingValue(content, payloadHandler.prepareInput(validator), false);
			} catch (Exception e) {
				context.fail(new FailureReason(403, this.getClass(), "0102.0001"));
				iamLogger.info("0102.0011", context.getService().getApiName(), IdentifierType.XPathExpression, "null");
				return;
			}
		}

		// A token found in the index settles the result here: a failed match marks the context as
		// failed, and identifyToken is never reached for it.
		if (token != null && knownApplications.get(token) != null) {
			List<String> apps = knownApplications.get(token);
			if (!AppFinderUtil.matchApplication(context, parameter, apps)) {
				context.setFailure(getClass());
				iamLogger.info("0102.0011", context.getService().getApiName(), IdentifierType.XPathExpression, "null");
			}
			return;
		}

		// Reached for a null token or one not in the index; 403 is the status passed on for a
		// failure there.
		identifyToken(context, token, 403, parameter);
	}

	@Override
	public AuthStrategyResponse authenticate(EvaluationContext context) {
		// No authentication of its own; it returns whatever response is already stored on the
		// context.
		return context.getAuthStrategyResponse();
	}

	public boolean authorize(EvaluationContext context) {
		// Get the parameter set at runtime from the Gateway Service Policy
		final PayloadIdentificationParameter parameter = context.getExpression().getParameter(IdentifierType.payloadElement,
				PayloadIdentificationParameter.class);

		// With no payloadElement parameter configured, this finder raises no objection and
		// authorization passes.
		if (parameter == null)
			return true;

		if (!AppFinderUtil.authorizeApplication(context, parameter.getIdentifyType(), context.getIdentifiedApplication())) {
			context.setFailure(getClass());
			return false;
		}

		return true;
	}

	public List<AppFinder> identify(MessageContext mc, Collection<IdentifierType> types) {
		if (types.contains(IdentifierType.payloadElement)) {
			// Returns the same singleton every time, since the finder keeps no per-request state
			// in fields.
			return Collections.singletonList((AppFinder) instance);
		} else {
			return Collections.emptyList();
		}
	}

	@Override
	public Collection<String> index(Application app) {
		// A null application, or one without a payloadElement identifier, yields no keys and so is
		// never indexed.
		if (app == null) {
			return Collections.emptyList();
		}
		ApplicationIdentifier id = app.getIdentifier(IdentifierType.payloadElement);
		if (id == null) {
			return Collections.emptyList();
		}
		return id.getAllValues();
	}
}
