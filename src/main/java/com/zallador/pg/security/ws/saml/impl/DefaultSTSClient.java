package com.zallador.pg.security.ws.saml.impl;

import com.zallador.pg.PolicyGateway;
import com.zallador.pg.config.IConfigurationContextSupplier;
import com.zallador.pg.security.ws.saml.ISTSClient;
import com.zallador.pg.security.ws.saml.ISTSClientConfig;
import com.zallador.pg.security.ws.utils.PolicyUtils;
import com.zallador.pg.util.ConfigUtil;
import com.wm.app.b2b.server.InvokeState;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.impl.builder.StAXOMBuilder;
import org.apache.axiom.om.util.Base64;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.axis2.util.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.neethi.Policy;
import org.apache.rahas.Token;
import org.apache.rahas.TrustException;
import org.apache.rahas.TrustUtil;
import org.apache.rahas.client.STSClient;
import org.apache.ws.secpolicy.SP11Constants;
import org.apache.ws.security.message.WSSecUsernameToken;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Default implementation of the {@link com.zallador.pg.security.ws.saml.ISTSClient}.
 * <p/>
 * The Axis2/WSS4J client that sends the request to the STS is {@link org.apache.rahas.client.STSClient} class.
 */
public class DefaultSTSClient implements ISTSClient {

    /**
     * Directory name under REPOSITORY_DIR holding module archives; see getModulesDir.
     */
    public static final String MODULES_DIR = "modules";

    /**
     * Directory name under the PG home; see getModulesDir.
     */
    public static final String REPOSITORY_DIR = "repository";

    /** key type value for bearer tokens */
    public static final String KEY_TYPE_BEARER = "Bearer";

    /** the Axis2/WSS4J client that sends the request to the STS */
    private STSClient stsClient;

    /**
     * Required whenever an STS policy is in effect: configRampartSettingForPolicy calls it only
     * then.
     */
    private STSPolicyRampartConfigurer policyRampartConfigurer;

    /**
     * Optional; when null, no default policy is generated and a request needing one goes out
     * without a policy.
     */
    private STSPolicyBuilder policyBuilder;

    /**
     * Result of the last successful sendRequest; each call overwrites it, and it stays null until
     * one succeeds.
     */
    private OMElement assertionEl;

    /**
     * Created on first use and reused by later calls, so a property set on it in one call remains
     * for the next.
     */
    private Options stsOpts;


    /** TOKEN_TYPE_SAML_20*/
    public static final String TOK_TYPE_SAML_20 = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0";

    /**
     * Key is the module name passed to engageModule; value is the archive file name under the
     * modules directory.
     */
    private Map<String, String> modulesToEngage;

    /**
     * Builds the client only once; a client injected through setStsClient is kept as it is.
     */
    public void initStsClient() throws Exception {
        if (stsClient == null) {
            stsClient = new STSClient(getConfigContext());
        }
    }

    @Override
    public void sendRequest(ISTSClientConfig config, MessageContext axis2MsgCtx) throws Exception {
        // Order matters: the client must exist before options are set, and stsOpts must exist
        // before setupAuth and the Rampart setup write into it.
        initStsClient();
        if (stsOpts == null) {
            stsOpts = new Options();
        }
        stsClient.setOptions(stsOpts);
        setupAuth(config);
        configureClient(axis2MsgCtx, config);

        Policy stsPolicy = configRampartSettingForPolicy(config);

        Token responseToken = stsClient.requestSecurityToken(null, config.getEndpoint(),
                stsPolicy, getAppliesTo(axis2MsgCtx));

        assertionEl = responseToken.getToken();
    }

    /**
     * May be null when the message context carries no applies-to property.
     */
    protected String getAppliesTo(MessageContext axis2MsgCtx) {
        return (String) axis2MsgCtx.getProperty("wst.request.appliesto");
    }

    @Override
    public OMElement getAssertion() {
        return assertionEl;
    }

