/*
 * Contract for creating and deleting auth server aliases; creation returns a boolean result and
 * deletion returns nothing.
 */
package com.zallador.apigateway.runtime.alias;

import com.zallador.apigateway.api.model.alias.AuthServerAlias;

public interface IAuthServerAliasManager {
	
	
	public static final String BEAN_NAME = "iAuthServerAliasManager";
	
	public boolean createAuthServer(AuthServerAlias alias);

	public void deleteAuthServer(AuthServerAlias objectToDelete);

}
