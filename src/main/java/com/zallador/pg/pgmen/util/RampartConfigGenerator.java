/*
 * Turns a policy's nested PolicyActionParameter tree into Apache Rampart objects for securing
 * outbound calls. generateRampartConfig looks up optional parameter groups by id through
 * ConvertorHelper and takes the first value of each leaf it recognises. It resolves keystore and
 * truststore aliases through the keystore manager bean into a file path, password and type, then
 * turns those into Merlin CryptoConfig objects through generateCryptoConfig. generateRSTBean
 * separately maps token-request parameters into a RequestSecurityTokenParametersBean.
 * generateRampartConfig also writes the alias fields as a side effect, so an instance reused
 * across calls reports the aliases from the latest call that supplied them.
 */
package com.zallador.pg.pgmen.util;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.logging.PGLogger;
import com.zallador.pg.logging.GatewayLoggingResources;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.policy.ConvertorHelper;
import com.zallador.pg.security.IKeystoreManager;

import java.util.HashMap;
import java.util.List;
import java.util.Properties;

import org.apache.commons.lang.StringUtils;
import org.apache.rahas.client.config.RequestSecurityTokenParametersBean;
import org.apache.rampart.policy.model.CryptoConfig;
import org.apache.rampart.policy.model.KerberosConfig;
import org.apache.rampart.policy.model.RampartConfig;
import com.zallador.wsstack.security.kerberos.KerberosRampartConfig;

public class RampartConfigGenerator {

    private static final GatewayLoggingResources LOG_RES = new GatewayLoggingResources(RampartConfigGenerator.class, ILoggerProvider.LoggingFacility.ROUTING);
    private static final PGLogger logger = LOG_RES.logger();

    /**
     * Holds the last keystore alias seen by generateRampartConfig. A call that supplies no alias
     * leaves it unchanged, and it stays null until an alias is first supplied.
     */
    private String keyStoreAlias;
    /**
     * Truststore counterpart of keyStoreAlias, with the same update rules.
     */
    private String trustStoreAlias;

