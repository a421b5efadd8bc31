/*
 * Prepares an outbound request for a WS-Trust token request to an issuer when an issuer policy is
 * configured. mediate puts the issuer policy and token request parameters on the Axis2 message
 * context. For act-as delegation it instead gives the message its own parameter copy carrying the
 * SAML assertion that extractAssertion finds in the incoming Security header. It then locates the
 * RampartConfig in the policy and, for the configured issuer auth mode, lets a handler from
 * AuthenticationModeHandlerFactory set up credentials. Without an issuer policy the message is
 * left unchanged, and any exception makes mediate return false.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.alias.AuthMode;
import com.zallador.apigateway.api.model.alias.IssuerAuthScheme;
import com.zallador.apigateway.api.model.alias.IssuerCommunicationMode;
import com.zallador.pg.authmode.handlers.ISOAPAuthTypeHandler;
import com.zallador.pg.authmode.handlers.factory.AuthenticationModeHandlerFactory;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.wsstack.security.kerberos.KerberosRampartConfig;

import java.util.List;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPHeader;
import org.apache.neethi.All;
import org.apache.neethi.ExactlyOne;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyComponent;
import org.apache.rahas.client.config.RequestSecurityTokenParametersBean;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;
import org.springframework.beans.BeanUtils;

/**
 * Mediator class for configuring the issuer policy into the message context. Handles issuer authentication.
 */
public class SAMLIssuerClientMediator extends AbstractMediator {

    private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(
            ILoggerProvider.LoggingFacility.ROUTING);
    private static final PGLogger logger = LOG_RES.logger();

    /**
     * When null, mediate attaches nothing and returns true.
     */
    private final Policy rampartIssuerPolicy;
    /**
     * Set on the message as is, unless act-as delegation replaces it with a per-message copy under
     * the same key.
     */
    private final RequestSecurityTokenParametersBean reqSecParams;
    private final IssuerAuthScheme issuerAuthScheme;
    private final IssuerCommunicationMode issuerCommunicationMode;
    private final AuthMode issuerAuthMode;

    private final static QName Secuity_Q = new QName(
            "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-secext-1.0.xsd", "Security");
    /**
     * extractAssertion tries the SAML 2.0 name first and falls back to 1.0.
     */
    private final static QName Assertion_2_0_Q = new QName("urn:oasis:names:tc:SAML:2.0:assertion", "Assertion");
    private final static QName Assertion_1_0_Q = new QName("urn:oasis:names:tc:SAML:1.0:assertion", "Assertion");

    public SAMLIssuerClientMediator(Policy rampartIssuerPolicy, RequestSecurityTokenParametersBean reqSecParams,
            IssuerAuthScheme issuerAuthScheme, IssuerCommunicationMode issuerCommMode, String aliasName,
            AuthMode authMode) {
        this.rampartIssuerPolicy = rampartIssuerPolicy;
        this.reqSecParams = reqSecParams;
        this.issuerAuthScheme = issuerAuthScheme;
        this.issuerCommunicationMode = issuerCommMode;
        this.issuerAuthMode = authMode;
    }

