package com.zallador.apigateway.api.model.application.identifier;

/**
 * The ways an application can be identified in a request.
 */
public enum IdentifierType {

	apiKey("API Key"),
	accessProfile("Access Profile"),
	hostNameAddress("Host Name Address"),
	httpBasicAuth("HTTP Basic Authentication"),
	httpHeaders("HTTP Headers"),
	httpsCertificate("HTTPS Certificate"),
	ipAddressRange("IP Address Range"),
	jwtClaims("JWT Claims"),
	kerberosToken("Kerberos Token"),
	oAuth2Token("OAuth2 Token"),
	openIdClaims("OpenID Claims"),
	partnerId("Partner Id"),
	payloadElement("Payload Element"),
	token("Token"),
	wssecUsernameToken("WS-Security Username Token"),
	wssecX509Token("WS-Security X.509 Token"),
	XPathExpression("XPath Expression");

	private final String displayName;

	IdentifierType(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * Returns the display name of the type, or null for null.
	 */
	public static String getName(IdentifierType type) {
		return type == null ? null : type.displayName;
	}
}
