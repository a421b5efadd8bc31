/*
 * Input for removing an OAuth2 client, holding a client ID and a key as plain strings. It does not
 * extend the consumer-application remove input, and its setters store values unchecked, including
 * null.
 */
package com.zallador.pg.integration.deployment.model.oauth2;

public class OAuth2ClientUndeploymentInput
{


    /* *************************************** */
    /* *** Instance Variables **************** */
    /* *************************************** */


    private String clientID;
    private String key;


    /* *************************************** */
    /* *** Public Methods ******************** */
    /* *************************************** */


    public OAuth2ClientUndeploymentInput() { }

    public String getClientID() {
		return clientID;
	}
	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
    public String getKey() { return key; }
    public void setKey(String key) { this.key = key; }
}
