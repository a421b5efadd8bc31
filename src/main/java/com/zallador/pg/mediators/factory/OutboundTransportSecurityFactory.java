/*
 * Turns one policy action into a Synapse mediator that adds outbound HTTP transport security. It
 * finds the parameter group "http_transport_security_params", or "transportSecurity" if that is
 * absent, and reads from it an alias name, an auth mode and type, optional Kerberos settings,
 * optional HTTP credentials and a password handle name. Each setting comes from the first entry of
 * its value list, and any setting that is absent stays null. The Kerberos config and credentials
 * go into an HTTPTransportSecurityOutboundConfig, which an HTTPTransportSecurityOutboundMediator
 * receives wrapped inside a ChallengeHeaderAddMediator.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.alias.AuthMode;
import com.zallador.apigateway.api.model.alias.AuthType;
import com.zallador.apigateway.api.model.alias.Credentials;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.authmode.handlers.HTTPTransportSecurityOutboundConfig;
import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.logging.provider.ILogger;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.ChallengeHeaderAddMediator;
import com.zallador.pg.mediators.HTTPTransportSecurityOutboundMediator;
import com.zallador.pg.policy.ConvertorHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.rampart.policy.model.KerberosConfig;
import org.apache.synapse.Mediator;

public class OutboundTransportSecurityFactory extends PolicyActionMediatorFactory {
	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance()
			.getLoggingProvider().getLoggingResources(OutboundTransportSecurityFactory.class,
					ILoggerProvider.LoggingFacility.ROUTING);
	private static final ILogger logger = LOG_RES.logger();

	/**
	 * Builds a new mediator on every call. The sections below run in a fixed order, and that order
	 * matters because several of them assign pwdHandleName.
	 */
	public Mediator createMediator(PolicyAction action) {
		ChallengeHeaderAddMediator mediator;
		PolicyActionParameter httpSecurityAuthParams = ConvertorHelper.
				getPolicyParameterByID("http_transport_security_params", action.getParameters());
		
		// The older group id "transportSecurity" is accepted as a fallback when the primary group
		// id is not present.
		if (httpSecurityAuthParams == null) {
			httpSecurityAuthParams = ConvertorHelper.
					getPolicyParameterByID("transportSecurity", action.getParameters());
		}
		AuthMode authMode = null;
		AuthType authType = null;
		String pwdHandleName = null;
		String aliasName = null;
		KerberosConfig kerberosConfig = null;
		Credentials credentials = null;

		PolicyActionParameter aliasNameParameter = ConvertorHelper.
				getPolicyParameterByID("aliasName", httpSecurityAuthParams.getParameters());
		// Only the first value is used. A missing or empty list leaves aliasName null, which makes
		// every later handle name be built from the action id instead of the alias.
		if (aliasNameParameter != null && aliasNameParameter.getValues() != null && !aliasNameParameter.getValues().isEmpty()) {
			aliasName = aliasNameParameter.getValues().get(0);
		}

		PolicyActionParameter authModeParam = ConvertorHelper.getPolicyParameterByID(
				"authMode", httpSecurityAuthParams.getParameters());
		if (authModeParam != null && authModeParam.getValues() != null && !authModeParam.getValues().isEmpty()) {
			// Enum valueOf needs the exact constant name; any other string throws
			// IllegalArgumentException, so no mediator is built.
			authMode = AuthMode.valueOf(authModeParam.getValues().get(0));
			logger.trace("0104.0039", new Object[]{"authMode", AuthMode.valueOf(
					authModeParam.getValues().get(0))});
		}
		PolicyActionParameter authTypeParam = ConvertorHelper.getPolicyParameterByID(
				"authType", httpSecurityAuthParams.getParameters());

		if (authTypeParam != null && authTypeParam.getValues() != null && !authTypeParam.getValues().isEmpty()) {
			authType = AuthType.valueOf(authTypeParam.getValues().get(0));
			logger.trace("0104.0039", new Object[]{"authType", AuthType.valueOf(authTypeParam.getValues().get(0))});
		}
		PolicyActionParameter kerberosParameters = ConvertorHelper.getPolicyParameterByID(
				"kerberosCredentials", httpSecurityAuthParams.getParameters());
		// The Kerberos section runs only when the group has nested parameters. It creates the
		// KerberosConfig and sets a first pwdHandleName, which a later section may replace.
		if (kerberosParameters != null && kerberosParameters.getParameters() != null && !kerberosParameters.getParameters().isEmpty()) {
			if (StringUtils.isNotEmpty(aliasName)) {
				// For example, alias "a1" gives "KERBEROS_OUTBOUND_CLIENT_PWDa1"; with no alias,
				// action id "p7" gives "p7clientPassword".
				pwdHandleName = "KERBEROS_OUTBOUND_CLIENT_PWD" + aliasName;
			} else {
				pwdHandleName = action.getId() + "clientPassword";
			}
			kerberosConfig = new KerberosConfig();
			// The JAAS context name is fixed here and does not come from any parameter.
			kerberosConfig.setJaasContext("IS_KERBEROS_OUTBOUND");

			PolicyActionParameter clientPrincipalParam = ConvertorHelper.getPolicyParameterByID(
					"clientPrincipal", kerberosParameters.getParameters());

			if (clientPrincipalParam != null && clientPrincipalParam.getValues() != null && !clientPrincipalParam.getValues().isEmpty()) {
				kerberosConfig.setPrincipalName(clientPrincipalParam.getValues().get(0));
				logger.trace("0104.0039", new Object[]{"clientPrincipal", clientPrincipalParam.getValues().get(0)});
			}

			PolicyActionParameter servicePrincipalParam = ConvertorHelper.getPolicyParameterByID(
					"servicePrincipal", kerberosParameters.getParameters());
			if (servicePrincipalParam != null && servicePrincipalParam.getValues() != null && !servicePrincipalParam.getValues().isEmpty()) {
				kerberosConfig.setServicePrincipalName(servicePrincipalParam.getValues().get(0));
				logger.trace("0104.0039", new Object[]{"servicePrincipal", servicePrincipalParam.getValues().get(0)});
			}

			PolicyActionParameter servicePrincipalNameFormParam = ConvertorHelper.getPolicyParameterByID(
					"servicePrincipalNameForm", kerberosParameters.getParameters());

			if (servicePrincipalNameFormParam != null && servicePrincipalNameFormParam.getValues() != null && !servicePrincipalNameFormParam.getValues().isEmpty()) {
				kerberosConfig.setServicePrincipalNameForm(servicePrincipalNameFormParam.getValues().get(0));
				logger.trace("0104.0039", new Object[]{"servicePrincipalNameForm", servicePrincipalNameFormParam.getValues().get(0)});
			}

			PolicyActionParameter reqDelegeParam = ConvertorHelper.getPolicyParameterByID(
					"requestDelegateToken", kerberosParameters.getParameters());
			if (reqDelegeParam != null && reqDelegeParam.getValues() != null && !reqDelegeParam.getValues().isEmpty()) {
				// Boolean.parseBoolean returns true only for "true" in any letter case, so any
				// other value turns delegation off.
				kerberosConfig.setRequstCredentialDelegation(Boolean.parseBoolean(reqDelegeParam.getValues().get(0)));
				logger.trace("0104.0039", new Object[]{"requestDelegateToken", reqDelegeParam.getValues().get(0)});
			}
		}
		PolicyActionParameter httpAuthcredentialsParameters = ConvertorHelper.
				getPolicyParameterByID("httpAuthCredentials", httpSecurityAuthParams.getParameters());
		// The credentials section also needs nested parameters. It reads only userName and domain,
		// and it overrides any Kerberos handle name set above.
		if (httpAuthcredentialsParameters != null && httpAuthcredentialsParameters.getParameters() != null && !httpAuthcredentialsParameters.getParameters().isEmpty()) {

			if (StringUtils.isNotEmpty(aliasName)) {
				// For example, alias "a1" gives "HTTP_AUTH_OUTBOUND_CLIENT_PWDa1"; with no alias,
				// action id "p7" gives "p7password".
				pwdHandleName = "HTTP_AUTH_OUTBOUND_CLIENT_PWD" + aliasName;
			} else {
				pwdHandleName = action.getId() + "password";
			}
			credentials = new Credentials();
			PolicyActionParameter userNameParam = ConvertorHelper.getPolicyParameterByID(
					"userName", httpAuthcredentialsParameters.getParameters());
			if (userNameParam != null && userNameParam.getValues() != null && !userNameParam.getValues().isEmpty()) {
				credentials.setUserName(userNameParam.getValues().get(0));
				logger.trace("0104.0039", new Object[]{"userName", userNameParam.getValues().get(0)});
			}

			PolicyActionParameter domainParam = ConvertorHelper.getPolicyParameterByID(
					"domain", httpAuthcredentialsParameters.getParameters());
			if (domainParam != null && domainParam.getValues() != null && !domainParam.getValues().isEmpty()) {
				credentials.setDomain(domainParam.getValues().get(0));
				logger.trace("0104.0039", new Object[]{"domain", domainParam.getValues().get(0)});
			}
		}
		PolicyActionParameter oauth2TokenParam = ConvertorHelper.getPolicyParameterByID(
					"oauth2Token", httpSecurityAuthParams.getParameters());
		// This check needs only the parameter to exist, not any values. Because it runs last, it
		// wins: with alias "a1" and Kerberos also set, the handle ends up as
		// "HTTP_AUTH_OAUTH2_TOKENa1".
		if (oauth2TokenParam != null) {
			if (StringUtils.isNotEmpty(aliasName)) {
				pwdHandleName = "HTTP_AUTH_OAUTH2_TOKEN" + aliasName;
			} else {
				pwdHandleName  = action.getId() + "oauth2Token";
			}
			
		}
		// If a section was absent, its null Kerberos config or credentials value is passed to the
		// builder unchanged.
		HTTPTransportSecurityOutboundConfig config = new
				HTTPTransportSecurityOutboundConfig.Builder().withKerberosConfig(kerberosConfig)
				.withCredentials(credentials).build();
		mediator = new ChallengeHeaderAddMediator(new HTTPTransportSecurityOutboundMediator(authMode,
				authType, config, pwdHandleName));
		return mediator;
	}
}