    /**
     * This method will generate RampartConfig object from the given PolicyActionParameter list
     */
    public RampartConfig generateRampartConfig(List<PolicyActionParameter> policyActionParameters) {

        // The concrete KerberosRampartConfig built here is what callers receive through the
        // RampartConfig return type.
        KerberosRampartConfig rampartConfig = new KerberosRampartConfig();
        // The keystore manager is fetched from the bean container by name on every call, before it
        // is known whether any alias needs resolving.
        IKeystoreManager keystoreManager = (IKeystoreManager) BeanConfigUtil.getInstance().getBean("keystore");

        //check whether the user name parameter is included
        PolicyActionParameter wssUserNameParameters = ConvertorHelper.getPolicyParameterByID("wssCredentials",policyActionParameters);

        //if user name parameter is included, then set the user name
        if(wssUserNameParameters != null && wssUserNameParameters.getParameters() != null && !wssUserNameParameters.getParameters().isEmpty()){
            // userName is searched for only inside the wssCredentials group, never at the top
            // level, and only its first value is used.
            PolicyActionParameter userNameParam = ConvertorHelper.getPolicyParameterByID("userName",wssUserNameParameters.getParameters());
            if(userNameParam != null && userNameParam.getValues() != null && !userNameParam.getValues().isEmpty()){
                rampartConfig.setUser(userNameParam.getValues().get(0));
                logger.trace("0104.0040", new Object[]{"userName", userNameParam.getValues().get(0)});
            }
        }

        //check whether the Kerberos credentials is included
        PolicyActionParameter kerberosParameters = ConvertorHelper.getPolicyParameterByID("kerberosCredentials",policyActionParameters);

        //if Kerberos credential parameters is included, then set the Kerberos Conf object
        if(kerberosParameters != null && kerberosParameters.getParameters() != null && !kerberosParameters.getParameters().isEmpty()){
            KerberosConfig kerberosConfig = new KerberosConfig();
            // Sets a fixed name for the JAAS login context used by the outbound Kerberos login,
            // whatever parameters were supplied.
            kerberosConfig.setJaasContext("IS_KERBEROS_OUTBOUND");

            //setting client principal
            PolicyActionParameter clientPrincipalParam = ConvertorHelper.getPolicyParameterByID("clientPrincipal",kerberosParameters.getParameters());
            if(clientPrincipalParam != null && clientPrincipalParam.getValues() != null && !clientPrincipalParam.getValues().isEmpty()){
                kerberosConfig.setPrincipalName(clientPrincipalParam.getValues().get(0));
                logger.trace("0104.0040", new Object[]{"clientPrincipal", clientPrincipalParam.getValues().get(0)});
            }

            //setting service principal
            PolicyActionParameter servicePrincipalParam = ConvertorHelper.getPolicyParameterByID("servicePrincipal",kerberosParameters.getParameters());
            if(servicePrincipalParam != null && servicePrincipalParam.getValues() != null && !servicePrincipalParam.getValues().isEmpty()){
                kerberosConfig.setServicePrincipalName(servicePrincipalParam.getValues().get(0));
                logger.trace("0104.0040", new Object[]{"servicePrincipal", servicePrincipalParam.getValues().get(0)});
            }

            //setting Name Form
            PolicyActionParameter servicePrincipalNameFormParam = ConvertorHelper.getPolicyParameterByID("servicePrincipalNameForm",kerberosParameters.getParameters());
            if(servicePrincipalNameFormParam != null && servicePrincipalNameFormParam.getValues() != null && !servicePrincipalNameFormParam.getValues().isEmpty()){
                kerberosConfig.setServicePrincipalNameForm(servicePrincipalNameFormParam.getValues().get(0));
                logger.trace("0104.0040", new Object[]{"servicePrincipalNameForm", servicePrincipalNameFormParam.getValues().get(0)});
            }

            //setting request credential delegation
            PolicyActionParameter reqDelegeParam = ConvertorHelper.getPolicyParameterByID("requestDelegateToken",kerberosParameters.getParameters());
            if(reqDelegeParam != null && reqDelegeParam.getValues() != null && !reqDelegeParam.getValues().isEmpty()){
                // Boolean.parseBoolean gives true only for "true" in any letter case; any other
                // text, such as "yes", turns delegation off.
                kerberosConfig.setRequstCredentialDelegation(Boolean.parseBoolean(reqDelegeParam.getValues().get(0)));
                logger.trace("0104.0040", new Object[]{"requestDelegateToken", reqDelegeParam.getValues().get(0)});
            }

            // The Kerberos config is attached whenever the group has at least one child, even if
            // none of the four recognised leaves is present; in that case only the JAAS context
            // name is set.
            rampartConfig.setKerberosConfig(kerberosConfig);
        }


        //check whether sign and encrypt config is included
        String keystoreAlias = "";
        // These eight locals use empty strings to mean "not supplied". The emptiness checks
        // further down use them to decide which stores are resolved and which crypto configs are
        // built.
        String truststoreAlias = "";
        String keystoreFilePath = "";
        String keystorePwd = "";
        String keystoreType = "";
        String truststoreFilePath = "";
        String truststorePwd = "";
        String truststoreType = "";

        List<PolicyActionParameter> signAndEncryptParameters;
        PolicyActionParameter signAndEncrypt = ConvertorHelper.getPolicyParameterByID("signAndEncryptConfig",policyActionParameters);

        // Sign-and-encrypt leaves are read from the signAndEncryptConfig group when it has
        // children, and otherwise from the top-level list, so a flat policy with keyAlias next to
        // wssCredentials also works. Once the group has any child, top-level leaves with the same
        // ids are ignored.
        if(signAndEncrypt != null && signAndEncrypt.getParameters() != null && !signAndEncrypt.getParameters().isEmpty()){
            signAndEncryptParameters = signAndEncrypt.getParameters();
        }else {
            signAndEncryptParameters = policyActionParameters;
        }

        //setting key Alias
        PolicyActionParameter keyAliasParam = ConvertorHelper.getPolicyParameterByID("keyAlias",signAndEncryptParameters);
        if(keyAliasParam != null && keyAliasParam.getValues() != null && !keyAliasParam.getValues().isEmpty()){
            // The key alias becomes the user certificate alias, the key Rampart uses for signing.
            rampartConfig.setUserCertAlias(keyAliasParam.getValues().get(0));
            logger.trace("0104.0040", new Object[]{"keyAlias", keyAliasParam.getValues().get(0)});
        }

        //setting certificate that is used to encrypt alias
        PolicyActionParameter certAliasParam = ConvertorHelper.getPolicyParameterByID("certificateAlias",signAndEncryptParameters);
        // When certificateAlias is absent altogether, no encryption user is set; only a present
        // parameter whose first value is null or empty selects the fallback below.
        if(certAliasParam != null && certAliasParam.getValues() != null && !certAliasParam.getValues().isEmpty()){

            //use the given certificate alias, otherwise fall back to the request signature certificate
            if(certAliasParam.getValues().get(0) != null && !certAliasParam.getValues().get(0).isEmpty()) {
                rampartConfig.setEncryptionUser(certAliasParam.getValues().get(0));
                logger.trace("0104.0040", new Object[]{"certificateAlias", certAliasParam.getValues().get(0)});
            }else {
                rampartConfig.setEncryptionUser("useReqSigCert");
            }
        }

        //getting keystore alias
        PolicyActionParameter keystoreAliasParam = ConvertorHelper.getPolicyParameterByID("keyStoreAlias",signAndEncryptParameters);
        if(keystoreAliasParam != null && keystoreAliasParam.getValues() != null && !keystoreAliasParam.getValues().isEmpty()){
            // Only the alias is recorded here; it is resolved into file details further down.
            keystoreAlias = keystoreAliasParam.getValues().get(0);
            logger.trace("0104.0040", new Object[]{"keyStoreAlias", keystoreAliasParam.getValues().get(0)});
        }

        //getting trust store alias
        PolicyActionParameter trustStoreAliasParam = ConvertorHelper.getPolicyParameterByID("truststoreAlias",signAndEncryptParameters);
        if(trustStoreAliasParam != null && trustStoreAliasParam.getValues() != null && !trustStoreAliasParam.getValues().isEmpty()){
            truststoreAlias = trustStoreAliasParam.getValues().get(0);
            logger.trace("0104.0040", new Object[]{"truststoreAlias", trustStoreAliasParam.getValues().get(0)});
        }

        //setting key store, key store password, type
        if(keystoreAlias != null && !keystoreAlias.isEmpty()){
            setKeyStoreAlias(keystoreAlias);
            // The manager returns a map keyed filePath, password and type. All three are required
            // for the keystore, and if any is empty the whole call aborts with PGException, so no
            // partly built config is returned.
            HashMap<String,String> keyStoreMap = keystoreManager.getKeyStoreDetails(keystoreAlias);
            keystoreFilePath = keyStoreMap.get("filePath");
            keystorePwd = keyStoreMap.get("password");
            keystoreType = keyStoreMap.get("type");

            if (StringUtils.isEmpty(keystoreFilePath) || StringUtils.isEmpty(keystorePwd) || StringUtils.isEmpty(keystoreType)) {
                logger.error("0104.0068");
                throw new PGException(RampartConfigGenerator.class, "0104.0068");
            }
        }

        //setting trust store, trust store password, type
        if(truststoreAlias != null && !truststoreAlias.isEmpty()){
            setTrustStoreAlias(truststoreAlias);

            // The truststore map uses the same keys, but only type and password are required. An
            // empty file path passes this check and simply means that no encryption crypto config
            // is built below.
            HashMap<String, String> keyStoreMap = keystoreManager.getTrustStoreDetails(truststoreAlias);

            truststoreFilePath = keyStoreMap.get("filePath");
            truststorePwd = keyStoreMap.get("password");
            truststoreType = keyStoreMap.get("type");

            if (StringUtils.isEmpty(truststoreType) || StringUtils.isEmpty(truststorePwd)) {
                logger.error("0104.0069");
                throw new PGException(RampartConfigGenerator.class, "0104.0069");
            }
        }

        //generate crypt config if the keyStore alias is sent
        if(StringUtils.isNotEmpty(keystoreFilePath)){
            CryptoConfig cryptoConfig = generateCryptoConfig(keystoreFilePath,keystorePwd,keystoreType,truststoreFilePath,truststorePwd,truststoreType);
            rampartConfig.setSigCryptoConfig(cryptoConfig);
        }

        //generate crypt config if the trustStore alias is sent
        if(StringUtils.isNotEmpty(truststoreFilePath)){
            // This call passes the same six arguments as the one above. When both stores resolve,
            // the signature and encryption configs are therefore two separate objects with
            // identical properties; when only the truststore has a file path, the empty keystore
            // entries are left out.
            CryptoConfig cryptoConfig = generateCryptoConfig(keystoreFilePath,keystorePwd,keystoreType,truststoreFilePath,truststorePwd,truststoreType);
            rampartConfig.setEncrCryptoConfig(cryptoConfig);
        }

        // The config is returned even when no group or alias was supplied; in that case it is a
        // config with no settings applied.
        return rampartConfig;
    }

