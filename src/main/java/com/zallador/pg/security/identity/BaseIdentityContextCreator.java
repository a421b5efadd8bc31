/*
 * Builds the IdentityContext for a REST invocation: a lambda resolves the caller's token, wrapping
 * it as a JWT when IAMUtility parses it and as an opaque token otherwise, while method, API name,
 * version and resource path come from the message context.
 */
package com.zallador.pg.security.identity;

import com.nimbusds.jwt.JWT;
import com.zallador.apigateway.api.model.Token;
import com.zallador.apigateway.api.model.rest.MethodType;
import com.zallador.apigateway.api.model.security.strategy.IdentityContext;
import com.zallador.apigateway.core.security.OpaqueToken;
import com.zallador.pg.rest.RestMessageContext;
import com.zallador.pg.utils.IAMUtility;
import com.zallador.pg.utils.RuntimeHttpUtils;

import org.apache.synapse.MessageContext;

public class BaseIdentityContextCreator implements IIdentityContextCreator{


	@Override
	public IdentityContext create(MessageContext messageContext) {
		IdentityContext.IdentityBuilder identityBuilder=new IdentityContext.IdentityBuilder();
		identityBuilder.withBearerToken(()->{ 
			String bearerToken=RuntimeHttpUtils.getBearerToken(messageContext);
			if(bearerToken==null || bearerToken.trim().isEmpty()) {
				String authHeader= (String) messageContext.getProperty("INCOMING_AUTHORIZATION_HEADER");
				// The prefix match ignores case, and the substring starts at index 7, just past
				// "bearer ", so "Bearer abc" yields "abc".
				if(authHeader!=null && authHeader.length()>7 && authHeader.toLowerCase().startsWith("bearer")) {
					bearerToken=authHeader.substring("bearer".length()+1);
				}else {
					// Any other header, or none at all, is used as the token as it stands, so a
					// null header leaves no token.
					bearerToken=authHeader;
				}
			}
			if(bearerToken!=null) {
				JWT jwt=IAMUtility.getJWT(bearerToken);
				Token token;
				if(jwt==null) {
					token = new OpaqueToken(bearerToken);
				}else {
					token = new com.zallador.apigateway.core.security.JWT(jwt);
				}
				return token;
			}
			return  null;
		});
		// The cast fails with ClassCastException unless the message context is a
		// RestMessageContext.
		RestMessageContext restMessageContext=(RestMessageContext) messageContext;
		identityBuilder.withMethodType((MethodType) restMessageContext.getProperty("HTTP_METHOD_OBJECT"));
		identityBuilder.withApiName(restMessageContext.getService().getApiName());
		identityBuilder.withApiVersion(restMessageContext.getService().getApiVersion());
		identityBuilder.withResourcePath(restMessageContext.getResourcePath());
		return identityBuilder.build();
	}

}
