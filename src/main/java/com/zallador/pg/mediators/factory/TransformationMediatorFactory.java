/*
 * Builds a TransformationMediator from a policy action, filled in by the inherited
 * createMediatorFromPolicyAction. When an advancedTransformation parameter is found at any nesting
 * level and its child parameters mark it as enabled, a second mediator is built from the same
 * action by the invokeESBMediatorFactory bean and attached to the transformation mediator.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.BaseTransformationMediator;
import com.zallador.pg.mediators.TransformationMediator;
import com.zallador.pg.policy.ConvertorHelper;

import java.util.List;

import org.apache.synapse.Mediator;

public class TransformationMediatorFactory extends BaseTransformationMediatorFactory {

	private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(TransformationMediatorFactory.class,
			ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	/**
	 * This method creates instance of {@link TransformationMediator} based on the action passed in.
	 */
	@Override
	public Mediator createMediator(PolicyAction action) {

		BaseTransformationMediator transformationMediator = new TransformationMediator();
		createMediatorFromPolicyAction(action, transformationMediator);
			

		boolean isAdvancedTransformation = false;

		// Check if advanced transformation is enabled
		PolicyActionParameter advancedTransformation = ConvertorHelper
				.getPolicyParameterByIDAtAllLevels("advancedTransformation", action.getParameters());

		// With no advancedTransformation parameter the flag stays false, and no ESB factory is
		// looked up or used.
		if (advancedTransformation != null) {
			List<PolicyActionParameter> advancedTransformationChildParams = advancedTransformation.getParameters();
			isAdvancedTransformation = isAdvancedTransformation(advancedTransformationChildParams);
		}
		if (isAdvancedTransformation) {
			// The ESB factory receives the whole action, not just the advanced parameters, and is
			// fetched from the bean container on each call.
			PolicyActionMediatorFactory esbMediatorFactory = (PolicyActionMediatorFactory) BeanConfigUtil.getInstance()
					.getBean("invokeESBMediatorFactory");
			Mediator esbMediator = esbMediatorFactory.createMediator(action);
			transformationMediator.setEsbMediator(esbMediator);
		}
		
		return  transformationMediator;
	}
}