    /**
     * Builds a Merlin crypto config from store details and adds each store property only when its
     * value is non-empty. Example: keystore type JKS, a file and a password with no truststore
     * give four properties, the three keystore entries plus the provider entry.
     */
    private CryptoConfig generateCryptoConfig(String keystoreFilePath, String keystorePwd, String keyStoreType, String truststoreFilePath, String trustStorePwd, String truststoreType){

        CryptoConfig cryptoConfig = new CryptoConfig();

        //set the provider
        cryptoConfig.setProvider("org.apache.ws.security.components.crypto.Merlin");

        //create properties to wrap key store data
        Properties properties = new Properties();

        //setting keyStore
        if(StringUtils.isNotEmpty(keyStoreType)) {
            properties.setProperty("org.apache.ws.security.crypto.merlin.keystore.type", keyStoreType);
        }

        if(StringUtils.isNotEmpty(keystoreFilePath)) {
            properties.setProperty("org.apache.ws.security.crypto.merlin.file", keystoreFilePath);
        }

        if(StringUtils.isNotEmpty(keystorePwd)) {
            properties.setProperty("org.apache.ws.security.crypto.merlin.keystore.password", keystorePwd);
        }

        //setting trustStore
        if(StringUtils.isNotEmpty(truststoreType)) {
            properties.setProperty("org.apache.ws.security.crypto.merlin.truststore.type", truststoreType);
        }

        if(StringUtils.isNotEmpty(truststoreFilePath)) {
            properties.setProperty("org.apache.ws.security.crypto.merlin.truststore.file", truststoreFilePath);
        }

        if(StringUtils.isNotEmpty(trustStorePwd)) {
            properties.setProperty("org.apache.ws.security.crypto.merlin.truststore.password", trustStorePwd);
        }

        // The provider is set as a property on every call, in addition to the setProvider call
        // above.
        properties.setProperty("org.apache.ws.security.crypto.provider","org.apache.ws.security.components.crypto.Merlin");

        //set the properties
        cryptoConfig.setProp(properties);

        return cryptoConfig;
    }