    /**
     * Sets up the STSClient with the appropriate values.
     *
     * @param axis2MsgCtx the axis2 message context related to this message processing
     * @param config the ISTSClientConfig-based configuration for this invocation.
     */
    protected void configureClient(final MessageContext axis2MsgCtx,
                                   final ISTSClientConfig config) throws Exception {
        // 1 selects WS-Trust 1.0 (the 2005/02 namespace) and 2 selects 1.3. The same value drives
        // the RST template, the action and the OnBehalfOf namespace.
        int ver = getTrustVersion(config);
        stsClient.setVersion(ver);

        String tokenType = getTokenType(config);

        OMElement rstTemplateElem = getRSTTemplate(axis2MsgCtx, ver, tokenType);

        String user = getISUser(axis2MsgCtx);

        logger.info("0050.0389", user);

        // Called after the template is chosen, so OnBehalfOf is appended to a caller-supplied
        // template as well as to the default one.
        addOnBehalfOf(axis2MsgCtx, user, rstTemplateElem, config);


        stsClient.setTtl(config.getTimeToLive());
        stsClient.setRstTemplate(rstTemplateElem);


        // The Issue action URI for the chosen trust version.
        String action = TrustUtil.getActionValue(ver,"/RST/Issue");
        stsClient.setAction(action);


        stsClient.setAddressingNs("http://www.w3.org/2005/08/addressing");
    }

    /**
     * A null or empty "is.currentUser" property falls back to the user of the current invoke
     * state.
     */
    protected String getISUser(MessageContext axis2MsgCtx) {
        String user = (String) axis2MsgCtx.getProperty("is.currentUser");
        if (StringUtils.isEmpty(user)) {
            user = InvokeState.getCurrentUser().getName();
        }
        return user;
    }

    /**
     * Returns the OnBehalfOf token's child element.
     * Uses the passed token if present, else creates a new username token.
     * @param msgCtx the message context that may carry the OnBehalfOf token
     * @param user the username to use
     * @return the child element for OnBehalfOf
     * @throws Exception if the token cannot be built
     */
    protected OMElement getOnBehalfOfChild(final MessageContext msgCtx, final String user) throws Exception {

        // A caller-supplied token takes precedence; an empty string counts as absent.
        OMElement oboTokenElem = null;

        String oboTokenXml = (String)msgCtx.getProperty("wst.request.rst.OnBehalfOf.Token");
        if (StringUtils.isNotEmpty(oboTokenXml)) {
            // The XML is turned into bytes with the platform default charset before parsing.
            oboTokenElem = new StAXOMBuilder(new ByteArrayInputStream(oboTokenXml.getBytes())).getDocumentElement();
        } else {
            oboTokenElem = getUsernameTokenElement(user, msgCtx);
        }

        return oboTokenElem;
    }

    /**
     * Adds an OnBehalfOf element child to requestEl.
     *
     * @param user the name of the user
     * @param requestEl the OMElement corresponding to the RST template
     * @throws Exception if a Trust exception occurred
     */
    protected void addOnBehalfOf(MessageContext msgCtx, String user, OMElement requestEl, ISTSClientConfig clientCfg) throws Exception {
        // Uses the template's own factory so the new element matches the tree it is added to.
        OMFactory omFactory = requestEl.getOMFactory();
        int ver = getTrustVersion(clientCfg);
        String wstNS = TrustUtil.getWSTNamespace(ver);
        // Namespace follows the trust version: version 1 gives the 2005/02 namespace and version 2
        // gives the 1.3 namespace.
        OMElement oboEl = omFactory.createOMElement("OnBehalfOf", wstNS, "wst");

        oboEl.addChild(getOnBehalfOfChild(msgCtx, user));
        requestEl.addChild(oboEl);

        logger.trace("0050.0381", requestEl.toString());
    }


