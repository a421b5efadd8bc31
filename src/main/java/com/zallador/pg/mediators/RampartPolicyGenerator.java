/*
 * Builds a Neethi policy for the Rampart security module by joining a WS-Policy template file with
 * a Rampart configuration element. generatePolicy takes a clone of the cached Rampart config and
 * lets the Kerberos or username-token generator fill its matching child. It then takes a clone of
 * the cached template chosen by secPolicyTemplate, appends the config inside the template's
 * ExactlyOne/All element and parses the result. The template and the Rampart config are each built
 * once and kept in fields, so the aliases and the template choice must be set before the first
 * generatePolicy call.
 */
package com.zallador.pg.mediators;

import com.zallador.pg.axis2.rampart.RampartCreationHandler;
import com.zallador.pg.config.PGServiceFactory;
import com.zallador.pg.util.ConfigUtil;

import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMException;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyEngine;

public class RampartPolicyGenerator {

	
	
	/**
	 * Child names looked up in the Rampart config built by generateRampartConfig; all share the
	 * Rampart policy namespace.
	 */
	private static final QName KERBEROS_CONFIG_Q = new QName("http://ws.apache.org/rampart/policy","kerberosConfig"); 
	private static final QName JAAS_CONTEXT_Q = new QName("http://ws.apache.org/rampart/policy","jaasContext");
	private static final QName POLICYVALIDATOR_CLASS_Q = new QName("http://ws.apache.org/rampart/policy","policyValidatorCbClass");
	
	private static final QName USER_CERT_ALIAS_Q = new QName("http://ws.apache.org/rampart/policy","userCertAlias");
	private static final QName ENCRYPTION_USER_Q = new QName("http://ws.apache.org/rampart/policy","encryptionUser");
	
	/**
	 * Resource paths that getConfiguredPolicy resolves through ConfigUtil.
	 */
	public static final String EMPTY_POLICY = "resources/sts/empty-policy.xml";
	public static final String KERBEROS_OVER_TRANSPORT_POLICY = "resources/sts/kerberosOverTransport-policy.xml";
	public static final String USERNAME_OVER_TRANSPORT_POLICY = "resources/sts/UserNameOverTransport-policy.xml";
	/**
	 * WS-Policy 2004/09 elements: the template must hold an ExactlyOne with an All child, and that
	 * All receives the Rampart config.
	 */
	private static final QName ExactlyOne_Q = new QName("http://schemas.xmlsoap.org/ws/2004/09/policy","ExactlyOne");
	private static final QName ALL_Q = new QName("http://schemas.xmlsoap.org/ws/2004/09/policy","All");
	private static final QName USER_Q = new QName("http://ws.apache.org/rampart/policy","user");
	

	/**
	 * STSClientMediator reads this to decide whether to rebuild the policy for each message
	 * instead of reusing the last one.
	 */
	boolean shouldGeneratePolicyAtRuntime=false;
	
	
	public boolean isShouldGeneratePolicyAtRuntime() {
		return shouldGeneratePolicyAtRuntime;
	}

	public void setShouldGeneratePolicyAtRuntime(
			boolean shouldGeneratePolicyAtRuntime) {
		this.shouldGeneratePolicyAtRuntime = shouldGeneratePolicyAtRuntime;
	}

	/**
	 * Written into userCertAlias only when the cached config is first built; a later change has no
	 * effect while rampartConfig is non-null.
	 */
	String signAlias="";
	
	

	SecurityPolicyEnum secPolicyTemplate; 
	
	public SecurityPolicyEnum getSecPolicyTemplate() {
		return secPolicyTemplate;
	}

	public void setSecPolicyTemplate(SecurityPolicyEnum secPolicyTemplate) {
		this.secPolicyTemplate = secPolicyTemplate;
	}

	public String getSignAlias() {
		return signAlias;
	}

	public void setSignAlias(String signAlias) {
		this.signAlias = signAlias;
	}
	

	

	public String getEncryptionAlias() {
		return encryptionAlias;
	}

	public void setEncryptionAlias(String encryptionAlias) {
		this.encryptionAlias = encryptionAlias;
	}
	

	
	
	
	
	

	public OMElement getRampartConfig() {
		return rampartConfig;
	}

	public void setRampartConfig(OMElement rampartConfig) {
		this.rampartConfig = rampartConfig;
	}

	public Policy getRampartPolicy() {
		return rampartPolicy;
	}

	public void setRampartPolicy(Policy rampartPolicy) {
		this.rampartPolicy = rampartPolicy;
	}

	public KerberosConfigurationGenerator getKerberosConfigGenerator() {
		return kerberosConfigGenerator;
	}

	public void setKerberosConfigGenerator(KerberosConfigurationGenerator kerberosConfigGenerator) {
		this.kerberosConfigGenerator = kerberosConfigGenerator;
	}
	
	
	/**
	 * Generate policy must be called to generate Rampart policy before any call to getters.
	 * @throws Exception
	 */
	public void generatePolicy() throws Exception {
		// Each call works on fresh clones, so repeated calls don't stack several Rampart configs
		// into the cached template.
		OMElement policy = generatePolicyElement();
		rampartPolicy=PolicyEngine.getPolicy(policy);
	}

