package com.zallador.pg.integration.deployment.model.aliases;

/** Class for holding all necessary information for adding a new alias,
 *  or updating an existing alias described as a simple alias. */
public class SimpleAliasUpdateRequest extends AliasUpdateRequest {

    /**
     * Package-private, so package classes can read it without getValue. setValue stores it
     * unchecked.
     */
    String value;

    /**
     * Gets the value for the request.
     *
     * @return  the value
     */
    public String getValue() {
      return value;
    }


    /**
     * Sets the value for the request
     *
     * @param val the value
     */
    public void setValue(final String val) {
      value = val;
    }
}
