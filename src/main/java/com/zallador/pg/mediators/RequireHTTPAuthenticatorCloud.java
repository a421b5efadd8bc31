package com.zallador.pg.mediators;

import com.zallador.pg.utils.BaseUtils;
import com.zallador.pg.utils.CloudUtils;
import com.zallador.pg.utils.RuntimeHttpUtils;
import com.zallador.pg.utils.UsernamePassword;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

/**
 * 
 * An implementation of the RequireHTTPAuthenticatorInterface that checks the Basic
 * Authentication credentials in the cloud environment by looking up the user info.
 *
 */
public class RequireHTTPAuthenticatorCloud implements RequireHTTPAuthenticatorInterface{

	@Override
	public boolean isUserAuthenticated(MessageContext messageContext,
			String username, String password, UsernamePassword userAndPassword) {
		boolean isAuthenticated = false;

		try {
			
			// The user counts as authenticated exactly when the lookup returns non-null. Only
			// username and password are used.
			Object credentials = CloudUtils.getUserInfoObject(username, password);
			
			if (credentials != null) {
				isAuthenticated = true;
			}
			
			
		} finally {
			
			// The header is moved whether the lookup succeeded, failed or threw.
			setIncomingAuthHeaderInContextAndRemove(messageContext);
		}

		return isAuthenticated;
	}


	/**
	 * Set the incoming authorization header in the mediation context and removes
	 * it from the incoming headers.
	 * 
	 * @param ctx
	 *            The mediation context.
	 */
	private void setIncomingAuthHeaderInContextAndRemove(MessageContext ctx) {

		if(ctx == null) {
			return;
		}

		String authHeader = RuntimeHttpUtils.getAuthorizationHeader(ctx);
		if(StringUtils.isEmpty(authHeader)) {
			return;
		}
		// The header is stored both through BaseUtils and directly on the context, under the key
		// later handlers read.
		BaseUtils.setProperty(ctx, "INCOMING_AUTHORIZATION_HEADER", authHeader);
		ctx.setProperty("INCOMING_AUTHORIZATION_HEADER", authHeader);
		
		// The header is removed only after it is stored, so later handlers can still read it from
		// the property.
		RuntimeHttpUtils.removeHeader(RuntimeHttpUtils.getRequestHeaders(ctx), "Authorization");

	}

}
