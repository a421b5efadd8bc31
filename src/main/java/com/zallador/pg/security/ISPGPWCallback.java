package com.zallador.pg.security;

import com.wm.passman.PasswordManager;
import com.wm.security.OutboundPasswordStore;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;
import com.wm.util.security.WmSecureString;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.lang.StringUtils;
import org.apache.ws.security.WSPasswordCallback;

/**
 * A Callback Handler to request the password necessary to sign the SOAP
 * message. Obtains the password from the outbound password store or from
 * the alias passwords of the configured keystore.
 * 
 */
public class ISPGPWCallback implements CallbackHandler
{

	/**
	 * Static, so every handler instance shares the keystore set by the last setter call.
	 */
	private static String keyStrHandle;
	private static IKeystoreManager keyStrManager;
	private static String keyStrPassword;

	/**
	 * Handles callbacks for password for username token and signing
	 * information. Callbacks with other usages are ignored.
	 */
	@Override
	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException
	{
		for (int i = 0; i < callbacks.length; i++)
		{
			if (callbacks[i] instanceof WSPasswordCallback)
			{
				WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];
				if (pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN)
				{
					setCallbackPassword(pc); // username token
				} else if (pc.getUsage() == WSPasswordCallback.SIGNATURE)
				{
					setCallbackPassword(pc); // for signing when username token
												// is not there.
				} else if (pc.getUsage() == (WSPasswordCallback.DECRYPT)
						|| (pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN_UNKNOWN)
						|| (pc.getUsage() == WSPasswordCallback.UNKNOWN))
				{
					// callbacks for decryption and unknown usages.
					setCallbackPassword(pc);
				}
			} else
			{
				// One foreign callback aborts the whole batch; callbacks before it have already
				// been filled.
				throw new UnsupportedCallbackException(callbacks[i],
						"Unrecognized Callback");
			}
		}

	}

	private void setCallbackPassword(WSPasswordCallback pc)
	{
		String pwd = getIdentifierPassword(pc);
		// Null or empty means no password was found, so the callback is left untouched.
		if (!StringUtils.isEmpty(pwd))
		{
			pc.setPassword(pwd);
		}
	}

	private String getIdentifierPassword(WSPasswordCallback pc)
	{
		String password = null;
		/**
		 * if its a username token.
		 */
		if (pc.getUsage() == (WSPasswordCallback.USERNAME_TOKEN)
				|| (pc.getUsage() == WSPasswordCallback.USERNAME_TOKEN_UNKNOWN)
				|| (pc.getUsage() == WSPasswordCallback.UNKNOWN))
		{
			PasswordManager passman = OutboundPasswordStore
					.getStore();
			WmSecureString passwordSecStr;
			try
			{
				// Outbound store entries are keyed by the identifier plus this fixed suffix, so
				// the identifier must match the stored name exactly.
				passwordSecStr = passman.retrievePassword(pc.getIdentifier()+"UserNameToken_Outbound_Message_Client_Pass");
				if (passwordSecStr != null)
				{
					password = passwordSecStr.toString();
				}
			} catch (Exception e)
			{
				// A failed lookup yields an empty string, which setCallbackPassword then skips.
				password = "";
				e.printStackTrace();
			}

		}
		/**
		 * if its a certificate.
		 */
		else
		{
			// Reached for SIGNATURE and DECRYPT usages.
			try
			{
				password = new String(
						ISKeyStoreAccessorUtil.getAliasPassword(keyStrHandle,
								pc.getIdentifier()));
			} catch (Throwable e)
			{
				password = "";
				e.printStackTrace();
			}
			// An alias with no password of its own, or a failed lookup (empty string), falls back
			// to the keystore password set through setKeyStorePwd.
			if (StringUtils.isEmpty(password))
			{
				password = keyStrPassword;
			}
		}
		return password;
	}

	public static void setKeyStoreHandle(String keyStoreHandle)
	{
		keyStrHandle = keyStoreHandle;

	}

	public static void setKeyStorePwd(String password)
	{

		keyStrPassword = password;
	}

}
