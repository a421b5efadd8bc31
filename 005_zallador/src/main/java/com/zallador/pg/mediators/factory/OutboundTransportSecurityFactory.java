/*
 * Builds the outbound HTTP transport security mediator from a policy action's parameter tree.
 * createMediator finds one parameter group, either "http_transport_security_params" or, if that is
 * absent, "transportSecurity", and reads aliasName, authMode and authType from it. It then reads
 * the optional nested Kerberos, HTTP credential and OAuth2 token groups. Each group that is
 * present fills its own object and overwrites the password handle name, so of the groups present,
 * the last in that order decides the name. The Kerberos config and credentials are packed into an
 * HTTPTransportSecurityOutboundConfig, and the outbound mediator built from it is wrapped in a
 * ChallengeHeaderAddMediator.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.alias.AuthMode;
import com.zallador.apigateway.api.model.alias.AuthType;
import com.zallador.apigateway.api.model.alias.Credentials;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.authmode.handlers.HTTPTransportSecurityOutboundConfig;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.ChallengeHeaderAddMediator;
import com.zallador.pg.mediators.HTTPTransportSecurityOutboundMediator;
import com.zallador.pg.policy.ConvertorHelper;

import org.apache.commons.lang.StringUtils;
import org.apache.rampart.policy.model.KerberosConfig;
import org.apache.synapse.Mediator;

/**
 * This is an outbound transport security mediator factory.
 *
 */
public class OutboundTransportSecurityFactory extends PolicyActionMediatorFactory {

    private static final PGLoggingResources LOG_RES = new PGLoggingResources(OutboundTransportSecurityFactory.class,
            ILoggerProvider.LoggingFacility.ROUTING);
    /**
     * One logger is shared by every instance; each trace call below logs code 0104.0039 with the
     * parameter name and the value that was read.
     */
    private static final PGLogger logger = LOG_RES.logger();

