/*
 * Hands out the Kerberos handler bean from ConfigUtil, fetched on the first call and then cached;
 * if the lookup gives null, it is retried on the next call.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.util.ConfigUtil;

public class KerberosAuthModeHandlerStub
{

	private static final String BEAN_NAME = "kerberosAuthModeHandler";

	static IKerberosAuthModeHandler authModeHandler = null;

	public static synchronized IAuthModeHandler getInstance()
	{
		if (authModeHandler == null)
		{
			authModeHandler = (IKerberosAuthModeHandler) ConfigUtil.getInstance().getBean(BEAN_NAME);
		}
		return authModeHandler;
	}
}
