package com.zallador.pg.security;

import com.zallador.apigateway.api.model.policy.AssertionConfiguration;

/**
 * Interface defining methods to get {@code AssertionConfiguration} instances.
 *
 */
public interface ISecurityAssertionsStore {
    /**
     * The name of the bean defining implementations of
     * {@code ISecurityAssertionsStore} interface.
     */
    public static final String BEAN_NAME = "securityAssertionsStore";

    /**
     * Default binding assertion file name.
     */
    static final String DEFAULT_ASSERTION_FILE = "defaultBinding.policy";
    
    /**
     * Default location of the security-assertions store.
     */
    static final String STORE_DEFAULT_LOCATION = "resources/security/policies/";
    
    
    /**
     * Default location of the binding assertion store.
     */
    static final String BINDING_ASSERTION_STORE_DEFAULT_LOCATION =
            STORE_DEFAULT_LOCATION + "binding-assertions";
    
    /**
     * Default location of the token assertion store.
     */
    static final String TOKEN_ASSERTION_STORE_DEFAULT_LOCATION =
            STORE_DEFAULT_LOCATION + "token-assertions";
    
    /**
     * Default location of the issuer policy store.
     */
    static final String ISSUER_POLICY_STORE_DEFAULT_LOCATION =
            STORE_DEFAULT_LOCATION + "issuer-policies";

    /**
     * Gets the binding configuration with the specified {@code fileName}.
     * 
     * @param fileName
     *            the binding file name.
     * @return the binding configuration having the specified
     *         {@code fileName}.
     */
    AssertionConfiguration getBindingConfiguration(String fileName);

    /**
     * Gets the token assertion configuration with the specified
     * {@code fileName}.
     * 
     * @param fileName
     *            the token assertion file name.
     * @return the token assertion configuration having the specified
     *         {@code fileName}
     */
    AssertionConfiguration getTokenAssertionConfiguration(String fileName);

    /**
     * Gets the default issuer policy configuration with the specified
     * {@code fileName}.
     * 
     * @param fileName
     *            the issuer policy file name.
     * @return the issuer policy configuration having the specified
     *         {@code fileName}
     */
    AssertionConfiguration getDefaultIssuerPolicy(String fileName);
}
