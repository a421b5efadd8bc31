package com.zallador.pg.integration.deployment.model;

/**
 * Result of a remove call. All three fields start null and are filled only through the setters.
 */
public class ConsumerApplicationRemoveResponse {

    protected String key;
    protected String statusCode;
    protected String statusMessage;

    /**
     * The gateway-supplied, globally unique identifier of the consumer application
     */
    public String getKey() {

        return key;
    }
    public void setKey(String inKey) {
        this.key = inKey;
    }

    /**
     * A predefined status code for the result
     */
    public String getStatusCode() {

        return statusCode;
    }
    public void setStatusCode(String inCode) {
        this.statusCode = inCode;
    }

    /**
     * A human-readable status message about the result, if any
     */
    public String getStatusMessage() {

        return statusMessage;
    }
    public void setStatusMessage(String inMessage) {
        this.statusMessage = inMessage;
    }

    private static final String NL = System.getProperty("line.separator");

    /**
     * Prints one line per field in a fixed order: key, status code, then status message. Unset
     * fields print as "null".
     */
    public String inspect() {

        StringBuilder buff = new StringBuilder("ConsumerApplicationRemoveResponse:");

        // call result
        buff.append(NL).append("...consumerKey(").append(this.key).append(")");
        buff.append(NL).append("...statusCode(").append(this.statusCode).append(")");
        buff.append(NL).append("...statusMsg(").append(this.statusMessage).append(")");

        return buff.toString();
    }
}