    protected OMElement getUsernameTokenElement(final String user, final MessageContext msgCtx) throws Exception {

        WSSecUsernameToken ut = new WSSecUsernameToken();

        String userName = user;
        String password = null;
        String passWordType = null;
        boolean wssecPasswordReq = false;

        // The property, when present, must be a Boolean, or the cast throws ClassCastException.
        if(msgCtx.getProperty("wst.request.wssecPasswordRequired")!=null)
            wssecPasswordReq = (Boolean)msgCtx.getProperty("wst.request.wssecPasswordRequired");

        if (wssecPasswordReq) {

            // Credentials come from a Basic Authorization header on the message. Without one, the
            // user name and password stay unchanged.
            String[] userNameAndPassword = getISPwdFrmMsgCtx(msgCtx);
            if (userNameAndPassword !=null && userNameAndPassword.length == 2) {
                userName = userNameAndPassword[0];
                password = userNameAndPassword[1];
                passWordType = "http://docs.oasis-open.org/wss/2004/01/oasis-200401-wss-username-token-profile-1.0#PasswordText";
            }
        }
        ut.setUserInfo(userName, password);
        ut.setPasswordType(passWordType);

        // The username token is built in a new DOM document and then converted to Axiom.
        Document doc = XMLUtils.newDocument();
        ut.prepare(doc);

        Element utDomEl = ut.getUsernameTokenElement();
        OMElement omEl = XMLUtils.toOM(utDomEl);

        logger.trace("0050.0380", omEl.toString());
        return omEl;
    }


    /**
     * Decides whether to use the STS Policy built-in to the STSClientConfig, the configured default policy, or no policy.
     * @param config the Configuration properties (includes policy).
     * @throws Exception if configuration fails. E.g. if default configuration policy builder throws exception.
     */
    protected Policy configRampartSettingForPolicy(final ISTSClientConfig config) throws Exception {

        // Precedence: an explicit policy in the config, then a generated default when signing,
        // encryption or a username token is configured, else no policy.
        Policy stsPolicy = config.getSTSPolicy();

        if (stsPolicy == null) {
            if (config.isSignRequest() || config.isEncryptRequest() || config.getUsernameTokenConfig() != null) {
                logger.debug("0050.0377");
                stsPolicy = getDefaultSTSPolicy(config);
            }
            // stsPolicy may still be null if above conditions failed
        } else {
            logger.debug("0050.0378");
        }

        // only configure Rampart when there is a policy
        if (stsPolicy != null) {
            // Writes Rampart settings into stsOpts, which the client already holds from
            // sendRequest.
            policyRampartConfigurer.configure(stsPolicy, config, stsOpts);
        }
        return stsPolicy;
    }

    /**
     * Generates a default STS policy
     *
     * @param config the config from which to generate a policy
     * @return the default policy, if configured
     * @throws Exception if there is a problem loading/generating the policy
     */
    protected Policy getDefaultSTSPolicy(final ISTSClientConfig config) throws Exception {
        // Returns null when no policy builder is wired.
        Policy policy = null;
        if (policyBuilder != null) {
            policy = policyBuilder.getDefaultConfiguredPolicy(config);
            if (logger.isDebugEnabled()) {
                String policyStr = PolicyUtils.toString(policy);
                // Only for the debug message: an empty rendering is logged as "[Empty!]".
                if (StringUtils.isEmpty(policyStr)) {
                    policyStr = "[Empty!]";
                }
                logger.debug("0010.0221", policyStr);
            }
        }
        return policy;
    }

    /**
     * Extracts the trust version from the config.
     *
     * @param config the config properties
     * @return the trust version id (1 or 2), defaults to 2 if no config
     */
    protected int getTrustVersion(final ISTSClientConfig config) {
        // A null trust version also yields 2.
        int ver = 2; // defaults to 1.3
        ISTSClientConfig.WSTrustVersion trustVer = config.getTrustVersion();
        if (trustVer == ISTSClientConfig.WSTrustVersion.VERSION_05_02) {
            ver = 1;
        }
        return ver;
    }

    /**
     * Extracts the token type from the config.
     *
     * @param config the config properties
     * @return the token type (1.1 or 2.0), defaults to 2.0 if no config
     */
    protected String getTokenType(final ISTSClientConfig config) {
        // A null token type also yields SAML 2.0; only SAML_11 changes it.
        String tokenType = TOK_TYPE_SAML_20;

        ISTSClientConfig.TokenType type = config.getTokenType();
        if (type != null && type == ISTSClientConfig.TokenType.SAML_11) {
            tokenType = "http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1";
        }
        return tokenType;
    }


