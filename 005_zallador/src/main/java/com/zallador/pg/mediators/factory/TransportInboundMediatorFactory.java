/*
 * Builds the Synapse mediator for an inbound transport authentication policy action.
 * createMediator first runs validatePolicyAction, which rejects actions with more than one enabled
 * option. It then scans the parameters and picks a Kerberos, HTTP basic, OpenID or JWT mediator.
 * The result is wrapped in ChallengeHeaderAddMediator. For Kerberos, the service principal
 * settings come from child parameters, and the password is fetched through the "passman" bean.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.ChallengeHeaderAddMediator;
import com.zallador.pg.mediators.JwtTransportInboundMediator;
import com.zallador.pg.mediators.KerberosTransportInboundMediator;
import com.zallador.pg.mediators.RequireHTTPAuthMediator;
import com.zallador.pg.mediators.RequireOpenIDAuthMediator;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.Utils;

import java.util.List;
import java.util.Locale;

import org.apache.synapse.Mediator;

public class TransportInboundMediatorFactory extends PolicyActionMediatorFactory {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(TransportInboundMediatorFactory.class,
			ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);
	private static final PGLogger logger = LOG_RES.logger();

	@Override
	public Mediator createMediator(PolicyAction action) {
		Mediator mediator = null;
		validatePolicyAction(action);
		List<PolicyActionParameter> params = action.getParameters();
		// Validation has already limited the enabled options to one, so at most one case below
		// assigns the mediator. A "false" value leaves it unset.
		for (PolicyActionParameter param : params) {
			switch (param.getTemplateKey()) {
			case "kerberosTokenAssertion":
				mediator = createKerberosMediator(param, action);
				break;
			case "httpBasicAuth":
				String httpAuthRequired = (String) param.getValues().get(0);
				if ("true".equalsIgnoreCase(httpAuthRequired)) {
					mediator = new RequireHTTPAuthMediator(true);
				}
				break;
			case "openIDAuthentication":
				String openIdAuthEnabled = (String) param.getValues().get(0);
				if ("true".equalsIgnoreCase(openIdAuthEnabled)) {
					mediator = new RequireOpenIDAuthMediator();
				}
				break;
			case "jwtAuth":
				String jwtAuthEnabled = (String) param.getValues().get(0);
				if ("true".equalsIgnoreCase(jwtAuthEnabled)) {
					mediator = new JwtTransportInboundMediator();
				}
				break;
			default:
				break;
			}
		}
		// The mediator stays null when no recognised option is enabled. For example, an action
		// whose only parameter is httpBasicAuth set to "false" is rejected with 0002.0079.
		if (mediator == null) {
			// not a valid action
			logger.info("0002.0079");
			throw new PGException(TransportInboundMediatorFactory.class, "0002.0079", new Object[0]);
		}
		// The ChallengeHeaderAddMediator wraps the mediator and adds the challenge header.
		return new ChallengeHeaderAddMediator(mediator);
	}

	private void validatePolicyAction(PolicyAction action) {
		List<PolicyActionParameter> params = action.getParameters();
		// Counts enabled options. A Kerberos parameter counts whatever its values are. Any other
		// key, including ones createMediator ignores, counts only when its first value is "true".
		int count = 0;
		for (PolicyActionParameter param : params) {

			if ("kerberosTokenAssertion".equals(param.getTemplateKey())) {
				++count;
			} else if ("true".equalsIgnoreCase((String) param.getValues().get(0))) {
				++count;
			}
		}
		// For example, httpBasicAuth "true" plus jwtAuth "true" gives a count of 2, so the action
		// is rejected with 0002.0078 before any mediator is built.
		if (count > 1) {
			logger.info("0002.0078");
			throw new PGException(TransportInboundMediatorFactory.class, "0002.0078", new Object[0]);
		}

	}

	/**
	 * Reads the principal name and password from the Kerberos parameter's children. A child that
	 * is absent leaves its value null, and that null is passed on to the mediator. The mediator is
	 * named after the action in the default locale.
	 */
	private Mediator createKerberosMediator(PolicyActionParameter param, PolicyAction action) {
		String servicePrincipalName = null;
		String servicePrincipalPassword = null;
		List<PolicyActionParameter> childParams = param.getParameters();
		for (PolicyActionParameter childParam : childParams) {
			switch (childParam.getTemplateKey()) {
			case "servicePrincipalName":
				servicePrincipalName = ConvertorHelper.getValue(childParam.getValues());
				break;
			case "servicePrincipalPassword":
				try {
					servicePrincipalPassword = getPassword(childParam, action.getId());
				} catch (Exception e) {
					// Any failure while retrieving the password becomes a PGException 0002.0080
					// that carries the cause and its message.
					logger.info("0002.0080", new Object[] { e.getMessage() });
					throw new PGException(TransportInboundMediatorFactory.class, e, "0002.0080",
							new Object[] { e.getMessage() });
				}
				break;
			default:
				break;
			}
		}
		return new KerberosTransportInboundMediator(action.getName(Locale.getDefault()),
				"username", servicePrincipalName, servicePrincipalPassword);
	}

	private String getPassword(PolicyActionParameter param, String policyActionId) throws Exception {
		// The handle combines the action id and the parameter's template key, so each action's
		// password is stored and looked up separately.
		String passwordHandle = Utils.getPasswordHandle(policyActionId, param.getTemplateKey());
		IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
		return passman.retrievePassword(passwordHandle);
	}

}
