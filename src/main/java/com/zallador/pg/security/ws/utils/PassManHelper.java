/*
 * Stores and looks up passwords by handle through the "passman" bean. Both methods log failures
 * against the handle and never throw, so callers cannot tell a failed call from an empty result.
 */
package com.zallador.pg.security.ws.utils;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import org.apache.commons.lang.StringUtils;

public class PassManHelper
{
	private static WmJournalLogger logger = new PGLoggingResources(PGLoggingResources.LoggingFacility.CORE_RUNTIME).logger();

	public static IPasswordManager getPassMan()
	{
		return (IPasswordManager) ConfigUtil.getInstance().getBean("passman");
	}

	/**
	 * Returns "" when the handle is null or empty (without touching the bean) or when the lookup
	 * throws.
	 */
	public static String getPassword(String pwdHandle)
	{
		String pwd = "";
		if (StringUtils.isNotEmpty(pwdHandle))
		{
			try
			{
				pwd = getPassMan().retrievePassword(pwdHandle);
			}
			catch (Exception e)
			{
				logger.error("0010.0217", pwdHandle, e);
			}
		}
		return pwd;
	}

	/**
	 * No handle check here: an empty handle is passed on to the password manager, and any failure
	 * is only logged.
	 */
	public static void storePassword(String pwd, String pwdHandle)
	{
		try
		{
			getPassMan().storePassword(pwdHandle, pwd);
		}
		catch (Exception e)
		{
			logger.error("0010.0218", pwdHandle, e);
		}
	}
}
