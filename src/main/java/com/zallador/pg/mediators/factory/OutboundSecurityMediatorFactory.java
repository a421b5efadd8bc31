/*
 * Builds a Synapse mediator chain from an outbound-security configuration element. createMediator
 * hands three child subtrees to separate builders: message-config becomes a Rampart outbound
 * policy mediator through constructRampartConfig, native-wsdl becomes a mediator holding
 * binding-level and per-SOAP-action WS-Policy objects, and sts-config becomes an STS client
 * mediator with token request parameters and its own issuer policy generator. The mediators are
 * added to one SequenceMediator in that order. The "VirtualService_Name" property is passed to
 * each mediator and to every log entry. Policy generation runs while the mediators are built, and
 * a generation failure is logged rather than thrown.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.mediators.KerberosConfigurationBean;
import com.zallador.pg.mediators.KerberosConfigurationGenerator;
import com.zallador.pg.mediators.NativeServicePolicyGeneratorMediator;
import com.zallador.pg.mediators.RampartOutPolicyGeneratorMediator;
import com.zallador.pg.mediators.RampartPolicyGenerator;
import com.zallador.pg.mediators.STSClientMediator;
import com.zallador.pg.mediators.SecurityPolicyEnum;
import com.zallador.pg.mediators.UserNameConfigurationBean;
import com.zallador.pg.mediators.WSSUserNameTokenConfigurationGenerator;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;
import org.apache.rahas.client.config.RequestSecurityTokenParametersBean;
import org.apache.synapse.Mediator;
import org.apache.synapse.SynapseConstants;
import org.apache.synapse.config.xml.MediatorFactory;
import org.apache.synapse.mediators.base.SequenceMediator;

public class OutboundSecurityMediatorFactory implements MediatorFactory {

	/**
	 * Shared logging resources for the mediators facility; every log call below passes a message
	 * key plus arguments that start with the service name.
	 */
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(OutboundSecurityMediatorFactory.class, PGLoggingResources.LoggingFacility.MEDIATORS);
    protected static final WmJournalLogger logger = LOG_RES.logger();
	private static final QName OUBOUND_SECURITY_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "outbound-security");
	private static final QName TYPE_Q = new QName("type");
	private static final QName NATIVE_WSDL_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "native-wsdl");
	private static final QName MESSAGE_CONFIG_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "message-config");
    private static final QName SIGN_KEY_ALIAS_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "sign-key-alias");
    private static final QName ENCRYPTION_KEY_ALIAS = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "encryption-key-alias");
    private static final QName KERBEROS_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "kerberos");
    private static final QName ATT_NAME_Q = new QName("name");
    private static final QName ATT_VALUE_Q = new QName("value");
    private static final QName STS_CONFIG_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "sts-config");
    private static final QName STS_ISSUER_POLICY_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "sts-issuer-policy");
    private static final QName STS_REQUEST_ISSUER = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "sts-issuer-request");
    /**
     * WSDL 1.1 and WS-Policy 2004/09 element names used to walk the native WSDL held under
     * native-wsdl.
     */
    private static final QName DEFINITION_Q = new QName("http://schemas.xmlsoap.org/wsdl/", "definitions");
    private static final QName POLICY_Q = new QName("http://schemas.xmlsoap.org/ws/2004/09/policy", "Policy");
    /**
     * The wsu:Id attribute of a top-level Policy, compared against PolicyReference URIs once their
     * first character has been removed.
     */
    private static final QName POLICY_ID_Q = new QName("http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-wssecurity-utility-1.0.xsd", "Id");
    private static final QName BINDING_Q = new QName("http://schemas.xmlsoap.org/wsdl/", "binding");
    private static final QName POLICYREFERENCE_Q = new QName("http://schemas.xmlsoap.org/ws/2004/09/policy","PolicyReference");
    private static final QName OPERATION_Q = new QName("http://schemas.xmlsoap.org/wsdl/", "operation");
	private static final QName INPUT_Q = new QName("http://schemas.xmlsoap.org/wsdl/", "input");
	private static final QName OUTPUT_Q = new QName("http://schemas.xmlsoap.org/wsdl/", "output");
	private static final QName URI_Q = new QName("URI");
	private static final QName NAME_Q = new QName("name");
	private static final QName SAML_VERSION_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "saml-version");
	private static final QName ENCRYPT_WITH_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "encrypt-with");
	private static final QName KEYWRAP_ALGO_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "keywrap-algorithm");
	private static final QName URL_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "url");
	private static final QName TRUST_VERSION_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "trust-version");
	private static final QName EXTENDED_PARAM_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "extended-params");
	private static final QName CANONICALIZATION_ALGO_Q =new QName(SynapseConstants.SYNAPSE_NAMESPACE, "canonicalization-algorithm");
	private static final QName ENCRYPTION_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "encryption");
	private static final QName COMPUTED_KEY_ALGO_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE	, "computedKey-algorithm");
	private static final QName ENCRYPTION_AlGO_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "encryption-algorithm");
	private static final QName PROOF_ENCRYPTION_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "proof-encryption");
	private static final QName SIGNATURE_ALGO_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "signature-algorithm");
	private static final QName SIGN_WITH_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "sign-with");
	private static final QName ACT_AS_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "actas");
	private static final QName KEY_TYPE_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "key-type");
	private static final QName KEY_SIZE_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "key-size");
	private static final QName APPLIES_TO_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "appliesto");
	private static final QName MODE_Q = new QName("using");
	private static final QName ACTION_Q = new QName("action");
	private static final QName USERNAME_TOKEN_Q = new QName(SynapseConstants.SYNAPSE_NAMESPACE, "username-token");
	/**
	 * The SOAP 1.2 and SOAP 1.1 operation elements are both looked up, because soapAction is read
	 * from whichever one a WSDL operation carries.
	 */
	private static final QName SOAP12_Q = new QName("http://schemas.xmlsoap.org/wsdl/soap12/", "operation");
	private static final QName SOAPACTION_Q = new QName("soapAction");
	private static final QName SOAP11_Q = new QName("http://schemas.xmlsoap.org/wsdl/soap/", "operation");
	private static final QName WSDL_INPUT_Q = new QName("http://schemas.xmlsoap.org/wsdl/", "input");
	private static final QName WSDL_OUTPUT_Q = new QName("http://schemas.xmlsoap.org/wsdl/", "output");


	private boolean			generateIssuerPolicyAtRuntime	=	false;
	private boolean			generateNativePolicyAtRuntime	=	false;


	/**
	 * Returns null for a null element or for any element whose QName differs from getTagQName, so
	 * only outbound-security elements are turned into mediators. The three builders always run in
	 * the same order, and that order also sets the order of the mediators in the sequence.
	 */
	public Mediator createMediator(OMElement elem, Properties props) {
		if (elem == null || !elem.getQName().equals(getTagQName())) {
			return null;
		}

        RampartOutPolicyGeneratorMediator outboundRampartPolicygenerator = createRampartOutPolicyGeneratorMediator(elem,props);
        NativeServicePolicyGeneratorMediator rampartPolicyGenerator =  createNativeServicePolicyGeneratorMediator(elem,props);
        STSClientMediator stsPolicyGenerator = createSTSClientMediator(elem,props);
        // The sequence is dropped only when both the Rampart and the native mediators are null; a
        // lone STS mediator is never returned on its own.
        if(outboundRampartPolicygenerator == null && rampartPolicyGenerator == null)
               return null;
		SequenceMediator seq = new SequenceMediator();
        if(outboundRampartPolicygenerator != null)
            seq.addChild(outboundRampartPolicygenerator);
        if(rampartPolicyGenerator  != null)
           seq.addChild(rampartPolicyGenerator);
        if(stsPolicyGenerator != null)
            seq.addChild(stsPolicyGenerator);
        return seq;
	}

	/**
	 * Expects elem to contain native-wsdl with a WSDL definitions child, since both lookups are
	 * dereferenced without a check. The first pass collects reference ids from binding-level
	 * PolicyReference elements and, per soapAction, from operations and their input and output.
	 * The second pass sorts each top-level Policy into a binding policy or an operation policy.
	 */
	private NativeServicePolicyGeneratorMediator createNativeServicePolicyGeneratorMediator(OMElement elem, Properties props) {
		NativeServicePolicyGeneratorMediator nativeServicePolicyGenerator = new NativeServicePolicyGeneratorMediator();
		 nativeServicePolicyGenerator.setServiceName(props.getProperty("VirtualService_Name"));
		 OMElement nativewsdlEl = elem.getFirstChildWithName(NATIVE_WSDL_Q);
	     OMElement definitionEl = nativewsdlEl.getFirstChildWithName(DEFINITION_Q);
	     Iterator<OMElement> bindingRefIter = definitionEl.getChildrenWithName(BINDING_Q);
	     Iterator<OMElement> policiesItr = definitionEl.getChildrenWithName(POLICY_Q);
	     HashMap<String, ArrayList<String>> operationPolicyMap = new HashMap<String, ArrayList<String>>(); 
	     Set<String> policyRefsInBinding = new HashSet<String>();
	     while(bindingRefIter.hasNext()){
	    	 OMElement bindingEl = bindingRefIter.next();
	    	 Iterator<OMElement> policyReferenceElementsItr = bindingEl.getChildrenWithName(POLICYREFERENCE_Q);
	    	 while(policyReferenceElementsItr.hasNext()){
	    		 OMElement policyRefEl =  policyReferenceElementsItr.next();
	    		 if(policyRefEl != null){
	    			 String policyRefId = policyRefEl.getAttributeValue(URI_Q);
	    			 // The first character of the URI is dropped so the value can match a wsu:Id;
	    			 // for example "#SigPolicy" is stored as "SigPolicy".
	    			 policyRefsInBinding.add(policyRefId.substring(1));
	    			 logger.info("0070.0194", new Object[] { props.getProperty("VirtualService_Name"), policyRefEl.toString() });
	    		 }
	    	 }
	    	 Iterator<OMElement> operationsItr = bindingEl.getChildrenWithName(OPERATION_Q);
	    	 while(operationsItr.hasNext()){
	    		 OMElement operation = operationsItr.next();
	    		 // A SOAP 1.2 operation is tried first and SOAP 1.1 is the fallback. An operation
	    		 // with neither is skipped, so any policy references inside it are never recorded.
	    		 OMElement soapOperation = operation.getFirstChildWithName(SOAP12_Q);
	    		 if(soapOperation == null){
	    			 soapOperation = operation.getFirstChildWithName(SOAP11_Q);
	    		 }
	    		 
	    		 if(soapOperation != null){
	    			 String soapAction = soapOperation.getAttributeValue(SOAPACTION_Q);
	    			 // References on the operation itself, on its input and on its output all go
	    			 // into the single list keyed by this soapAction. Two operations that share a
	    			 // soapAction therefore share one list.
	    			 getPolicyRefsAndAddPolicy(operation,operationPolicyMap, soapAction,props);
	    			 OMElement wsdlInput = operation.getFirstChildWithName(WSDL_INPUT_Q);
	    			 if(wsdlInput != null)
	    			     getPolicyRefsAndAddPolicy(wsdlInput,operationPolicyMap,soapAction,props);
	    			 OMElement wsdlOutput = operation.getFirstChildWithName(WSDL_OUTPUT_Q);
	    			 if(wsdlOutput != null)
	    			    getPolicyRefsAndAddPolicy(wsdlOutput,operationPolicyMap,soapAction,props);
	    		 }
	    	 }
	     }
	     
	     // A policy named in any binding-level reference becomes a binding policy, even if an
	     // operation also references it. Otherwise the map is searched and the first soapAction
	     // whose list holds the id receives it. Because HashMap order is unspecified, a policy
	     // referenced by several actions is attached to only one of them, and that one is not
	     // predictable.
	     while(policiesItr.hasNext()){
	    	 boolean policyFound = false;
	    	 OMElement policyEl = policiesItr.next();
	    	 String policyId = policyEl.getAttributeValue(POLICY_ID_Q);
	    	 Policy policy = PolicyEngine.getPolicy(policyEl);
	    	 if(policyRefsInBinding.contains(policyId)){
	    		 nativeServicePolicyGenerator.addBindingPolicy(policy);
	    		 policyFound = true;
	    	 }else{
	    		 Set<String> keySet = operationPolicyMap.keySet(); 
	    		 for(String key:keySet){
	    			 ArrayList<String> policyRefs = operationPolicyMap.get(key);
	    			 if(policyRefs.contains(policyId)){
	    				 nativeServicePolicyGenerator.addOperationPolicy(key,policy);
	    				 policyFound = true;
	    				 break;
	    			 }
	    		 }
	    	 }
	    	 // policies referenced nowhere are applied to the binding
	    	 if(!policyFound){ 
	    		 nativeServicePolicyGenerator.addBindingPolicy(policy);
	    	 }
	    	   policyFound = false;
	     }
	     
	     // Logged once, after every binding and policy has been processed.
	     logger.info("0070.0178", new Object[] { props.getProperty("VirtualService_Name")});
	     
		return nativeServicePolicyGenerator;
	}

	/**
	 * Appends the id of each direct PolicyReference child of element to the list stored under
	 * soapAction, and creates the list the first time that key is seen. Duplicate ids are kept. A
	 * null soapAction is used as an ordinary HashMap key.
	 */
	private void getPolicyRefsAndAddPolicy(OMElement element, Map<String,ArrayList<String>> operationPolicyMap, String soapAction, Properties props) {
        Iterator<OMElement> policyReferenceElementsInOperationItr = element.getChildrenWithName(POLICYREFERENCE_Q);
        while(policyReferenceElementsInOperationItr.hasNext()){
        	OMElement policyRefEl =  policyReferenceElementsInOperationItr.next();
        	if(policyRefEl != null){
        		String policyRefId = policyRefEl.getAttributeValue(URI_Q);
        		logger.info("0070.0193", new Object[] { props.getProperty("VirtualService_Name"), policyRefEl.toString(), soapAction });
        		if(operationPolicyMap.containsKey(soapAction)){
        			ArrayList<String> policyRefs = operationPolicyMap.get(soapAction);
        			policyRefs.add(policyRefId.substring(1));
        		}else{
        			ArrayList<String> policyRefs = new ArrayList<String>();
        			policyRefs.add(policyRefId.substring(1));
        			operationPolicyMap.put(soapAction,policyRefs);
        		}
        	}
        }
	}

	/**
	 * Expects sts-config to contain sts-issuer-request with an action attribute, and
	 * sts-issuer-policy with message-config, because each lookup is dereferenced without a check.
	 * The request parameters and the issuer-side Rampart generator are built separately and then
	 * attached to the same mediator.
	 */
	private STSClientMediator createSTSClientMediator(OMElement elem,
			Properties props) {
		STSClientMediator stsClientMediator = new STSClientMediator();
		OMElement stsConfigEl = elem.getFirstChildWithName(STS_CONFIG_Q);
		String mode = stsConfigEl.getAttributeValue(MODE_Q);
		OMElement stsIssuerRequestConfigEl = stsConfigEl.getFirstChildWithName(STS_REQUEST_ISSUER);
		String action = stsIssuerRequestConfigEl.getAttributeValue(ACTION_Q);
		// The action is compared ignoring case, so "act as delegation" also turns on the ActAs
		// request; any other value leaves the flag untouched.
		if(action.equalsIgnoreCase("Act As Delegation")){
			 stsClientMediator.setActAsRequest(true);
		     logger.info("0070.0183", new Object[] { props.getProperty("VirtualService_Name") });
		}
		OMElement stsissuerpolicyEl = stsConfigEl.getFirstChildWithName(STS_ISSUER_POLICY_Q);
		OMElement	stsissuerMessageConfigEl	= stsissuerpolicyEl.getFirstChildWithName(MESSAGE_CONFIG_Q);
	
		RequestSecurityTokenParametersBean requestSecurityTokenParametersBean = createStsRequestParameterBean(stsClientMediator,stsIssuerRequestConfigEl,props);
		stsClientMediator.setReqSecParams(requestSecurityTokenParametersBean);
		
        RampartPolicyGenerator rampartPolicyGenerator =  constructRampartConfig(stsissuerMessageConfigEl,props);
        stsClientMediator.setServiceName(props.getProperty("VirtualService_Name"));
        stsClientMediator.setIssuerPolicyGenerator(rampartPolicyGenerator);
	    // The using attribute must exactly match a SecurityPolicyEnum constant name. Otherwise
	    // valueOf throws IllegalArgumentException, and because that happens before the try block
	    // it leaves createMediator. The template is set before generatePolicy so that generation
	    // can use it.
	    rampartPolicyGenerator.setSecPolicyTemplate(SecurityPolicyEnum.valueOf(mode));	
			try {
				rampartPolicyGenerator.generatePolicy();
				logger.info("0070.0179", new Object[] { props.getProperty("VirtualService_Name") });
			}
			catch (Exception exception) {
				// A failed issuer policy generation still returns the configured mediator; only
				// the exception message is logged.
				logger.error("0070.0180", new Object[] { props.getProperty("VirtualService_Name"), exception.getMessage() });
			}
		
		return stsClientMediator;
	}

	/**
	 * Each optional child of the request element is copied into a new bean only when present, so a
	 * missing element leaves that bean field at whatever the bean starts with.
	 */
	private RequestSecurityTokenParametersBean createStsRequestParameterBean(
			STSClientMediator stsClientMediator,
			OMElement stsIssuerRequestConfigEl,Properties props) {
		RequestSecurityTokenParametersBean reqSecParams = new RequestSecurityTokenParametersBean();
		
		 OMElement samlVersionEl = stsIssuerRequestConfigEl.getFirstChildWithName(SAML_VERSION_Q);
		 if(samlVersionEl != null){
			 String samlVersion = samlVersionEl.getText();
			 // Only the text "SAML 1.1", in any case, maps to the 1.1 token profile URI. Every
			 // other value, such as "SAML 2.0" or a misspelling, maps to the 2.0 URI.
			 if(samlVersion.equalsIgnoreCase("SAML 1.1"))
				 samlVersion =  "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1";
			 else
				 samlVersion = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0";
			 reqSecParams.setSamlVersion(samlVersion);
		 }
		 OMElement urlEl = stsIssuerRequestConfigEl.getFirstChildWithName(URL_Q);
		 if(urlEl != null)
			 reqSecParams.setIssuerAddress(urlEl.getText());
		
		 OMElement appliesToEl = stsIssuerRequestConfigEl.getFirstChildWithName(APPLIES_TO_Q);
		 if(appliesToEl != null)
		     reqSecParams.setAppliesTo(appliesToEl.getText());
		 OMElement trustVersionEl = stsIssuerRequestConfigEl.getFirstChildWithName(TRUST_VERSION_Q);
		 if(trustVersionEl != null){
			 String trustVersionStr = trustVersionEl.getText();
			 int trustVersion = 0;
			 // The text is turned into the integer the bean takes. "VERSION_05_12" gives 2, while
			 // "VERSION_05_02" and any unrecognised text give 1.
			 switch(trustVersionStr){
			        case "VERSION_05_02":
			        	trustVersion = 1;
			            break;
			        case "VERSION_05_12":
			        	trustVersion = 2;
			            break;   
			        default:
			        	trustVersion = 1;
			        	break;
			 }
			 reqSecParams.setTrustVersion(trustVersion);
		 }
		 
		 OMElement extendedParamsEl = stsIssuerRequestConfigEl.getFirstChildWithName(EXTENDED_PARAM_Q);
		 // All algorithm and key settings are read only from inside extended-params; the same
		 // elements placed directly under the request element are ignored.
		 if(extendedParamsEl != null){
			 OMElement keyWrapAlgorithmEl = extendedParamsEl.getFirstChildWithName(KEYWRAP_ALGO_Q);
			 if(keyWrapAlgorithmEl != null)
				 reqSecParams.setKeyWrapAlgorithm(keyWrapAlgorithmEl.getText());
			 
			 OMElement encryptWithEl = extendedParamsEl.getFirstChildWithName(ENCRYPT_WITH_Q);
			 if(encryptWithEl != null)
				 reqSecParams.setEncryptWith(encryptWithEl.getText());
			 
			 OMElement signWithEl = extendedParamsEl.getFirstChildWithName(SIGN_WITH_Q);
			 if(signWithEl != null)
				 reqSecParams.setSignWith(signWithEl.getText());
			 
			 OMElement canonicalizationAlgorithmEl = extendedParamsEl.getFirstChildWithName(CANONICALIZATION_ALGO_Q);
			 if(canonicalizationAlgorithmEl != null)
				 reqSecParams.setCanonicalizationAlgorithm(canonicalizationAlgorithmEl.getText());
			 
			 OMElement encryptionAlgorithmEl = extendedParamsEl.getFirstChildWithName(ENCRYPTION_AlGO_Q);
			 if(encryptionAlgorithmEl != null)
				 reqSecParams.setEncryptionAlgorithm(encryptionAlgorithmEl.getText());
			 
			 OMElement proofEncryptionEl = extendedParamsEl.getFirstChildWithName(PROOF_ENCRYPTION_Q);
			 if(proofEncryptionEl != null)
				 reqSecParams.setProofEncryption(proofEncryptionEl.getText());
			 
			 OMElement encryptionEl = extendedParamsEl.getFirstChildWithName(ENCRYPTION_Q);
			 if(encryptionEl != null)
				 reqSecParams.setEncryption(encryptionEl.getText());
			 
			 OMElement computedKeyAlgorithmEl = extendedParamsEl.getFirstChildWithName(COMPUTED_KEY_ALGO_Q);
			 if(computedKeyAlgorithmEl != null)
				 reqSecParams.setComputedKeyAlgorithm(computedKeyAlgorithmEl.getText());
			 
			 OMElement signatureAlgorithmEl = extendedParamsEl.getFirstChildWithName(SIGNATURE_ALGO_Q);
			 if(signatureAlgorithmEl != null)
				 reqSecParams.setSignatureAlgorithm(signatureAlgorithmEl.getText());
			 
			 OMElement keyTypeEl = extendedParamsEl.getFirstChildWithName(KEY_TYPE_Q);
			 if(keyTypeEl != null)
				 reqSecParams.setKeyType(keyTypeEl.getText());
			 
			 OMElement keySizeEl = extendedParamsEl.getFirstChildWithName(KEY_SIZE_Q);
			 // The key size text must parse as a decimal int. A value such as "256" works, but
			 // "256 bits" throws NumberFormatException, which is not caught in this class.
			 if(keySizeEl != null)
				 reqSecParams.setKeySize(Integer.parseInt(keySizeEl.getText()));
		 }
		 
		 // Logs every bean field after population, including fields that were never set.
		 logger.info("0070.0181", new Object[] { props.getProperty("VirtualService_Name"),reqSecParams.getKeySize(),reqSecParams.getKeyType(),reqSecParams.getSignatureAlgorithm(),reqSecParams.getComputedKeyAlgorithm(),reqSecParams.getEncryption(),reqSecParams.getProofEncryption(),reqSecParams.getEncryptionAlgorithm(),
		    		                     reqSecParams.getCanonicalizationAlgorithm(),reqSecParams.getSignWith(),reqSecParams.getEncryptWith(),reqSecParams.getKeyWrapAlgorithm(),reqSecParams.getAppliesTo(),reqSecParams.getIssuerAddress(),reqSecParams.getSamlVersion(),reqSecParams.getTrustVersion()});
		return reqSecParams;
	}

	/**
	 * Builds a Rampart policy generator from one message-config element and is shared by the
	 * outbound mediator and the STS issuer policy. Sign and encryption aliases are optional.
	 * Kerberos and username-token settings are each turned into a configuration bean by their
	 * deployment handler, wrapped in a generator and attached, and both may be present together.
	 */
	private RampartPolicyGenerator constructRampartConfig(OMElement MessageConfigEl,Properties props){
		RampartPolicyGenerator rampartPolicyGenerator =  new RampartPolicyGenerator();
	
        OMElement signAliasEl = MessageConfigEl.getFirstChildWithName(SIGN_KEY_ALIAS_Q);
        if(signAliasEl != null)
        	rampartPolicyGenerator.setSignAlias(signAliasEl.getText());
        OMElement encryptionAliasEl = MessageConfigEl.getFirstChildWithName(ENCRYPTION_KEY_ALIAS);
        if(encryptionAliasEl != null)
        	rampartPolicyGenerator.setEncryptionAlias(encryptionAliasEl.getText());
        OMElement kerberosConfigEl = MessageConfigEl.getFirstChildWithName(KERBEROS_Q);
        if(kerberosConfigEl != null){
        	KerberosMessageOutboundDeploymentHandler kerberosHandler = new KerberosMessageOutboundDeploymentHandler();
    		KerberosConfigurationBean configBean = (KerberosConfigurationBean) kerberosHandler.createConfigBean(kerberosConfigEl,props);
    		KerberosConfigurationGenerator kerberosConfigGenerator = new KerberosConfigurationGenerator();
    		kerberosConfigGenerator.setKerberosConfigBean(configBean);
    		rampartPolicyGenerator.setKerberosConfigGenerator(kerberosConfigGenerator);
    		// When the Kerberos bean's mode is AuthMode.NEW, runtime policy generation is switched
    		// off for the whole generator; other modes leave the setting unchanged.
    		if(configBean.getMode().equals(AuthMode.NEW))
    			rampartPolicyGenerator.setShouldGeneratePolicyAtRuntime(false);
        }
        
        OMElement userNameConfigEl = MessageConfigEl.getFirstChildWithName(USERNAME_TOKEN_Q);
        if(userNameConfigEl != null){
        	UserNameTokenMessageOutboundDeploymentHandler userNameTokenHandler = new UserNameTokenMessageOutboundDeploymentHandler();
        	UserNameConfigurationBean configBean = (UserNameConfigurationBean) userNameTokenHandler.createConfigBean(userNameConfigEl, props);
        	WSSUserNameTokenConfigurationGenerator userNameConfigGenerator = new WSSUserNameTokenConfigurationGenerator();
        	userNameConfigGenerator.setUserNameConfigBean(configBean);
        	rampartPolicyGenerator.setUserNameConfigGenerator(userNameConfigGenerator);
        	// The username-token bean applies the same NEW-mode rule, so either authentication
        	// block alone can switch off runtime generation.
        	if(configBean.getMode().equals(AuthMode.NEW))
    			rampartPolicyGenerator.setShouldGeneratePolicyAtRuntime(false);
            
        }
        
        return rampartPolicyGenerator;
	}

	/**
	 * message-config is optional here; without it an unconfigured mediator is still returned, and
	 * createMediator therefore never sees null from this method.
	 */
	private RampartOutPolicyGeneratorMediator createRampartOutPolicyGeneratorMediator(OMElement elem, Properties props) {

		RampartOutPolicyGeneratorMediator rampartOutPolicyGeneratorMediator = new RampartOutPolicyGeneratorMediator();
		OMElement messageConfigEl = elem.getFirstChildWithName(MESSAGE_CONFIG_Q);
		if(messageConfigEl != null){
			RampartPolicyGenerator	rampartPolicyGenerator =	constructRampartConfig(messageConfigEl,props);
		    // The outbound generator always uses the EmptyPolicy template, unlike the STS issuer
		    // generator, whose template comes from the using attribute.
		    rampartPolicyGenerator.setSecPolicyTemplate(SecurityPolicyEnum.EmptyPolicy);
		    rampartOutPolicyGeneratorMediator.setRampartPolicyGenerator(rampartPolicyGenerator);
	     	rampartOutPolicyGeneratorMediator.setServiceName(props.getProperty("VirtualService_Name"));
		         
	    	try {
	    		rampartPolicyGenerator.generatePolicy();
	    		
	    	}
	    	catch (Exception exception) {
	    		logger.error("0070.0176", new Object[] { props.getProperty("VirtualService_Name"), exception.getMessage() });
	    	}
			
			// Logged whether or not generatePolicy threw, so this entry can follow the 0070.0176
			// error.
			logger.info("0070.0177", new Object[] { props.getProperty("VirtualService_Name") });
		}
		return rampartOutPolicyGeneratorMediator;
	}

	/**
	 * Also used by createMediator to reject elements with any other name.
	 */
	public QName getTagQName() {
		return OUBOUND_SECURITY_Q;
	}

}
