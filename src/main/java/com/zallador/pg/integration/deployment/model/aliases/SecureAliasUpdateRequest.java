package com.zallador.pg.integration.deployment.model.aliases;

import com.zallador.pg.aliases.securealias.AuthenticationTypes;

/** Class for holding all necessary information for adding a new alias,
 *  or updating an existing alias described as a secure alias. */
public class SecureAliasUpdateRequest extends AliasUpdateRequest {

    /**
     * All fields are package-private, so classes in this package can read them without the
     * accessors. The accessors for this field are getType/setType, not named after the field.
     */
    AuthenticationTypes authenticationType;
    String username;
    String domain;
    String secureString;
    String clientPrincipal;
    String servicePrincipal;
    /**
     * Kept as a plain String, and its accepted forms are not checked here.
     */
    String servicePrincipalNameForm;

    /**
     * Gets the secureString for the request.
     *
     * @return  the secureString
     */
    public String getSecureString() {
      return secureString;
    }


    /**
     * Sets the secure string for the request
     *
     * @param secureString
     *      the secure string
     */
    public void setSecureString(final String secureString) {
      // Stored as given. Nothing here checks for null or empty input or transforms the value.
      this.secureString = secureString;
    }


    public AuthenticationTypes getType() {
      return authenticationType;
    }


    public void setType(AuthenticationTypes type) {
      this.authenticationType = type;
    }


    public String getUsername() {
      return username;
    }

    public void setUsername(String username) {
      this.username = username;
    }


    public String getDomain() {
      return domain;
    }


    public void setDomain(String domain) {
      this.domain = domain;
    }


    public String getClientPrincipal() {
      return clientPrincipal;
    }


    public void setClientPrincipal(String clientPrincipal) {
      this.clientPrincipal = clientPrincipal;
    }


    public String getServicePrincipal() {
      return servicePrincipal;
    }


    public void setServicePrincipal(String servicePrincipal) {
      this.servicePrincipal = servicePrincipal;
    }


    public String getServicePrincipalNameForm() {
      return servicePrincipalNameForm;
    }


    public void setServicePrincipalNameForm(String servicePrincipalNameForm) {
      this.servicePrincipalNameForm = servicePrincipalNameForm;
    }
}
