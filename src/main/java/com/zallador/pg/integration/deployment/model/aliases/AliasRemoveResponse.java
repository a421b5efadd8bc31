package com.zallador.pg.integration.deployment.model.aliases;

/** Class for holding all information about results of remove an existing alias */
public class AliasRemoveResponse {


    /**
      * unique key of the alias which has to be removed
      */
     protected String key;

     /**
      * A short status code
      */
     protected String statusCode;

     /**
      * a readable statusMessage
      */
     protected String statusMessage;

    /**
     * Gets the Key property.
     *
     * @return possible object is {@link String }
     */
    public String getKey() {
        return key;
    }

    /**
     * Sets the Key property.
     *
     * @param inKey
     *            allowed object is {@link String }
     */
    public void setKey(final String inKey) {
        // The key is stored as given, with no null or format check.
        key = inKey;
    }

    /**
     * Gets the StatusCode property.
     *
     * @return possible object is {@link String }
     */
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * Sets the StatusCode property.
     *
     * @param inCode
     *            allowed object is {@link String }
     */
    public void setStatusCode(final String inCode) {
        // Status code and message are independent fields. Nothing here keeps them consistent or
        // requires either to be set.
        statusCode = inCode;
    }

    /**
     * Gets the StatusMessage property.
     *
     * @return possible object is {@link String }
     */
    public String getStatusMessage() {
        return statusMessage;
    }

    /**
     * Sets the StatusMessage property.
     *
     * @param inMessage
     *            allowed object is {@link String }
     */
    public void setStatusMessage(final String inMessage) {
        statusMessage = inMessage;
    }

    //---------------------------------------------------------------------
    // identity methods
    //---------------------------------------------------------------------

    private static final String NL = System.getProperty("line.separator");

    /**
     * Multi-line dump of the result, where the key is labelled aliasesKey. A null key, code or
     * message prints as "null".
     */
    public String inspect() {
        final StringBuilder buff = new StringBuilder("AliasRemoveResponse:");
        buff.append(NL).append("...aliasesKey(").append(key).append(")");
        buff.append(NL).append("...statusCode(").append(statusCode).append(")");
        buff.append(NL).append("...statusMsg(").append(statusMessage).append(")");
        return buff.toString();
    }
}
