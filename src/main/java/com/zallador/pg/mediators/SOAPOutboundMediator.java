/*
 * Applies outbound WS-Security settings to a SOAP request before it is sent. mediate either strips
 * the WS-Security header when the auth type is REMOVE_WSS_HEADERS, or, when a Rampart policy is
 * configured, registers a password callback handler built around the policy's RampartConfig. In
 * that case it also lets a handler from AuthenticationModeHandlerFactory prepare credentials for
 * the configured AuthMode and marks the Axis2 message context to apply the policy. With neither,
 * the message passes unchanged, and any exception is logged and makes mediate return false.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.alias.AuthMode;
import com.zallador.apigateway.api.model.alias.SOAPAuthType;
import com.zallador.pg.authmode.handlers.ISOAPAuthTypeHandler;
import com.zallador.pg.authmode.handlers.ISPGOutboundWCallbackHandler;
import com.zallador.pg.authmode.handlers.factory.AuthenticationModeHandlerFactory;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.utils.MessageContextUtils;

import java.util.List;

import org.apache.neethi.All;
import org.apache.neethi.ExactlyOne;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyComponent;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.synapse.MessageContext;
import org.apache.synapse.core.axis2.Axis2MessageContext;
import org.apache.synapse.mediators.AbstractMediator;

public class SOAPOutboundMediator extends AbstractMediator {

    private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(SOAPOutboundMediator.class,
            ILoggerProvider.LoggingFacility.ROUTING);
    private static final PGLogger logger = LOG_RES.logger();

    /**
     * When null and the auth type is not REMOVE_WSS_HEADERS, mediate leaves the message unchanged.
     */
    private final Policy rampartPolicy;
    private final AuthMode authmode;
    private final SOAPAuthType soapAuthType;
    /**
     * Key given to the callback handler and to the DELEGATE_INCOMING and NEW handler calls.
     */
    private final String pwdHandleName;
    private final String keyStoreAlias;
    private final String trustStoreAlias;

    /**
     * @param rampartPolicy
     *            Rampart policy
     * @param authMode
     *            Authentication mode
     * @param soapAuthType
     *            SOAP authentication type
     * @param pwdHandleName
     *            Password handle
     */
    public SOAPOutboundMediator(Policy rampartPolicy, AuthMode authMode, SOAPAuthType soapAuthType,
            String pwdHandleName, String keyStoreAlias, String trustStoreAlias) {
        this.rampartPolicy = rampartPolicy;
        authmode = authMode;
        this.soapAuthType = soapAuthType;
        this.pwdHandleName = pwdHandleName;
        this.keyStoreAlias = keyStoreAlias;
        this.trustStoreAlias = trustStoreAlias;
    }

    @Override
    public boolean mediate(MessageContext synCtx) {
        logger.debug("0104.0060");
        boolean processingSucceeded = true;
        try (GatewayTracer.MediatorTracer tracer = new GatewayTracer.MediatorTracer(SOAPOutboundMediator.class
                .getSimpleName())) {
            org.apache.axis2.context.MessageContext mc = ((Axis2MessageContext)synCtx).getAxis2MessageContext();
            // Stripping takes precedence: for this type the policy and auth mode are not used at
            // all.
            if (soapAuthType != null && soapAuthType == SOAPAuthType.REMOVE_WSS_HEADERS) {
                WSSUtil.removeWSSSecHeader(mc);
            } else {
                if (rampartPolicy != null) {
                    RampartConfig rampartConfig = null;
                    // Expects the policy in normal form, an ExactlyOne whose first component is an
                    // All; any other shape throws and mediate reports a failure.
                    ExactlyOne exactlyOne = (ExactlyOne)rampartPolicy.getAssertions().get(0);
                    All all = (All)exactlyOne.getPolicyComponents().get(0);
                    List<PolicyComponent> policyAssertions = all.getAssertions();
                    // With several RampartConfig assertions the last one wins; if none is found,
                    // rampartConfig stays null and is passed as null to the handlers below.
                    for (PolicyComponent policyComponent : policyAssertions) {
                        if (policyComponent instanceof RampartConfig) {
                            rampartConfig = (RampartConfig)policyComponent;
                        }
                    }
                    
                    if (rampartConfig != null) {
                        // A new callback handler per message carries this mediator's password key;
                        // the keystore alias is added only when the policy configures signature
                        // crypto.
                        ISPGOutboundWCallbackHandler callbackHandler = new ISPGOutboundWCallbackHandler();
                        callbackHandler.setPwdHandleKey(pwdHandleName);
                        if(rampartConfig.getSigCryptoConfig() != null) {
                            callbackHandler.setKeyStoreAlias(keyStoreAlias); 
                        }
                        // Only registered when the policy has a RampartConfig.
                        mc.setProperty("WSOutboundCallBackHandler", callbackHandler);
                    }

                    // Handler chosen by soapAuthType; a null handler or null authmode skips both
                    // the OUTBOUND_AUTH_MODE property and the auth setup, but the policy below is
                    // still applied.
                    ISOAPAuthTypeHandler authModeHandler = AuthenticationModeHandlerFactory.getInstance()
                            .createSOAPAuthModeHandler(soapAuthType);
                    if (authmode != null) {
                        if (authModeHandler != null) {
                            // Recorded on the Synapse context, not on the Axis2 context that holds
                            // the other properties.
                            MessageContextUtils
                            .setProperty(synCtx, "OUTBOUND_AUTH_MODE", authmode);

                            // handle authentication at outbound
                            switch (authmode) {
                            // The switch has no default branch, so a mode not listed here gets no
                            // handling; DERIVE_FROM_ALIAS needs no extra step.
                            case DERIVE_FROM_ALIAS:
                                break;
                            case INCOMING_HTTP_BASIC_AUTH:
                                authModeHandler.handleIncomingHttpAuthHeader(synCtx, rampartConfig);
                                break;
                            case INCOMING_WSS_USER:
                                authModeHandler.handleIncomingWssUsername(synCtx, rampartConfig);
                                break;
                            case INCOMING_X509:
                                authModeHandler.handleIncomingX509Token(synCtx, rampartConfig);
                                break;
                            case DELEGATE_INCOMING:
                                authModeHandler.handleDelegation(synCtx, rampartConfig, pwdHandleName);
                                break;
                            case NEW:
                                authModeHandler.handleNew(synCtx, rampartConfig, pwdHandleName);
                                break;
                            }
                        }
                    }
                    // Set whenever a policy is configured, after any auth handling and regardless
                    // of auth mode or handler.
                    mc.setProperty("applyNativeServicePolicy", "true");
                    mc.setProperty("rampartPolicy", rampartPolicy);
                }
            }
        } catch (Exception e) {
            // Exceptions, including policy shape errors and a ClassCastException for a non-Axis2
            // context, reject the message.
            logger.error("0104.0055", e);
            processingSucceeded = false;
        }
        logger.debug("0104.0061");
        return processingSucceeded;
    }

    /**
     * Returns the configured policy, which is null when none was supplied.
     */
    public Policy getRampartPolicy() {
        return rampartPolicy;
    }
}