    public Mediator createMediator(PolicyAction action) {
        PolicyActionParameter httpSecurityAuthParams =
                ConvertorHelper.getPolicyParameterByID("http_transport_security_params", action.getParameters());

        // The older group ID is tried only when the newer one is missing; if neither exists,
        // httpSecurityAuthParams stays null and the getParameters call below throws
        // NullPointerException.
        if(httpSecurityAuthParams == null) {
            httpSecurityAuthParams = ConvertorHelper.getPolicyParameterByID("transportSecurity", action.getParameters());
        }
            
        // Each of these stays null unless its parameter is found, and a null is passed on as is to
        // the config builder or the mediator.
        AuthMode authMode = null;
        AuthType authType = null;
        String pwdHandleName = null;

        String aliasName = null;
        KerberosConfig kerberosConfig = null;
        Credentials credentials = null;

        PolicyActionParameter aliasNameParameter = ConvertorHelper.getPolicyParameterByID("aliasName",
                httpSecurityAuthParams.getParameters());
        // Only the first value is used; a null or empty value list leaves aliasName null, which
        // later selects the action-ID based handle names.
        if (aliasNameParameter != null && aliasNameParameter.getValues() != null && !aliasNameParameter.getValues().isEmpty()) {
            aliasName = aliasNameParameter.getValues().get(0);
        }

        PolicyActionParameter authModeParam =
                ConvertorHelper.getPolicyParameterByID("authMode", httpSecurityAuthParams.getParameters());
        if (authModeParam != null && authModeParam.getValues() != null && !authModeParam.getValues().isEmpty()) {
            // Enum valueOf matches the constant name exactly and is case-sensitive, so any other
            // string throws IllegalArgumentException and no mediator is created.
            authMode = AuthMode.valueOf(authModeParam.getValues().get(0));
            logger.trace("0104.0039", "authMode", AuthMode.valueOf(authModeParam.getValues().get(0)));
        }

        PolicyActionParameter authTypeParam =
                ConvertorHelper.getPolicyParameterByID("authType", httpSecurityAuthParams.getParameters());
        if (authTypeParam != null && authTypeParam.getValues() != null && !authTypeParam.getValues().isEmpty()) {
            authType = AuthType.valueOf(authTypeParam.getValues().get(0));
            logger.trace("0104.0039", "authType", AuthType.valueOf(authTypeParam.getValues().get(0)));
        }

        PolicyActionParameter kerberosParameters =
                ConvertorHelper.getPolicyParameterByID("kerberosCredentials", httpSecurityAuthParams.getParameters());

        // The Kerberos group counts only when it has nested parameters, unlike the OAuth2 group
        // below, which only needs to exist.
        if (kerberosParameters != null && kerberosParameters.getParameters() != null && !kerberosParameters.getParameters().isEmpty()) {
            if (StringUtils.isNotEmpty(aliasName)) {
                // There is no separator, so alias "backend1" gives
                // "KERBEROS_OUTBOUND_CLIENT_PWDbackend1", and with no alias an action ID "a7"
                // gives "a7clientPassword".
                pwdHandleName = "KERBEROS_OUTBOUND_CLIENT_PWD" + aliasName;
            } else {
                pwdHandleName = action.getId() + "clientPassword";
            }

            kerberosConfig = new KerberosConfig();
            // The JAAS context name is fixed and does not come from the policy; the principal
            // fields below stay unset when their parameters are missing.
            kerberosConfig.setJaasContext("IS_KERBEROS_OUTBOUND");

            PolicyActionParameter clientPrincipalParam =
                    ConvertorHelper.getPolicyParameterByID("clientPrincipal", kerberosParameters.getParameters());
            if (clientPrincipalParam != null && clientPrincipalParam.getValues() != null && !clientPrincipalParam.getValues().isEmpty()) {
                kerberosConfig.setPrincipalName(clientPrincipalParam.getValues().get(0));
                logger.trace("0104.0039", "clientPrincipal", clientPrincipalParam.getValues().get(0));
            }

            PolicyActionParameter servicePrincipalParam =
                    ConvertorHelper.getPolicyParameterByID("servicePrincipal", kerberosParameters.getParameters());
            if (servicePrincipalParam != null && servicePrincipalParam.getValues() != null && !servicePrincipalParam.getValues().isEmpty()) {
                kerberosConfig.setServicePrincipalName(servicePrincipalParam.getValues().get(0));
                logger.trace("0104.0039", "servicePrincipal", servicePrincipalParam.getValues().get(0));
            }

            PolicyActionParameter servicePrincipalNameFormParam =
                    ConvertorHelper.getPolicyParameterByID("servicePrincipalNameForm", kerberosParameters.getParameters());
            if (servicePrincipalNameFormParam != null && servicePrincipalNameFormParam.getValues() != null &&
                    !servicePrincipalNameFormParam.getValues().isEmpty()) {
                kerberosConfig.setServicePrincipalNameForm(servicePrincipalNameFormParam.getValues().get(0));
                logger.trace("0104.0039", "servicePrincipalNameForm", servicePrincipalNameFormParam.getValues().get(0));
            }

            PolicyActionParameter reqDelegeParam =
                    ConvertorHelper.getPolicyParameterByID("requestDelegateToken", kerberosParameters.getParameters());
            if (reqDelegeParam != null && reqDelegeParam.getValues() != null && !reqDelegeParam.getValues().isEmpty()) {
                // Boolean.parseBoolean returns true only for "true" in any letter case; any other
                // value, such as "yes" or "1", turns delegation off.
                kerberosConfig
                        .setRequstCredentialDelegation(Boolean.parseBoolean(reqDelegeParam.getValues().get(0)));
                logger.trace("0104.0039", "requestDelegateToken", reqDelegeParam.getValues().get(0));
            }
        }

        PolicyActionParameter httpAuthcredentialsParameters =
                ConvertorHelper.getPolicyParameterByID("httpAuthCredentials", httpSecurityAuthParams.getParameters());
        if (httpAuthcredentialsParameters != null && httpAuthcredentialsParameters.getParameters() != null &&
                !httpAuthcredentialsParameters.getParameters().isEmpty()) {

            // When both Kerberos and HTTP credential groups are present, this replaces the
            // Kerberos handle name, while kerberosConfig is still passed to the builder.
            if (StringUtils.isNotEmpty(aliasName)) {
                pwdHandleName = "HTTP_AUTH_OUTBOUND_CLIENT_PWD" + aliasName;
            } else {
                pwdHandleName = action.getId() + "password";
            }

            credentials = new Credentials();
            PolicyActionParameter userNameParam =
                    ConvertorHelper.getPolicyParameterByID("userName", httpAuthcredentialsParameters.getParameters());
            if (userNameParam != null && userNameParam.getValues() != null && !userNameParam.getValues().isEmpty()) {
                credentials.setUserName(userNameParam.getValues().get(0));
                logger.trace("0104.0039", "userName", userNameParam.getValues().get(0));
            }

            PolicyActionParameter domainParam =
                    ConvertorHelper.getPolicyParameterByID("domain", httpAuthcredentialsParameters.getParameters());
            if (domainParam != null && domainParam.getValues() != null && !domainParam.getValues().isEmpty()) {
                credentials.setDomain(domainParam.getValues().get(0));
                logger.trace("0104.0039", "domain", domainParam.getValues().get(0));
            }
        }

        //OAuth 2 Param
        PolicyActionParameter oauth2TokenParam =
                ConvertorHelper.getPolicyParameterByID("oauth2Token", httpSecurityAuthParams.getParameters());
        // Only the existence of the token parameter is checked and none of its values are read; it
        // sets the handle name and overrides either earlier name.
        if (oauth2TokenParam != null) {
            if (StringUtils.isNotEmpty(aliasName)) {
                pwdHandleName = "HTTP_AUTH_OAUTH2_TOKEN" + aliasName;
            } else {
                pwdHandleName = action.getId() + "oauth2Token";
            }
        }

        // Either argument is null when its group was missing or empty, so the config can carry
        // Kerberos settings, credentials, both or neither.
        HTTPTransportSecurityOutboundConfig config = new HTTPTransportSecurityOutboundConfig.Builder().withKerberosConfig(kerberosConfig)
                .withCredentials(credentials).build();

        // The handle name is passed through unchanged, so the mediator receives only the name
        // under which the secret is stored, never the secret itself.
        return new ChallengeHeaderAddMediator(new HTTPTransportSecurityOutboundMediator(authMode, authType, config, pwdHandleName));
    }
}
