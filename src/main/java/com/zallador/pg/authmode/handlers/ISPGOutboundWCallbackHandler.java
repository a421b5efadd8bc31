/*
 * Supplies passwords to WS-Security while outbound messages are secured. handle walks the
 * callbacks and, by each password callback's usage code, takes one of two passwords. One is the
 * password of the configured keystore alias, from the keystore bean; the other is the password
 * stored under pwdHandleKey, from the password manager bean. The alias and handle key must be set
 * before handle runs.
 */
package com.zallador.pg.authmode.handlers;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.security.IPasswordManager;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.lang.StringUtils;
import org.apache.ws.security.WSPasswordCallback;

public class ISPGOutboundWCallbackHandler implements CallbackHandler {

	private String keyStoreAlias;
	private String pwdHandleKey;

	public void setPwdHandleKey(String pwdHandleKey) {
		this.pwdHandleKey = pwdHandleKey;
	}

	public String getPwdHandleKey() {
		return pwdHandleKey;
	}

	@Override
	public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
		// Any exception raised in the loop, including the UnsupportedCallbackException below, is
		// caught and printed here. handle therefore does not propagate it, and stops at the first
		// failing callback.
		try {
			for (int i = 0; i < callbacks.length; i++) {

				if (callbacks[i] instanceof WSPasswordCallback) {
					WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];
					IKeystoreManager keystoreManager =  (IKeystoreManager) BeanConfigUtil.getInstance().getBean("keystore");
					// usages 3 and 1 take the key alias password, usages 2 and 0 the stored password
					if ((pc.getUsage() == 3) || (pc.getUsage() == 1)) {
						// The configured keyStoreAlias and the callback identifier together select
						// the password.
						pc.setPassword(keystoreManager.getAliasPassword(keyStoreAlias, pc.getIdentifier()));
					} else if (pc.getUsage() == 2 || pc.getUsage() == 0) {
						setCallbackPassword(pc);
					} else {
						// other cases are not handled,
						// for example SCT, SAML Token etc.
					}

				} else {
					throw new UnsupportedCallbackException(callbacks[i], "Unrecognized Callback");
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	private void setCallbackPassword(WSPasswordCallback pc) {
		String pwd = getIdentifierPassword(pc);
		// An empty or null result leaves the callback password untouched.
		if (!StringUtils.isEmpty(pwd)) {
			pc.setPassword(pwd);
		}
	}

	private String getIdentifierPassword(WSPasswordCallback pc) {
		String password = null;
		if ((pc.getUsage() == 2) || (pc.getUsage() == 0)) {
			try {
				IPasswordManager passman = (IPasswordManager) BeanConfigUtil.getInstance().getBean("passman");
				password = passman.retrievePassword(getPwdHandleKey());
			} catch (Exception e) {
				// A lookup failure yields an empty string, which setCallbackPassword then ignores.
				password = "";
				e.printStackTrace();
			}
		}
		return password;
	}

	public void setKeyStoreAlias(String keyStoreAlias) {
		this.keyStoreAlias = keyStoreAlias;
	}

	public String getKeyStoreAlias() {
		return keyStoreAlias;
	}
}