    /**
     * Sets up per-request authentication if authentication has been supplied.
     * Reads the authentication from the ISTSClientConfig.
     *
     * @param config the config from which to pull authentication info
     */
    protected void setupAuth(final ISTSClientConfig config) {
        // Builds a new authenticator per call. When the config has none, any authenticator stored
        // by an earlier call stays in stsOpts.
        HttpTransportProperties.Authenticator authenticator = config.getAuthenticator();
        if (authenticator != null) {
            stsOpts.setProperty("_NTLM_DIGEST_BASIC_AUTHENTICATION_", authenticator);
        }
    }

    /**
     * Extracts the Request Security Token template. Parses the xml from the msg ctx property if present,
     * else delegates to getDefaultRSTTemplate.
     *
     * @param trustVersion The trust version to use (1=1.0, 2=1.3)
     * @param tokenType The token type (currently, SAML11 / 2.0)
     * @return an OMElement that has the RST
     * @throws Exception if a Trust exception occurred
     */
    protected OMElement getRSTTemplate(final MessageContext axis2MsgCtx, final int trustVersion, final String tokenType)
            throws Exception {

        OMElement elem = null;
        String rstTemplateXml = (String) axis2MsgCtx.getProperty("wst.request.rst.template"); //REQUEST_SECURITY_TOKEN_TEMPLATE

        // A caller-supplied template wins over the default; an empty string counts as absent. The
        // XML is encoded with the platform default charset.
        if (StringUtils.isNotEmpty(rstTemplateXml)) {

            elem = new StAXOMBuilder(new ByteArrayInputStream(rstTemplateXml.getBytes())).getDocumentElement();

        } else {
            elem = getDefaultRSTTemplate(trustVersion, tokenType, axis2MsgCtx);
        }

        return elem;
    }

    /* -- below start the authentication-related methods -- */


    public static String[] getUserAndPassword(String basicAuth) {
        // Returns null unless the value starts with "Basic " (case-sensitive) and the decoded text
        // contains a colon. A null argument throws NullPointerException.
        String[] values = null;

        if (basicAuth.startsWith("Basic ")) {
            String decStr = new String(Base64.decode(basicAuth.substring(6)));
            // Splits at the first colon, so the password may contain colons: "user:pa:ss" gives
            // ["user", "pa:ss"].
            int i = decStr.indexOf(':');

            if (i != -1) {
                String userName = decStr.substring(0, i);
                String password = decStr.substring(i + 1, decStr.length());
                values = new String[] {userName, password};
            }
        }
        return values;
    }

    /**
     * Header names match case-insensitively and the first matching key in map order wins. A null
     * or empty map yields defaultVal.
     */
    private String getHeaderValue(Map<String, String> headers, final String headerName, final String defaultVal) {
        String val = defaultVal;
        if (headers != null && !headers.isEmpty()) {
            Set<String> keys = headers.keySet();
            for (String key : keys) {
                if (key.equalsIgnoreCase(headerName)) {
                    val = headers.get(key);
                    break;
                }
            }
        }
        return val;
    }

    private String getAuthorizationHeader(final MessageContext msgCtx) {
        // Returns "" when there are no transport headers or no Authorization header, so startsWith
        // in getUserAndPassword has a value to act on.
        String authHdr = "";
        Map headers = (Map)msgCtx.getProperty(org.apache.axis2.context.MessageContext.TRANSPORT_HEADERS);
        if (headers != null && !headers.isEmpty()) {

            authHdr = getHeaderValue(headers, "Authorization", null);
            if (StringUtils.isEmpty(authHdr)) {
                authHdr = getHeaderValue(headers, "Authorization", "");
            }
        }
        return authHdr;
    }

    private String[] getISPwdFrmMsgCtx(MessageContext msgCtx) {
        String authorizationHeader = getAuthorizationHeader(msgCtx); //get Authorization header
        String[] userAndPassword = getUserAndPassword(authorizationHeader);
        return userAndPassword;
    }


    /* -- methods below generate defaults -- */


