/*
 * Supplies the default authorization server's name, which is looked up as a bean under BEAN_NAME.
 */
package com.zallador.apigateway.core.security.oauth2;

public interface IDefaultAuthServerHelper {

    String BEAN_NAME="defaultAuthServerHelper";

    String getDefaultAuthServer();

}