    /**
     * This method will generate RSTBean from the policy action parameters
     */
    public RequestSecurityTokenParametersBean generateRSTBean(List<PolicyActionParameter> parameters){

        // Leaves are read only from the top level of the given list. Each field keeps the bean's
        // default when its parameter is absent or its first value is null or empty.
        RequestSecurityTokenParametersBean requestSecurityTokenParametersBean = new RequestSecurityTokenParametersBean();

        //setting saml version
        PolicyActionParameter samlVersionParam = ConvertorHelper.getPolicyParameterByID("samlVersion",parameters);
        if(samlVersionParam != null && samlVersionParam.getValues() != null && !samlVersionParam.getValues().isEmpty()){
            String samlVersion = samlVersionParam.getValues().get(0);
            if(samlVersion != null && !samlVersion.isEmpty()){
                logger.trace("0104.0040", new Object[]{"samlVersion", samlVersion});
                // Any value other than the two recognised names, including the same name in
                // different letter case, maps to the SAML 1.1 token type, just as SAML1_1 does.
                switch (samlVersion){
                    case "SAML1_1":
                        requestSecurityTokenParametersBean.setSamlVersion("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1");
                        break;
                    case "SAML_2_0":
                        requestSecurityTokenParametersBean.setSamlVersion("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV2.0");
                        break;
                    default:
                        requestSecurityTokenParametersBean.setSamlVersion("http://docs.oasis-open.org/wss/oasis-wss-saml-token-profile-1.1#SAMLV1.1");
                        break;
                }
            }
        }

        //setting ws-trust version
        PolicyActionParameter wsTrustVersionParam = ConvertorHelper.getPolicyParameterByID("wsTrustVersion",parameters);
        if(wsTrustVersionParam != null && wsTrustVersionParam.getValues() != null && !wsTrustVersionParam.getValues().isEmpty()){
            String wsTrustVersion = wsTrustVersionParam.getValues().get(0);
            if(wsTrustVersion != null && !wsTrustVersion.isEmpty()){
                logger.trace("0104.0040", new Object[]{"wsTrustVersion", wsTrustVersion});
                // WS_TRUST_1_3 maps to 2, while WS_TRUST_1_0 and every unrecognised value map to
                // 1.
                switch (wsTrustVersion){
                    case "WS_TRUST_1_0":
                        requestSecurityTokenParametersBean.setTrustVersion(1);
                        break;
                    case "WS_TRUST_1_3":
                        requestSecurityTokenParametersBean.setTrustVersion(2);
                        break;
                    default:
                        requestSecurityTokenParametersBean.setTrustVersion(1);
                        break;
                }
            }
        }

        //setting applies to
        PolicyActionParameter appliesToParam = ConvertorHelper.getPolicyParameterByID("appliesTo",parameters);
        if(appliesToParam != null && appliesToParam.getValues() != null && !appliesToParam.getValues().isEmpty()){
            String appliesTo = appliesToParam.getValues().get(0);
            if(appliesTo != null && !appliesTo.isEmpty()){
                logger.trace("0104.0040", new Object[]{"appliesTo", appliesTo});
                requestSecurityTokenParametersBean.setAppliesTo(appliesTo);
            }
        }

        //setting endpoint
        PolicyActionParameter endpointParam = ConvertorHelper.getPolicyParameterByID("endpoint",parameters);
        if(endpointParam != null && endpointParam.getValues() != null && !endpointParam.getValues().isEmpty()){
            String endpoint = endpointParam.getValues().get(0);
            if(endpoint != null && !endpoint.isEmpty()){
                logger.trace("0104.0040", new Object[]{"endpoint", endpoint});
                // The endpoint leaf is stored as the address of the token issuer.
                requestSecurityTokenParametersBean.setIssuerAddress(endpoint);
            }
        }

        //parse the extended parameters
        PolicyActionParameter extendedParams = ConvertorHelper.getPolicyParameterByID("extendedParameters",parameters);
        if(extendedParams != null && extendedParams.getParameters() != null && !extendedParams.getParameters().isEmpty()){
            // Extended entries are matched by template key rather than by id, in list order, so
            // when a key repeats the last value wins, and unrecognised keys are ignored. Each
            // branch reads get(0) directly, so an entry with an empty value list raises
            // IndexOutOfBoundsException out of this method.
            for(PolicyActionParameter extendedParam: extendedParams.getParameters()){
                if("KeySize".equals(extendedParam.getTemplateKey())){
                    // "256" sets a key size of 256, while a value such as "256bits" makes
                    // Integer.parseInt throw NumberFormatException, which reaches the caller.
                    requestSecurityTokenParametersBean.setKeySize(Integer.parseInt(extendedParam.getValues().get(0)));
                    logger.trace("0104.0040", new Object[]{"KeySize", extendedParam.getValues().get(0)});
                }else if("KeyType".equals(extendedParam.getTemplateKey())){
                    requestSecurityTokenParametersBean.setKeyType(extendedParam.getValues().get(0));
                    logger.trace("0104.0040", new Object[]{"KeyType", extendedParam.getValues().get(0)});
                }else if("SignatureAlgorithm".equals(extendedParam.getTemplateKey())){
                    requestSecurityTokenParametersBean.setSignatureAlgorithm(extendedParam.getValues().get(0));
                    logger.trace("0104.0040", new Object[]{"SignatureAlgorithm", extendedParam.getValues().get(0)});
                }else if("EncryptionAlgorithm".equals(extendedParam.getTemplateKey())){
                    requestSecurityTokenParametersBean.setEncryptionAlgorithm(extendedParam.getValues().get(0));
                    logger.trace("0104.0040", new Object[]{"EncryptionAlgorithm", extendedParam.getValues().get(0)});
                }else if("CanonicalizationAlgorithm".equals(extendedParam.getTemplateKey())){
                    requestSecurityTokenParametersBean.setCanonicalizationAlgorithm(extendedParam.getValues().get(0));
                    logger.trace("0104.0040", new Object[]{"CanonicalizationAlgorithm", extendedParam.getValues().get(0)});
                }else if("ComputedKeyAlgorithm".equals(extendedParam.getTemplateKey())){
                    requestSecurityTokenParametersBean.setComputedKeyAlgorithm(extendedParam.getValues().get(0));
                    logger.trace("0104.0040", new Object[]{"ComputedKeyAlgorithm", extendedParam.getValues().get(0)});
                }else if("KeyWrapAlgorithm".equals(extendedParam.getTemplateKey())){
                    requestSecurityTokenParametersBean.setKeyWrapAlgorithm(extendedParam.getValues().get(0));
                    logger.trace("0104.0040", new Object[]{"KeyWrapAlgorithm", extendedParam.getValues().get(0)});
                }else if("Encryption".equals(extendedParam.getTemplateKey())){
                    requestSecurityTokenParametersBean.setEncryption(extendedParam.getValues().get(0));
                    logger.trace("0104.0040", new Object[]{"Encryption", extendedParam.getValues().get(0)});
                }else if("ProofEncryption".equals(extendedParam.getTemplateKey())){
                    requestSecurityTokenParametersBean.setProofEncryption(extendedParam.getValues().get(0));
                    logger.trace("0104.0040", new Object[]{"ProofEncryption", extendedParam.getValues().get(0)});
                }else if("SignWith".equals(extendedParam.getTemplateKey())){
                    requestSecurityTokenParametersBean.setSignWith(extendedParam.getValues().get(0));
                    logger.trace("0104.0040", new Object[]{"SignWith", extendedParam.getValues().get(0)});
                }else if("EncryptWith".equals(extendedParam.getTemplateKey())){
                    requestSecurityTokenParametersBean.setEncryptWith(extendedParam.getValues().get(0));
                    logger.trace("0104.0040", new Object[]{"EncryptWith", extendedParam.getValues().get(0)});
                }
            }
        }

        return requestSecurityTokenParametersBean;
    }

    /**
     * Returns the alias from the most recent generateRampartConfig call that supplied a non-empty
     * keystore alias, or null if no call has.
     */
    public String getKeyStoreAlias() {
        return keyStoreAlias;
    }

    /**
     * generateRampartConfig also calls this setter, so a value set from outside is overwritten by
     * the next call that supplies a keystore alias.
     */
    public void setKeyStoreAlias(String keyStoreAlias) {
        this.keyStoreAlias = keyStoreAlias;
    }

    public String getTrustStoreAlias() {
        return trustStoreAlias;
    }

    /**
     * generateRampartConfig also calls this setter, so a value set from outside is overwritten by
     * the next call that supplies a truststore alias.
     */
    public void setTrustStoreAlias(String trustStoreAlias) {
        this.trustStoreAlias = trustStoreAlias;
    }
}
