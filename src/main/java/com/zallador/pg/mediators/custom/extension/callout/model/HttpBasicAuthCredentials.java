/*
 * Holds a user name, password and domain for HTTP basic authentication, created only through the
 * nested Buider, which reads each value by its key from a policy parameter.
 */
package com.zallador.pg.mediators.custom.extension.callout.model;

import com.zallador.apigateway.api.model.policy.PolicyActionParameter;
import com.zallador.pg.policy.ConvertorHelper;

public final class HttpBasicAuthCredentials {
    private String userName;
    private String password;
    private String domain;

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    public String getDomain() {
        return domain;
    }

    /**
     * Keys looked up in the policy parameter; each Buider step reads one of them.
     */
    private static String USERNAME_KEY = "userName";
    private static String PASSWORD_KEY = "password";
    private static String DOMAIN_KEY = "domain";

    private HttpBasicAuthCredentials(String userName, String pwd, String domain) {
        this.userName = userName;
        this.password = pwd;
        this.domain = domain;
    }

    /**
     * Each step overwrites only its own field, so steps can run in any order; a step never called
     * leaves that field null in the built instance.
     */
    public static class Buider {
        private String userName;
        private String password;
        private String domain;

        public Buider withUsername(PolicyActionParameter parameter) {
            this.userName = ConvertorHelper.getValueFromPolicyActionParameter(parameter, USERNAME_KEY);
            return this;
        }

        public Buider withPassword(PolicyActionParameter parameter) {
            this.password = ConvertorHelper.getValueFromPolicyActionParameter(parameter, PASSWORD_KEY);
            return this;
        }

        public Buider withDomain(PolicyActionParameter parameter) {
            this.domain = ConvertorHelper.getValueFromPolicyActionParameter(parameter, DOMAIN_KEY);
            return this;
        }

        public HttpBasicAuthCredentials build() {
            return new HttpBasicAuthCredentials(userName, password, domain);
        }
    }
}
