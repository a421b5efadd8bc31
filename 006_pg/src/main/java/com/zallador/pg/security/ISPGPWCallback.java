package com.zallador.pg.security;

import com.zallador.pg.exceptions.PGException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.security.keystore.ISKeyStoreAccessorUtil;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.UnsupportedCallbackException;

import org.apache.commons.lang.StringUtils;
import org.apache.ws.security.WSPasswordCallback;

/**
 * Password callback handler that supplies private key passwords for
 * decryption and signature.
 */
public class ISPGPWCallback implements CallbackHandler {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			ISPGPWCallback.class,
			PGLoggingResources.LoggingFacility.CORE);
	protected static final WmJournalLogger logger = LOG_RES.logger();

	@Override
	public void handle(Callback[] callbacks) throws IOException,
			UnsupportedCallbackException {
		for (int i = 0; i < callbacks.length; i++) {
			// One callback of any other type aborts the whole array, although callbacks before it
			// have already had their passwords set.
			if (!(callbacks[i] instanceof WSPasswordCallback)) {
				throw new UnsupportedCallbackException(callbacks[i],
						"Unrecognized Callback");
			}

			WSPasswordCallback pc = (WSPasswordCallback) callbacks[i];
			// Usages other than DECRYPT and SIGNATURE are skipped silently, so those callbacks get
			// no password.
			if (pc.getUsage() == WSPasswordCallback.DECRYPT) {
				// used to retrieve password for private key when a message is
				// received
				logger.debug("0010.0063", pc.getIdentifier());
				setCallbackPassword(pc);

			} else if (pc.getUsage() == WSPasswordCallback.SIGNATURE) {
				// used to retrieve password for private key when a message is
				// sent
				logger.debug("0010.0064", pc.getIdentifier());
				setCallbackPassword(pc);

			}
		}
	}

	/**
	 * Sets the password on the WSPasswordCallback instance.
	 * 
	 * @param pc the callback to receive the password
	 */
	private void setCallbackPassword(WSPasswordCallback pc) {
		String pwd = getIdentifierPassword(pc);

		// Reached only when both the alias password and the keystore password are empty. The
		// exception is unchecked, so it stops handle() and leaves the remaining callbacks
		// unprocessed.
		if (!StringUtils.isEmpty(pwd)) {
			pc.setPassword(pwd);
		} else {
			throw new PGException(ISPGPWCallback.class, PGLoggingResources
					.getBundleName(ISPGPWCallback.class),
					"0010.0061", new Object[] { pc.getIdentifier() });
		}
	}

	/**
	 * Retrieves the password associated with the identifier associated with the
	 * WSPasswordCallback instance. Attempt to get the password based on an
	 * alias in the keystore, We set the alias name of the certificate as the
	 * identifier
	 * 
	 * @param pc the callback whose identifier is used as the alias
	 * @return the alias password, or the keystore password if none is found
	 */
	private String getIdentifierPassword(WSPasswordCallback pc) {

		String password = null;
		IKeystoreManager pgStoreMgr = (IKeystoreManager) ConfigUtil
				.getInstance().getBean("keystore");
		try {
			// The callback identifier is used as the keystore alias. Any exception here is logged
			// rather than thrown, so the keystore password below is used instead.
			password = new String(ISKeyStoreAccessorUtil.getAliasPassword(
					pgStoreMgr.getKeyStoreHandle(), pc.getIdentifier()));
		} catch (Exception e) {
			logger.error("0010.0062", pc.getIdentifier(), e);
		}
		// if not available then get the default key alias password
		if (StringUtils.isEmpty(password))
			password = pgStoreMgr.getKeyStorePwd();
		return password;
	}

}
