/*
 * Model with one public field naming an access token type.
 */
package com.zallador.apigateway.core.security.swagger;

public class AccessTokensTypeModel {

	public String type;

}