    @Override
    public boolean mediate(MessageContext msgContext) {
        boolean processingSucceeded = true;
        logger.debug("0104.0062");
        try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(SAMLIssuerClientMediator.class
                .getSimpleName())) {
            if (rampartIssuerPolicy != null) {
                // now we attach the policy with the message
                org.apache.axis2.context.MessageContext outMessageContext = ((Axis2MessageContext) msgContext)
                        .getAxis2MessageContext();
                outMessageContext.setProperty("rampartStsPolicy", rampartIssuerPolicy);
                if (reqSecParams != null) {
                    // Set before the delegation branch, which may overwrite this property with its
                    // own copy.
                    outMessageContext.setProperty("RequestSecurityTokenParameters", reqSecParams);
                }
                if (issuerCommunicationMode != null
                        && issuerCommunicationMode == IssuerCommunicationMode.ACT_AS_DELEGATION) {
                    // The assertion is null when the Security header holds neither assertion
                    // version; that null is still set as the copy's original assertion.
                    OMElement assertion = extractAssertion(outMessageContext.getEnvelope());
                    if (reqSecParams != null) {
                        // the assertion goes on this message's own copy; the configured parameters are shared
                        RequestSecurityTokenParametersBean msgReqSecParams = new RequestSecurityTokenParametersBean();
                        // copyProperties copies property values one level deep, so nested objects
                        // stay shared with the configured bean; only the original assertion
                        // differs between the two.
                        BeanUtils.copyProperties(reqSecParams, msgReqSecParams);
                        msgReqSecParams.setOriginalAssertion(assertion);
                        outMessageContext.setProperty("RequestSecurityTokenParameters", msgReqSecParams);
                    }
                }

                RampartConfig rampartConfig = null;

                // Expects the policy in normal form: its first assertion an ExactlyOne whose first
                // component is an All. Any other shape throws ClassCastException or
                // IndexOutOfBoundsException, which mediate reports as a failure.
                ExactlyOne exactlyOne = (ExactlyOne)rampartIssuerPolicy.getAssertions().get(0);
                All all = (All)exactlyOne.getPolicyComponents().get(0);
                List<PolicyComponent> policyAssertions = all.getAssertions();
                // With several RampartConfig assertions the last one wins; with none,
                // rampartConfig stays null and authentication setup is skipped.
                for (PolicyComponent policyComponent : policyAssertions) {
                    if (policyComponent instanceof RampartConfig) {
                        rampartConfig = (RampartConfig)policyComponent;
                    }
                }

                // Handler chosen by issuerAuthScheme; a null result means that scheme gets no
                // authentication setup.
                ISOAPAuthTypeHandler authModeHandler = AuthenticationModeHandlerFactory.getInstance()
                        .createIssuerAuthModeHandler(issuerAuthScheme);

                if (authModeHandler != null && rampartConfig != null) {
                    // A null issuerAuthMode throws NullPointerException at this switch, which is
                    // reported as a failure.
                    switch (issuerAuthMode) {
                    case NEW:
                        // The password handle key is the prefix followed by the Kerberos principal
                        // name, e.g. principal svc gives KERBEROS_OUTBOUND_CLIENT_PWDsvc; a
                        // RampartConfig that is not a KerberosRampartConfig fails this cast and
                        // the mediation.
                        authModeHandler.handleNew(msgContext, rampartConfig, "KERBEROS_OUTBOUND_CLIENT_PWD"+((KerberosRampartConfig) rampartConfig)
                                .getKerberosConfig().getPrincipalName());
                        break;
                    case INCOMING_HTTP_BASIC_AUTH:
                        authModeHandler.handleIncomingHttpAuthHeader(msgContext, rampartConfig);
                        break;
                    case DELEGATE_INCOMING:
                        authModeHandler.handleDelegation(msgContext, rampartConfig, "KERBEROS_OUTBOUND_CLIENT_PWD"+((KerberosRampartConfig) rampartConfig)
                                .getKerberosConfig().getPrincipalName());
                        break;
                    // These modes, and any unlisted mode, need no issuer-side step here.
                    case DERIVE_FROM_ALIAS:
                        break;
                    case INCOMING_WSS_USER:
                        break;
                    case INCOMING_X509:
                        break;
                    default:
                        break;
                    }
                }
            } else {
                // no issuer policy: nothing to attach
                return processingSucceeded;
            }
        } catch (Exception e) {
            // Properties already set on the message before the failure stay in place.
            logger.error("0104.0067", e);
            processingSucceeded = false;
        }
        // Reached only when an issuer policy was configured, since the early return skips this
        // debug entry.
        logger.debug("0104.0063");
        return processingSucceeded;
    }

    /**
     * Returns the first SAML 2.0 assertion in the first Security header, otherwise the first SAML
     * 1.0 one, otherwise null.
     */
    private OMElement extractAssertion(SOAPEnvelope envelope) {
        OMElement assertion = null;
        SOAPHeader soapHeader = envelope.getHeader();
        OMElement security = soapHeader.getFirstChildWithName(Secuity_Q);
        if (security != null) {
            assertion = security.getFirstChildWithName(Assertion_2_0_Q);
            if (assertion == null) {
                assertion = security.getFirstChildWithName(Assertion_1_0_Q);
            }
        }

        return assertion;
    }

}