	private OMElement generatePolicyElement() throws Exception {
		OMElement rampartConfig=generateRampartConfig();
		
		// Kerberos wins when both generators are set, and the username-token generator is then not
		// called.
		if (kerberosConfigGenerator!=null){
			kerberosConfigGenerator.addKerberosConfig(rampartConfig.getFirstChildWithName(KERBEROS_CONFIG_Q));
		}else if(wssUserNameTokenGenerator!=null){
			wssUserNameTokenGenerator.addUserNameToken(rampartConfig.getFirstChildWithName(USER_Q));
		}
		OMElement policy = getConfiguredPolicy();
		OMElement exactlyOneEl = policy.getFirstChildWithName(ExactlyOne_Q);
		
		// The All element becomes the parent of the Rampart config.
		OMElement AllEl=exactlyOneEl.getFirstChildWithName(ALL_Q);
		
		AllEl.addChild(rampartConfig);
		
		return policy;
	}
	
	
	private OMElement getConfiguredPolicy()
	{
		
		// Loaded once; a template preset through setSecPolicy skips the file read.
		if (secPolicy==null){
			ConfigUtil.getInstance();
			try {
				
				String basePolicyPath = ConfigUtil.getInstance().getResourceByPath(getPolicyFileName());
				FileInputStream is = new FileInputStream(basePolicyPath);
				try {
					StAXOMBuilder builder = new StAXOMBuilder(is);
					OMElement loaded = builder.getDocumentElement();
					// build() reads the whole tree so the stream can be closed in the finally
					// block without leaving the element half-parsed.
					loaded.build();
					secPolicy=loaded;
				} finally {
					is.close();
				}
				
			} catch (Exception e) {
				e.printStackTrace();
			}
		
		}
		
		// Cloning keeps the cached template free of the Rampart config the caller appends.
		return secPolicy.cloneOMElement();
	}

	private String getPolicyFileName(){
		// Any constant without its own case falls back to the empty-policy template.
		switch (secPolicyTemplate) {
		case EmptyPolicy:
			return RampartPolicyGenerator.EMPTY_POLICY;

		case KerberosOverTransport:
			return RampartPolicyGenerator.KERBEROS_OVER_TRANSPORT_POLICY;
			
		case UsernameToken:
			return RampartPolicyGenerator.USERNAME_OVER_TRANSPORT_POLICY;
			

		default:
			return RampartPolicyGenerator.EMPTY_POLICY;
		}
	}

	/**
	 * 
	 * @return OMElement for Rampart config for use with Kerberos or UsernameToken in the designated stsPolicy
	 * @throws OMException
	 * @throws UnsupportedEncodingException
	 * @throws XMLStreamException
	 */
	private OMElement generateRampartConfig() throws OMException, UnsupportedEncodingException,
			XMLStreamException {
		
		
		// A config preset with setRampartConfig is returned as it is, without the jaasContext,
		// validator and alias edits below.
		if (rampartConfig==null){
			ConfigUtil cUtil = ConfigUtil.getInstance();
			
			RampartCreationHandler rDepCfg = (RampartCreationHandler) cUtil
					.getBean("rampartcreationhandler");
			String rampartConfiguration = rDepCfg.getRampartConfiguration();
			OMElement rampartConfig = PGServiceFactory.createOMElement(rampartConfiguration);
			OMElement kerberosConfig = rampartConfig.getFirstChildWithName(KERBEROS_CONFIG_Q);
			// The kerberosConfig element and its jaasContext child must be present in the
			// handler's configuration string.
			OMElement jassContext = kerberosConfig.getFirstChildWithName(JAAS_CONTEXT_Q);
			
	
			jassContext.setText("IS_KERBEROS_OUTBOUND");
			// setting the jassContext name
			OMElement policyValidatorClassEl=rampartConfig.getFirstChildWithName(POLICYVALIDATOR_CLASS_Q);
			if (policyValidatorClassEl!=null){
				// The validator callback class is removed from the generated config when present;
				// its absence is allowed.
				policyValidatorClassEl.detach();
			}
			
			OMElement userCertAliasEl=rampartConfig.getFirstChildWithName(USER_CERT_ALIAS_Q);
			// Both alias elements must be present; they take signAlias and encryptionAlias, which
			// default to empty strings.
			userCertAliasEl.setText(signAlias);
			
			OMElement encryptionUserEl = rampartConfig.getFirstChildWithName(ENCRYPTION_USER_Q);
			encryptionUserEl.setText(encryptionAlias);
			
			this.setRampartConfig(rampartConfig);
		
		}
	
		// Refers to the field, since the local of the same name is out of scope here; the clone
		// lets callers change the result without touching the cache.
		return rampartConfig.cloneOMElement();
		

	}

	String encryptionAlias="";
	OMElement rampartConfig;
	OMElement secPolicy;
	Policy rampartPolicy;
	KerberosConfigurationGenerator kerberosConfigGenerator;
	WSSUserNameTokenConfigurationGenerator wssUserNameTokenGenerator;

	public OMElement getSecPolicy() {
		return secPolicy;
	}

	public void setSecPolicy(OMElement secPolicy) {
		this.secPolicy = secPolicy;
	}

	public void setUserNameConfigGenerator(
			WSSUserNameTokenConfigurationGenerator userNameConfigGenerator) {
		this.wssUserNameTokenGenerator=userNameConfigGenerator;
		
	}


}
