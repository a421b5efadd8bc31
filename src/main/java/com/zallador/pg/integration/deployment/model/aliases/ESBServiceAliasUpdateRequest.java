package com.zallador.pg.integration.deployment.model.aliases;

/** Class for holding all necessary information for adding a new alias,
 *  or updating an existing alias described as an ESB Service. */
public class ESBServiceAliasUpdateRequest extends AliasUpdateRequest {


    /**
     * Package-private, so classes in this package can read it directly without the accessors.
     */
    String serviceName;

    /**
     * Gets the name of the service description referenced by this alias.
     *
     * @return the name of this esb service alias
     */
    public String getServiceName() {
      return serviceName;
    }


    /**
     * Sets the name of the service description referenced by this alias.
     *
     * @param esbServiceName
     *      the name of this esb service alias
     */
    public void setServiceName(String esbServiceName) {
      // Stored as given, with no check for a null or empty name.
      this.serviceName = esbServiceName;
    }
}
