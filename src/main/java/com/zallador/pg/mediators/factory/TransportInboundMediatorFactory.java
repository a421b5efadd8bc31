/*
 * Picks the transport inbound authentication mediator for a policy action. createMediator first
 * runs validatePolicyAction, which rejects more than one selected method, then maps the chosen
 * parameter to a mediator; Kerberos goes through createKerberosMediator, which reads the service
 * principal name and fetches the password through the passman bean. Each selected method yields a
 * PlaceHolderMediator, and an action with none selected fails with a PGException.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.service.type.ServiceType;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.NamedAbstractMediator;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.service.type.SupportedServiceTypes;
import com.zallador.pg.utils.Utils;

import java.util.List;

import org.apache.synapse.Mediator;
import org.apache.synapse.MessageContext;

public class TransportInboundMediatorFactory extends PolicyActionMediatorFactory {

    private static final GatewayLoggingResources LOG_RES =
            new GatewayLoggingResources(TransportInboundMediatorFactory.class, ILoggerProvider.LoggingFacility.POLICY_MANAGEMENT);

    private static final PGLogger logger = LOG_RES.logger();

    @Override
    public Mediator createMediator(PolicyAction action) {

        Mediator mediator = null;
        validatePolicyAction(action);

        List<PolicyActionParameter> params = action.getParameters();

        // Find out what type of transport inbound authentication is checked.
        for (PolicyActionParameter param : params) {

            // HTTP basic, OpenID and JWT are chosen only when their first value is "true",
            // case-insensitively, while the Kerberos key is chosen whenever present; a later match
            // overwrites an earlier one, though validation has already limited the count to one.
            switch (param.getTemplateKey()) {
                case "kerberosTokenAssertion":
                    mediator = createKerberosMediator(param, action);
                    break;
                case "httpBasicAuth":
                    if ("true".equalsIgnoreCase(param.getValues().get(0))) {
                        mediator = new PlaceHolderMediator();
                    }
                    break;
                case "openIDAuthentication":
                    if ("true".equalsIgnoreCase(param.getValues().get(0))) {
                        mediator = new PlaceHolderMediator();
                    }
                    break;
                case "jwtAuth":
                    if ("true".equalsIgnoreCase(param.getValues().get(0))) {
                        mediator = new PlaceHolderMediator();
                    }
                    break;
                default:
                    break;
            }

        }

        // Reached when no parameter selected a method, e.g. httpBasicAuth set to "false" with no
        // Kerberos key present.
        if (mediator == null) {
            // Didn't find anything.
            logger.info("0002.0079");
            throw new PGException(TransportInboundMediatorFactory.class, "0002.0079");
        }

        return mediator;

    }

    private void validatePolicyAction(PolicyAction action) {

        // Can't configure more than one.
        List<PolicyActionParameter> params = action.getParameters();
        int count = 0;
        // Each parameter other than Kerberos is counted by its first value, so get(0) needs at
        // least one value; e.g. kerberosTokenAssertion plus jwtAuth "true" gives a count of two
        // and is rejected.
        for (PolicyActionParameter param : params) {

            // The Kerberos parameter counts whenever present, the others only when enabled
            if ("kerberosTokenAssertion".equals(param.getTemplateKey())) {
                count++;
            } else {
                if ("true".equalsIgnoreCase(param.getValues().get(0))) {
                    count++;
                }
            }
        }

        if (count > 1) {
            // Error
            logger.info("0002.0078");
            throw new PGException(TransportInboundMediatorFactory.class, "0002.0078");
        }
    }

    private Mediator createKerberosMediator(PolicyActionParameter param, PolicyAction action) {

        String servicePrincipalName = null;
        String servicePrincipalPassword = null;

        // Child parameters supply the principal name and the password; a failure while fetching
        // the password is logged and rethrown as a PGException carrying its message.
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
                        logger.info("0002.0080", e.getMessage());
                        throw new PGException(TransportInboundMediatorFactory.class, e, "0002.0080", e.getMessage());
                    }
                    break;
                default:
                    break;
            }

        }

        return new PlaceHolderMediator();
    }

    private String getPassword(PolicyActionParameter param, String policyActionId) throws Exception {

        // The password is looked up by a handle derived from the policy action id and this
        // parameter's template key, through the passman bean.
        String passwordHandle = Utils.getPasswordHandle(policyActionId, param.getTemplateKey());
        IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
        return passman.retrievePassword(passwordHandle);

    }

    @SupportedServiceTypes({ServiceType.SOAP, ServiceType.REST, ServiceType.ODATA, ServiceType.GRAPHQL})
    public static class PlaceHolderMediator extends NamedAbstractMediator {
        @Override
        public boolean mediate(MessageContext messageContext) {
            return false;
        }
    }
}
