/*
 * Requires a valid bearer token on the inbound request. It first marks the context so identity is
 * later taken from JWT claims. A missing token records status 401 and returns false without
 * throwing, with event publishing suppressed. A present token is checked by the
 * "authenticationManager" bean. A rejected token records 401 and throws policy violation
 * 0102.0005, while an accepted one returns true.
 */
package com.zallador.pg.mediators;

import com.zallador.apigateway.api.model.application.identifier.IdentifierType;
import com.zallador.pg.context.GatewayMessageContext;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.security.IAuthenticationManager;
import com.zallador.pg.utils.BaseIAMUtility;
import com.zallador.pg.utils.HttpUtils;
import com.zallador.pg.utils.MessageContextUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.synapse.MessageContext;

public class JwtTransportInboundMediator extends NamedAbstractMediator {

	public boolean mediate(MessageContext ctx) {
		// Set Identity Auth Scheme in Message Context
		// to perform identity extraction from JWT claims
		BaseIAMUtility.addIdentityAuthSchemeInCtx((GatewayMessageContext) ctx, IdentifierType.jwtClaims);
		boolean validated = false;
		boolean skipEventPublish = false;
		final String token = HttpUtils.getBearerToken(ctx);
		if (StringUtils.isEmpty(token)) {
			skipEventPublish = true;
			setStatusCode(ctx);
		} else {
			IAuthenticationManager authenticationManager = (IAuthenticationManager) BeanConfigUtil.getInstance()
					.getBean("authenticationManager");
			validated = authenticationManager.isUserAuthenticated(ctx, token);
			if (!validated) {
				setStatusCode(ctx);
				throw getPolicyViolationException(ctx, this.getClass(), "0102.0005", new Object[0]);
			}
		}
		// Reached only when the token was missing or accepted. The flag is true in the first case
		// and false in the second.
		MessageContextUtils.setProperty(ctx, "SKIP_EVENT_PUBLISH", skipEventPublish);
		return validated;
	}

	private void setStatusCode(final MessageContext ctx) {
		// The 401 is only stored as a context property here; nothing in this method writes the
		// response.
		MessageContextUtils.setProperty(ctx, "pg.enforce.statusCode", 401);
	}

}
