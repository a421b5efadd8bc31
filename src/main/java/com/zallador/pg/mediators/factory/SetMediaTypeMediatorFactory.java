/*
 * Builds a SetMediaTypeMediator from a policy action's default content type and default Accept
 * values, checking each literal value against native and configured custom content types before
 * storing it. Values holding a ${ placeholder skip that check and switch the mediator to variable
 * resolution. An unknown literal type is logged and fails creation with a PGException.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.configuration.Configuration;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.config.IConfigurationManager;
import com.zallador.pg.config.NativeContentTypesEnum;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.SetMediaTypeMediator;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.synapse.Mediator;

public class SetMediaTypeMediatorFactory extends PolicyActionMediatorFactory {
	private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(
			SetMediaTypeMediatorFactory.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

	@Override
	public Mediator createMediator(PolicyAction action) {		
		String defaultContentType = null;
		String defaultAcceptHeader = null;

		List<PolicyActionParameter> parameters = action.getParameters();
		boolean resolveVariable = false;
		for (PolicyActionParameter param : parameters) {
			List<String> values = param.getValues();
			// Each value is trimmed first; for a matching key only its first value is taken
			// because of the break, and a later parameter with the same key overrides an earlier
			// one.
			for (String value : values) {
				// Trim the value for extra spaces
				value = value.trim();
				if ("defaultContentType".equals(param.getTemplateKey())) {
					// resolveVariable is one flag for the whole mediator, so a placeholder in
					// either value, e.g. "${type}", turns it on for both.
					if (value.contains("${")) {
						resolveVariable = true;
					} else {
						validateContentType(value);
					}
					defaultContentType = value;
					break;
				} else if ("defaultAccept".equals(param.getTemplateKey())) {			
					if (value.contains("${")) {
						resolveVariable = true;
					} else {
						if (!"*/*".equals(value)) {
							validateContentType(value);
						}
					}
					defaultAcceptHeader = value;
					break;
				}
			}
		}

		SetMediaTypeMediator mediator = new SetMediaTypeMediator();
		mediator.setDefaultContentType(defaultContentType);
		mediator.setDefaultAcceptHeader(defaultAcceptHeader);	
		mediator.setResolveVariable(resolveVariable);
		return (Mediator) mediator;
	}

	/**
	 * Checks that the content type is a native or a configured custom content type.
	 * 
	 * @param value
	 * @throws PGException
	 */
	private void validateContentType(String value) {
		if (NativeContentTypesEnum.fromValue(value) != null) {
			return;
		} else {
			// Falls back to the keys of the customContentTypes configuration, where matching is
			// exact and case-sensitive through equals.
			IConfigurationManager configMgr = (IConfigurationManager) BeanConfigUtil.getInstance().getBean("configManager");
			Configuration config = configMgr.getConfiguration("customContentTypes");
			Map<String, Object> properties = config.getProperties();
			Set<String> keySet = properties.keySet();
			for (String contentType : keySet) {
				if (value.equals(contentType)) {
					return;
				}
			}
		}

		LOG_RES.logger().error("0002.0045", new Object[] { value});
		throw new PGException(SetMediaTypeMediatorFactory.class, "0002.0045", value);
	}
}
