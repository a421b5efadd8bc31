package com.zallador.pg.mediators;

import java.util.ArrayList;
import java.util.List;

/**
 * The simple part of a transformation policy: the variables to add or modify (in the order the
 * policy lists them), the variables to remove, and the HTTP method, status code and status
 * message to set. Values not configured stay null.
 */
public class TransformationConfiguration {

    private final List<Pair> addOrModifyConfig = new ArrayList<Pair>();
    private final List<String> removeConfig = new ArrayList<String>();
    private String httpMethod;
    private String statusCode;
    private String statusMessage;

    /**
     * The live list of variable and value pairs to add or modify; callers add to it directly.
     */
    public List<Pair> getAddOrModifyConfig() {
        return addOrModifyConfig;
    }

    /**
     * The live list of variables to remove; callers add to it directly.
     */
    public List<String> getRemoveConfig() {
        return removeConfig;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public String getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(String statusCode) {
        this.statusCode = statusCode;
    }

    public String getStatusMessage() {
        return statusMessage;
    }

    public void setStatusMessage(String statusMessage) {
        this.statusMessage = statusMessage;
    }

    /**
     * True when nothing is configured: no pairs, no removals, and no method, status code or
     * status message.
     */
    public boolean isEmptyConfig() {
        return addOrModifyConfig.isEmpty() && removeConfig.isEmpty() && httpMethod == null
                && statusCode == null && statusMessage == null;
    }

    /**
     * A variable and the value (itself possibly a variable reference) it is set to.
     */
    public static class Pair {

        private final String variable;
        private final String value;

        public Pair(String variable, String value) {
            this.variable = variable;
            this.value = value;
        }

        public String getVariable() {
            return variable;
        }

        public String getValue() {
            return value;
        }
    }
}
