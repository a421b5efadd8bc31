/*
 * Turns a policy action into a Synapse sequence that secures outbound SOAP calls. createMediator
 * finds the message security parameters and the optional SAML issuer parameters and builds a SOAP
 * outbound mediator and a SAML issuer client mediator from them. It places those behind an
 * ApplyNativeServicePolicyMediator that receives the same Rampart policy. Both builders use
 * RampartConfigGenerator to derive a RampartConfig from a parameter list, wrap it in a Neethi
 * Policy, ExactlyOne, All structure and read single settings from the first value of a named
 * parameter. Failures are logged under one message code and rethrown.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.apigateway.api.model.alias.AuthMode;
import com.zallador.apigateway.api.model.alias.IssuerAuthScheme;
import com.zallador.apigateway.api.model.alias.IssuerCommunicationMode;
import com.zallador.apigateway.api.model.alias.SOAPAuthType;
import com.zallador.apigateway.api.model.policy.AssertionConfiguration;
import com.zallador.apigateway.api.model.policy.PolicyAction;
import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.consumers.utils.WSSUtil;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.mediators.ApplyNativeServicePolicyMediator;
import com.zallador.pg.mediators.SAMLIssuerClientMediator;
import com.zallador.pg.mediators.SOAPOutboundMediator;
import com.zallador.pg.pgmen.util.RampartConfigGenerator;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.security.ISecurityAssertionsStore;
import com.zallador.pg.security.assertion.IAssertionManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;

import org.apache.commons.lang.StringUtils;
import org.apache.neethi.All;
import org.apache.neethi.ExactlyOne;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;
import org.apache.rahas.client.config.RequestSecurityTokenParametersBean;
import org.apache.rampart.policy.model.RampartConfig;
import org.apache.synapse.Mediator;
import org.apache.synapse.mediators.base.SequenceMediator;

public class OutboundMessageSecurityFactory extends PolicyActionMediatorFactory {

	private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(OutboundMessageSecurityFactory.class,ILoggerProvider.LoggingFacility.ROUTING);
	private static final PGLogger logger = LOG_RES.logger();

	@Override
	public Mediator createMediator(PolicyAction action) {
		logger.debug("0104.0036");

		ApplyNativeServicePolicyMediator applyNativeServicePolicyMediator = new ApplyNativeServicePolicyMediator();
		SOAPOutboundMediator soapOutboundMediator = null;
		SAMLIssuerClientMediator samlIssuerClientMediator = null;
		PolicyActionParameter soapMessageSecurityParams = ConvertorHelper.getPolicyParameterByID(
				"soap_message_security_params", action.getParameters());
		PolicyActionParameter samlIssuerConfigParams = ConvertorHelper.getPolicyParameterByID(
				"saml_issuer_config_params", action.getParameters());
		// Older actions store the same settings under "messageSecurity", so that id is tried when
		// the newer one is absent.
		if (soapMessageSecurityParams == null)
		{
			soapMessageSecurityParams = ConvertorHelper.getPolicyParameterByID("messageSecurity", action.getParameters());
		}

		// One of the two ids must exist on the action at this point; a null or empty sub-parameter
		// list means no SOAP outbound mediator is built.
		if (soapMessageSecurityParams.getParameters()!=null && !soapMessageSecurityParams.getParameters().isEmpty())
		{
			soapOutboundMediator = createSOAPOutboundSecurityMediator(soapMessageSecurityParams, action.getId());
		}

		if (samlIssuerConfigParams!=null && samlIssuerConfigParams.getParameters()!=null && !samlIssuerConfigParams.getParameters().isEmpty())
		{
			samlIssuerClientMediator = createSAMLIssuerSecurityMediator(samlIssuerConfigParams);
		}

		SequenceMediator seq = new SequenceMediator();
		if (applyNativeServicePolicyMediator != null) {
			if(soapOutboundMediator != null){
				// The native policy mediator shares the outbound Rampart policy, which is null
				// when the auth type is missing or REMOVE_WSS_HEADERS.
				applyNativeServicePolicyMediator.setRampartConfigPolicy(soapOutboundMediator.getRampartPolicy());
			}
			// added as the first child, ahead of the outbound security mediators
			seq.addChild(applyNativeServicePolicyMediator);
			
		}

		// The resulting order is native policy, SOAP outbound, then SAML issuer, so a sequence
		// without either optional mediator still holds the native one.
		if (soapOutboundMediator != null)
		{
			seq.addChild(soapOutboundMediator);
		}
		if (samlIssuerClientMediator != null)
		{
			seq.addChild(samlIssuerClientMediator);
		}
		logger.debug("0104.0037");
		return seq;
	}

	/**
	 * Collects alias, Rampart config, request-security-token bean and issuer settings. It then
	 * picks an issuer policy, either a stored assertion named by samlAssertion or a default policy
	 * file chosen from the issuer auth scheme, and injects the RampartConfig into it. Values it
	 * cannot derive stay null and are passed to the mediator as such.
	 */
	private SAMLIssuerClientMediator createSAMLIssuerSecurityMediator(PolicyActionParameter samlIssuerConfigParams) 
	{
		Policy rampartIssuerPolicy = null; 
		RequestSecurityTokenParametersBean reqSecParams = null;
		IssuerAuthScheme issuerAuthScheme = null;
		IssuerCommunicationMode issuerCommunicationMode = null;
		AuthMode authMode = null;
		String aliasName = null;
		String assertionId = null;
		try
		{
			if (samlIssuerConfigParams!=null && samlIssuerConfigParams.getParameters()!=null && !samlIssuerConfigParams.getParameters().isEmpty())
			{
				PolicyActionParameter aliasNameParameter = ConvertorHelper.getPolicyParameterByID("aliasName",samlIssuerConfigParams.getParameters());					
				if (aliasNameParameter!=null && aliasNameParameter.getValues()!=null && !aliasNameParameter.getValues().isEmpty())
				{
					aliasName = aliasNameParameter.getValues().get(0);
				}

				//create context with RampartConfig assertions
				RampartConfigGenerator rampartConfigGenerator = new RampartConfigGenerator();
				RampartConfig issuerRampartConfig = rampartConfigGenerator.generateRampartConfig(samlIssuerConfigParams.getParameters());
				// Every issuer RampartConfig gets this fixed password callback class, overriding
				// whatever the generator set.
				issuerRampartConfig.setPwCbClass("com.zallador.pg.security.ISPGPWCallback");

				//create RST 
				reqSecParams = rampartConfigGenerator.generateRSTBean(samlIssuerConfigParams.getParameters());

				//get issuerAuthScheme and assertionId
				PolicyActionParameter assertionIdParam = ConvertorHelper.getPolicyParameterByID("samlAssertion",samlIssuerConfigParams.getParameters());					
				if (assertionIdParam!=null && assertionIdParam.getValues()!=null && !assertionIdParam.getValues().isEmpty())
				{
					assertionId = assertionIdParam.getValues().get(0);
				}
				PolicyActionParameter issuerAuthSchemeParam = ConvertorHelper.getPolicyParameterByID("issuerAuthScheme",samlIssuerConfigParams.getParameters());
				AssertionConfiguration assertionConfiguration = null;
				// An assertion id that is present but missing from the store raises a
				// RuntimeException; the catch below logs it and rethrows it.
				if (assertionId!=null && !assertionId.isEmpty())
				{
					// get issuer policy from assertion (from store)
					IAssertionManager assertionManager = (IAssertionManager) BeanConfigUtil.getInstance().getBean("assertionManager");
					assertionConfiguration = assertionManager.getAssertion(assertionId);
					if (assertionConfiguration == null)
					{
						logger.error("0104.0080");
						String msg = LOG_RES.newMessage("0104.0080").getMessage();
						throw new RuntimeException(msg);
					}
				}


				// issuerAuthScheme must be present with at least one value, because its first
				// value is parsed before any null or empty check, even when a stored assertion was
				// found.
				issuerAuthScheme = IssuerAuthScheme.valueOf(issuerAuthSchemeParam.getValues().get(0));
				if(assertionConfiguration == null && issuerAuthSchemeParam.getValues()!=null && !issuerAuthSchemeParam.getValues().isEmpty())
				{
					//use issuerauth scheme to infer assertion configuration
					ISecurityAssertionsStore securityAssertionsStore = (ISecurityAssertionsStore) BeanConfigUtil.getInstance().getBean("securityAssertionsStore");
					String issuerPolicy = null;
					// KERBEROS maps to Kerberos_OverTransport.policy and WSS_USERNAME to
					// UserName_OverTransport.policy; any other scheme leaves no configuration, so
					// the issuer policy, communication mode and auth mode all stay null.
					switch (issuerAuthScheme)
					{
					case KERBEROS:
						issuerPolicy = "Kerberos_OverTransport.policy";
						break;
					case WSS_USERNAME:
						issuerPolicy = "UserName_OverTransport.policy";
						break;
					default:
						break;
					}
					if (issuerPolicy != null && !issuerPolicy.isEmpty())
					{
						assertionConfiguration = securityAssertionsStore.getDefaultIssuerPolicy(issuerPolicy);
					}
				}

				if (assertionConfiguration != null)
				{
					//get policy from configuration
					rampartIssuerPolicy = PolicyEngine.getPolicy(new ByteArrayInputStream(assertionConfiguration.getConfigurationElement().getBytes(Charset.forName("UTF-8"))));
					ExactlyOne exactlyOneIssuerPolicy = (ExactlyOne)rampartIssuerPolicy.getAssertions().get(0);
					All allIssuerPolicy = (All)exactlyOneIssuerPolicy.getPolicyComponents().get(0);
					allIssuerPolicy.addAssertion(issuerRampartConfig);
					logger.trace("0104.0039", new Object[]{"issuerAuthScheme", issuerAuthSchemeParam.getValues().get(0)});

					//get issuerCommunicationMode
					PolicyActionParameter issuerCommunicationModeParam = ConvertorHelper.getPolicyParameterByID("issuerCommunicationMode",samlIssuerConfigParams.getParameters());
					if (issuerCommunicationModeParam!=null && issuerCommunicationModeParam.getValues()!=null && !issuerCommunicationModeParam.getValues().isEmpty())
					{
						issuerCommunicationMode = IssuerCommunicationMode.valueOf(issuerCommunicationModeParam.getValues().get(0));
						logger.trace("0104.0039", new Object[]{"issuerCommunicationMode", issuerCommunicationModeParam.getValues().get(0)});
					}

					//get authMode
					PolicyActionParameter issuerAuthModeParam = ConvertorHelper.getPolicyParameterByID("issuerAuthMode",samlIssuerConfigParams.getParameters());
					if (issuerAuthModeParam!=null && issuerAuthModeParam.getValues()!=null && !issuerAuthModeParam.getValues().isEmpty())
					{
						authMode = AuthMode.valueOf(issuerAuthModeParam.getValues().get(0));
						logger.trace("0104.0039", new Object[]{"authMode", issuerAuthModeParam.getValues().get(0)});
					}

					// A separate local is needed because rampartIssuerPolicy is reassigned and so
					// cannot be captured by the lambda.
					Policy logRampartIssuerPolicy = rampartIssuerPolicy;
					logger.debugString(() -> "Generated SAML Issuer policy: " + WSSUtil.getPolicyAsString(logRampartIssuerPolicy));
				}
			}
		}
		catch (Exception e)
		{
			// Logs under code 0104.0037, the same code as the completion message in
			// createMediator, and rethrows the exception unchanged.
			logger.error("0104.0037", e);						
			throw e;
		}
		// The mediator is built even when no issuer policy could be chosen, in which case it
		// receives a null policy.
		SAMLIssuerClientMediator samlIssuerClientMediator = new SAMLIssuerClientMediator(rampartIssuerPolicy, reqSecParams, issuerAuthScheme, issuerCommunicationMode, aliasName, authMode)	;									
		Policy logRampartIssuerPolicy = rampartIssuerPolicy;
		logger.debugString(() -> "Generated rampart policy: " + WSSUtil.getPolicyAsString(logRampartIssuerPolicy));
		return samlIssuerClientMediator;
	}

	/**
	 * Builds the outbound security mediator for one auth type. Any type other than
	 * REMOVE_WSS_HEADERS gets a Rampart policy and a password handle name. With alias "svc" and
	 * KERBEROS the handle is "KERBEROS_OUTBOUND_CLIENT_PWD" followed by "svc". With no alias,
	 * KERBEROS and action id "a1", it is "a1clientPassword". A WSS_USERNAME action "a1" without
	 * alias gets "a1password".
	 */
	private SOAPOutboundMediator createSOAPOutboundSecurityMediator(PolicyActionParameter soapMessageSecurityParams, String actionId) 
	{
		Policy rampartPolicy = null; 
		AuthMode issuerAuthMode = null;
		SOAPAuthType soapAuthType = null;
		String aliasName = null;
		String pwdHandleName = null;
		String keyStoreAlias = null; 
		String trustStoreAlias = null;
		try
		{
			//create rampartpolicy
			PolicyActionParameter authTypeParam = ConvertorHelper.getPolicyParameterByID("authType",soapMessageSecurityParams.getParameters());					
			if (authTypeParam!=null && authTypeParam.getValues()!=null && !authTypeParam.getValues().isEmpty())
			{
				soapAuthType = SOAPAuthType.valueOf(authTypeParam.getValues().get(0));
				logger.trace("0104.0039", new Object[]{"authType", SOAPAuthType.valueOf(authTypeParam.getValues().get(0))});
			}


			// A missing auth type or REMOVE_WSS_HEADERS skips all of this, so the mediator gets
			// only the auth type and null for everything else.
			if (soapAuthType != null && soapAuthType != SOAPAuthType.REMOVE_WSS_HEADERS)
			{
				RampartConfigGenerator rampartConfigGenerator = new RampartConfigGenerator();
				RampartConfig rampartConfig = rampartConfigGenerator.generateRampartConfig(soapMessageSecurityParams.getParameters());
				// Both store aliases are read from the same generator instance after
				// generateRampartConfig has run on this parameter list.
				keyStoreAlias = rampartConfigGenerator.getKeyStoreAlias();
				trustStoreAlias = rampartConfigGenerator.getTrustStoreAlias();

				// Policy, ExactlyOne, All, RampartConfig is the same nesting the issuer method
				// expects when it casts a parsed policy.
				ExactlyOne exactlyOne = new ExactlyOne();
				All all = new All();
				all.addAssertion(rampartConfig);
				exactlyOne.addPolicyComponent(all);
				rampartPolicy = new Policy();
				rampartPolicy.addPolicyComponent(exactlyOne);


				//get authMode
				PolicyActionParameter authModeParam = ConvertorHelper.getPolicyParameterByID("authMode",soapMessageSecurityParams.getParameters());
				if (authModeParam!=null && authModeParam.getValues()!=null && !authModeParam.getValues().isEmpty())
				{
					issuerAuthMode = AuthMode.valueOf(authModeParam.getValues().get(0));
				}
				PolicyActionParameter aliasNameParameter = ConvertorHelper.getPolicyParameterByID("aliasName",soapMessageSecurityParams.getParameters());					
				if (aliasNameParameter!=null && aliasNameParameter.getValues()!=null && !aliasNameParameter.getValues().isEmpty())
				{
					aliasName = aliasNameParameter.getValues().get(0);
				}

				// A non-empty alias selects an alias-based handle and otherwise the action id is
				// used; auth types other than KERBEROS and WSS_USERNAME leave the handle null
				// either way.
				if (StringUtils.isNotEmpty(aliasName))
				{
					if (soapAuthType == SOAPAuthType.KERBEROS)
					{
						pwdHandleName = "KERBEROS_OUTBOUND_CLIENT_PWD" + aliasName   ;
					}
					else if ((soapAuthType == SOAPAuthType.WSS_USERNAME))
					{
						pwdHandleName = "UserNameToken_Outbound_Message_Client_Pass" + aliasName   ;
					}
				}
				else
				{
					if (soapAuthType == SOAPAuthType.KERBEROS)
					{
						pwdHandleName = actionId + "clientPassword"   ;
					}
					else if ((soapAuthType == SOAPAuthType.WSS_USERNAME))
					{
						pwdHandleName = actionId + "password"   ;
					}
				}
			}
		}
		catch (Exception e)
		{
			logger.error("0104.0037", e);						
			throw e;
		}
		Policy logRampartPolicy = rampartPolicy;
		logger.debugString(() -> "Generated rampart policy: " + WSSUtil.getPolicyAsString(logRampartPolicy));
		// The constructor receives the policy, auth mode, auth type, password handle name, key
		// store alias and trust store alias in that order.
		return new SOAPOutboundMediator(rampartPolicy, issuerAuthMode, soapAuthType, pwdHandleName, keyStoreAlias, trustStoreAlias)	;

	}

}
