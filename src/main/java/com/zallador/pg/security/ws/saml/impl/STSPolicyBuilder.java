package com.zallador.pg.security.ws.saml.impl;

import com.zallador.pg.security.ws.saml.ILogger;
import com.zallador.pg.security.ws.saml.ISTSClientConfig;
import com.zallador.pg.security.ws.saml.UsernameTokenConfig;
import com.zallador.pg.security.ws.utils.PolicyUtils;
import com.zallador.pg.util.ConfigUtil;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.apache.neethi.Assertion;
import org.apache.neethi.AssertionBuilderFactory;
import org.apache.neethi.Policy;
import org.apache.neethi.PolicyBuilder;
import org.apache.neethi.PolicyEngine;

/**
 * This class generates a verion of default STS policy based on STS client configurations.
 */
public class STSPolicyBuilder implements ILogger {
    /**
     * Each path is resolved through ConfigUtil every time it is used, not at construction.
     */
    public static final String BASE_POLICY = "resources/sts/basic-policy.xml";
    public static final String ASYMM_BINDING_FILE = "resources/sts/asymmetric-binding.xml";
    public static final String SIGN_ASSERTION_FILE = "resources/sts/signed-parts.xml";
    public static final String ENC_ASSERTION_FILE = "resources/sts/encrypted-parts.xml";
    public static final String UT_ASSERTION_FILE = "resources/sts/username-token.xml";
    public static final String UT_NOPWD_FILE = "resources/sts/ut-nopwd-policy.xml";
    public static final String UT_HASHED_FILE = "resources/sts/ut-hashed-policy.xml";
    private AssertionBuilderFactory assertFac;

    /**
     * These four can be replaced through setters. The username-token files are fixed to the
     * constants.
     */
    String basePolicyFile = BASE_POLICY;
    String asymmBindingFile = ASYMM_BINDING_FILE;
    String signAssertionFile = SIGN_ASSERTION_FILE;
    String encAssertionFile = ENC_ASSERTION_FILE;

    public STSPolicyBuilder() {
        // Assertions are built with this factory. It is the only field that shutdown clears.
        assertFac = new PolicyBuilder().getAssertionBuilderFactory();
    }//end of default constructor.

private void shutdown() {
        assertFac = null;
    }
    
                                                                      //********** Customized methods **********//

    /**
     * Get the predefined base policy from the base policy file.
     * @return The resource as a Policy object. Null if the default policy is not found.
     */
    protected Policy getBasePolicy(){
        // Any failure, including a missing file, is logged and yields null.
        Policy policy = null;
        InputStream is = null;
        try {
            String basePolicyPath = ConfigUtil.getInstance().getResourceByPath(basePolicyFile);
            is = new FileInputStream(basePolicyPath);
            policy = PolicyEngine.getPolicy(is);
        }
        catch(Exception e) {
            logger.error("0050.0390", basePolicyFile, e);
        }//end of try-catch.
        finally {
            if(is != null) {
                try {
                    is.close();
                }
                catch(IOException e) {
                    logger.error("0050.0390", basePolicyFile, e);
                }
            }
        }
        return policy;
    }//end of getBasePolicy.

    /**
     * Generate a configured policy based on configurations BUT no selective encrytion, signature,
     * digest method, etc., is involved. This method uses all default settings for these attributes.
     * @param config The set of configuration on which this policy is configured.
     * @return A policy generated from configurations.
     * @throws Exception If a fatal throwable occurs.
     */
    public Policy getDefaultConfiguredPolicy(ISTSClientConfig config) throws Exception {
        // The base file is re-read on every call, so the returned policy can be changed without
        // affecting later calls.
        Policy policy = getBasePolicy();
        if(config != null) {
            // The binding is added once if either flag is set, and before the parts assertions.
            if(config.isSignRequest() || config.isEncryptRequest()) {
                // If a resource file cannot be read, the exception leaves this method. An
                // assertion that fails to build is only logged and left out.
                addAssertion(policy, asymmBindingFile);
                if(config.isSignRequest()) {
                    logger.debug("0050.0374");
                    addAssertion(policy, signAssertionFile);
                }//end of if.
                if(config.isEncryptRequest()) {
                    logger.debug("0050.0375");
                    addAssertion(policy, encAssertionFile);
                }//end of if.
            }//end of if.

            // With no UT config, no supporting-token assertion is added.
            UsernameTokenConfig utCfg = config.getUsernameTokenConfig();
            if(utCfg != null) {
                OMElement suppTokEl = getAssertionOMElement(UT_ASSERTION_FILE);
                logger.debug("0050.0376");
                // Check the password type in UT configuration.
                UsernameTokenConfig.PasswordType pwdType = utCfg.getPwdType();
                // Null or TEXT leaves the UsernameToken assertion exactly as read from its file.
                if(pwdType !=null && pwdType != UsernameTokenConfig.PasswordType.TEXT) {
                    // Not TEXT (default setting) so we have to switch it to another setting.
                    OMElement policyEl = null;
                    // Only NONE and DIGEST change anything. Any other value leaves policyEl null
                    // and the element untouched.
                    switch(pwdType) {
                        case NONE :
                            policyEl = getAssertionOMElement(UT_NOPWD_FILE);
                            break;
                        case DIGEST :
                            policyEl = getAssertionOMElement(UT_HASHED_FILE);
                            break;
                    }//end of switch-case.
                    // Insert policy content.
                    if(policyEl != null) {
                        // The nested policy goes under sp:UsernameToken, not under
                        // sp:SupportingTokens.
                        OMElement utEl = getUsernameTokenAssertionElement(suppTokEl);
                        if(utEl != null) {
                            logger.traceString("Got UT assertion element: " + utEl.toString());
                            utEl.addChild(policyEl);
                        }//end of if.
                    }//end of if.
                }//end of if

                // This must run after addChild so the built assertion includes the password-type
                // policy.
                addAssertion(policy, suppTokEl);
            }//end of if.
        }//end of if.
        return policy;
    }//end of getDefaultConfiguredPolicy.