    /**
     * Builds the default Request Security Token template
     *
     * @param trustVersion The trust version to use (1=1.0, 2=1.3)
     * @param tokenType The token type (currently, SAML11 / 2.0)
     * @param msgCtx the message context that may carry the key type
     * @return an OMElement that has the RST
     * @throws TrustException if a Trust exception occurred
     */
    protected OMElement getDefaultRSTTemplate(final int trustVersion, final String tokenType, final MessageContext msgCtx)
            throws TrustException {
        // Only the token type and key type go into the default template; OnBehalfOf is added later
        // by addOnBehalfOf.
        OMFactory fac = OMAbstractFactory.getOMFactory();
        OMElement elem = fac.createOMElement(SP11Constants.REQUEST_SECURITY_TOKEN_TEMPLATE);
        TrustUtil.createTokenTypeElement(trustVersion, elem).setText(tokenType);


        // The key type is trimmed and compared ignoring case: " bearer " selects Bearer. Any other
        // value, including null, selects PublicKey.
        String keyType = getKeyType(msgCtx);
        if(keyType != null)
            keyType = keyType.trim();

        if(keyType !=null && keyType.equalsIgnoreCase(KEY_TYPE_BEARER)) {

            TrustUtil.createKeyTypeElement(trustVersion, elem, "/Bearer");

        }else {
            TrustUtil.createKeyTypeElement(trustVersion, elem, "/PublicKey");
        }
        return elem;
    }

    /**
     * Creates a new context from the supplier's repository path on every call. It is null when the
     * "configurationcontextsupplier" bean is missing, and then no modules are engaged.
     */
    protected ConfigurationContext getConfigContext() throws Exception {
        ConfigurationContext cfgCtx = null;

        IConfigurationContextSupplier cfgHolder = (IConfigurationContextSupplier)
                ConfigUtil.getInstance().getBean("configurationcontextsupplier");

        if (cfgHolder != null) {
            String repoPath = cfgHolder.getAxisClientRepoPath();

            cfgCtx = ConfigurationContextFactory.createConfigurationContextFromFileSystem(repoPath);
            engageGlobalModules(cfgCtx);
        }
        return cfgCtx;
    }


    protected String getKeyType(final MessageContext msgCtx) {
        return (String)msgCtx.getProperty("wst.request.keytype");
    }


    /**
     * Does nothing when the modules directory is missing or no modules are configured.
     */
    protected void engageGlobalModules(final ConfigurationContext cfgCtx) throws Exception {
        if (cfgCtx != null) {
            File modulesDir = getModulesDir();
            if (modulesDir.exists()
                    && (modulesToEngage != null && !modulesToEngage.isEmpty())) {
                List<File> moduleFiles = new ArrayList<File>();
                for (String name : modulesToEngage.values()) {
                    moduleFiles.add(new File(modulesDir, name));
                }
                logger.info("0010.0225", org.apache.commons.lang.StringUtils.join(moduleFiles, ", "));
                // All archives are deployed before any engageModule call, since a module can only
                // be engaged once deployed.
                PolicyGateway.getInstance().deployModules(moduleFiles.toArray(new File[moduleFiles.size()]), cfgCtx);

                for (String modName : modulesToEngage.keySet()) {
                    cfgCtx.getAxisConfiguration().engageModule(modName);
                }
            }
        }
    }

    /**
     * Resolves to <PG home>/repository/modules.
     */
    protected File getModulesDir() {
        File repoDir = new File(PolicyGateway.getInstance().getPGHome(), REPOSITORY_DIR);
        return new File(repoDir, MODULES_DIR);
    }

    /* -- below start the setters, for testing and wiring -- */

    public void setPolicyRampartConfigurer(STSPolicyRampartConfigurer policyRampartConfigurer) {
        this.policyRampartConfigurer = policyRampartConfigurer;
    }

    public void setPolicyBuilder(STSPolicyBuilder policyBuilder) {
        this.policyBuilder = policyBuilder;
    }

    public void setStsClient(STSClient stsClient) {
        this.stsClient = stsClient;
    }

    public void setOptions(Options stsOpts) {
        this.stsOpts = stsOpts;
    }

    public void setModulesToEngage(Map<String, String> modulesToEngage) {
        this.modulesToEngage = modulesToEngage;
    }
}
