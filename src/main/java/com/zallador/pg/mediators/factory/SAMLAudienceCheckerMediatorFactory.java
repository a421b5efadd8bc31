/*
 * Turns the "validateSAMLAudienceURI" parameter group of a policy action into AudienceURI entries,
 * one for each child entry that has both a uri-src and a matchCriteria value, and wraps the list
 * in a SAMLAudienceCheckerMediator.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.AudienceURI;
import com.zallador.pg.mediators.AudienceUriMatchCriteria;
import com.zallador.pg.mediators.SAMLAudienceCheckerMediator;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.ArrayList;

import org.apache.synapse.Mediator;

public class SAMLAudienceCheckerMediatorFactory extends PolicyActionMediatorFactory {
	private static GatewayLoggingResources LOG_RES = new GatewayLoggingResources(SAMLAudienceCheckerMediatorFactory.class,
			ILoggerProvider.LoggingFacility.IAM);
	private static final PGLogger logger = LOG_RES.logger();

	@Override
	public Mediator createMediator(PolicyAction action) {
		logger.debugString("SAMLAudienceCheckerMediatorFactory called");
		// Entries are added in the order of the child parameters, and this same list is handed to
		// the mediator.
		ArrayList<AudienceURI> audienceURIList = new ArrayList<AudienceURI>();
		Mediator mediator = null;
		// If the action has no parameters, or the audience group or its child list is missing
		// below, mediator stays null and null is returned.
		if (action.getParameters() != null) {
			PolicyActionParameter audienceCheckerParams = ConvertorHelper
					.getPolicyParameterByID("validateSAMLAudienceURI", action.getParameters());
			if (audienceCheckerParams != null && audienceCheckerParams.getParameters() != null) {
				// Each child describes one allowed audience. For example, a child with uri-src
				// "urn:a" and a valid matchCriteria adds one AudienceURI with that uri.
				for (PolicyActionParameter allowedURI : audienceCheckerParams.getParameters()) {
					PolicyActionParameter uriPolParameter = ConvertorHelper.getPolicyParameterByID("uri-src",
							allowedURI.getParameters());
					PolicyActionParameter matchCriteriaPolParam = ConvertorHelper.getPolicyParameterByID("matchCriteria",
							allowedURI.getParameters());
					// Entries lacking a value for either uri-src or matchCriteria are skipped
					// silently. Only the first value of each is used.
					if (uriPolParameter != null && uriPolParameter.getValues() != null
							&& !uriPolParameter.getValues().isEmpty() && matchCriteriaPolParam != null
							&& matchCriteriaPolParam.getValues() != null && !matchCriteriaPolParam.getValues().isEmpty()) {
						String uri = uriPolParameter.getValues().get(0);
						String matchCriteria = matchCriteriaPolParam.getValues().get(0);
						AudienceURI audienceUri = new AudienceURI();
						// matchCriteria must name an AudienceUriMatchCriteria constant, or valueOf
						// throws and creation fails.
						audienceUri.setMatchCriteria(AudienceUriMatchCriteria.valueOf(matchCriteria));
						audienceUri.setUri(uri);
						audienceURIList.add(audienceUri);
					}
				}

				logger.debugString("SAMLAudienceCheckerMediatorFactory completed");
				// The mediator is created even when every entry was skipped, and then it receives
				// an empty list.
				mediator = new SAMLAudienceCheckerMediator(audienceURIList);
			}
		}
		return mediator;
	}
}