    /**
     * Given the "sp:SupportingTokens" element containing the UsernameToken assersion (specified in
     * WS-SecurityPolicy standard), this method gets the "sp:UsernameToken" assertion node, and returns
     * it as a OMElement.
     * @param suppTokEl The supporting tokens element.
     * @return The UsernameToken element. Null if not found.
     * @throws Exception If the XPath cannot be evaluated.
     */
    private OMElement getUsernameTokenAssertionElement(OMElement suppTokEl)throws Exception {
        OMElement utEl = null;
        // The namespace URIs must match those used in the resource file. If they differ, nothing
        // matches and the password type is silently not applied.
        String utElXPath = "/sp:SupportingTokens/wsp:Policy/sp:UsernameToken";
        String spNs = "http://docs.oasis-open.org/ws-sx/ws-securitypolicy/200702";
        String wspNs = "http://schemas.xmlsoap.org/ws/2004/09/policy";
        AXIOMXPath path = new AXIOMXPath(utElXPath);
        path.addNamespace("sp", spNs);
        path.addNamespace("wsp", wspNs);
        Object o = path.evaluate(suppTokEl);
        if(o != null && o instanceof List) {
            if(((List)o).size()>0){
                // When several elements match, only the first is used.
                utEl = (OMElement)((List)o).iterator().next();
            }//end of if.
        }//end of if.
        return utEl;
    }//end of getUsernameTokenAssertionElement.

    /**
     * Build an assertion from the element and add it to the first alternative of the policy.
     * Errors are logged.
     * @param policy
     * @param assertEl
     */
    private void addAssertion(Policy policy, OMElement assertEl) {
        try {
            // A null result from the factory is skipped without logging.
            Assertion assertion = assertFac.build(assertEl);
            if(assertion != null) {
                // Add or merge the assertion.
                PolicyUtils.addAssertionToFirstAlternative(policy, assertion);
            }//end of if.
        }//end of try.
        catch(Exception e) {
            logger.error("0050.0379", e);
        }//end of try-catch.
    }//end of addAssertion.

    /**
     * Add the assertion read from the specified file to the policy.
     * @param policy
     * @param assertFile
     * @throws Exception If the file cannot be read.
     */
    private void addAssertion(Policy policy, String assertFile) throws Exception {
        // Read errors propagate to the caller, while build errors are logged inside the other
        // overload.
        addAssertion(policy, getAssertionOMElement(assertFile));
    }//end of addAssertion.

    /**
     * Get the OMElement denoted by the specified file.
     * @param assertFile
     * @return The element denoted by the file.
     * @throws Exception If the file cannot be read.
     */
    private OMElement getAssertionOMElement(String assertFile)  throws Exception{
        String assertFilePath = ConfigUtil.getInstance().getResourceByPath(assertFile);
        InputStream is = new FileInputStream(assertFilePath);
        try {
            StAXOMBuilder builder = new StAXOMBuilder(is);
            OMElement el = builder.getDocumentElement();
            builder.getDocument().build();
            return el;
        }
        finally {
            is.close();
        }
    }//end of getAssertionOMElement.

    /**
     * @param basePolicyFile the basePolicyFile to set
     */
    public void setBasePolicyFile(String basePolicyFile) {
        // Takes effect on the next getDefaultConfiguredPolicy call, since paths are resolved at
        // use.
        this.basePolicyFile = basePolicyFile;
    }

    /**
     * @param asymmBindingFile the asymmBindingFile to set
     */
    public void setAsymmBindingFile(String asymmBindingFile) {
        this.asymmBindingFile = asymmBindingFile;
    }

    /**
     * @param signAssertionFile the signAssertionFile to set
     */
    public void setSignAssertionFile(String signAssertionFile) {
        this.signAssertionFile = signAssertionFile;
    }

    /**
     * @param encAssertionFile the encAssertionFile to set
     */
    public void setEncAssertionFile(String encAssertionFile) {
        this.encAssertionFile = encAssertionFile;
    }

}//end of class STSPolicyBuilder.
