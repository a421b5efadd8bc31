/*
 * Builds WSS4J Crypto objects for the Merlin keystore provider. getMediatorSignatureCrypto reads
 * the keystore file, password and type from the "keystore" bean and hands them to getCrypto.
 * getCrypto turns them into the property set that CryptoFactory.getInstance expects.
 */
package com.zallador.pg.security.ws.utils;

import com.zallador.pg.security.IKeystoreManager;
import com.zallador.pg.util.ConfigUtil;

import java.io.File;
import java.util.Properties;

import org.apache.ws.security.WSSecurityException;
import org.apache.ws.security.components.crypto.Crypto;
import org.apache.ws.security.components.crypto.CryptoFactory;

public class CryptoUtil
{
	public static final String PROP_KS_PWD = "org.apache.ws.security.crypto.merlin.keystore.password";

	public static final String PROP_KS_TYPE = "org.apache.ws.security.crypto.merlin.keystore.type";

	public static final String PROP_KS_FILE = "org.apache.ws.security.crypto.merlin.file";

	public static final String PROP_PROVIDER = "org.apache.ws.security.crypto.provider";

	public static final String MERLIN_PROVIDER = "org.apache.ws.security.components.crypto.Merlin";

	/**
	 * Returns null without creating anything when the configuration has no "keystore" bean.
	 */
	public static Crypto getMediatorSignatureCrypto() throws WSSecurityException
	{
		Crypto cr = null;
		IKeystoreManager ksMgr = (IKeystoreManager) ConfigUtil.getInstance().getBean("keystore");
		if (ksMgr != null)
		{
			File ksFile = ksMgr.getKeyStoreFile();
			String ksPwd = ksMgr.getKeyStorePwd();
			String ksType = ksMgr.getKeyStoreType();
			cr = getCrypto(ksFile, ksPwd, ksType);
		}
		return cr;
	}

	public static Crypto getCrypto(File ksFile, String ksPwd, String ksType) throws WSSecurityException
	{
		Properties props = new Properties();
		// A null file just leaves out the file path. Properties is a Hashtable, so a null ksPwd or
		// ksType makes put throw NullPointerException.
		if (ksFile != null)
			props.put(PROP_KS_FILE, ksFile.getAbsolutePath());
		props.put(PROP_KS_PWD, ksPwd);
		props.put(PROP_KS_TYPE, ksType);
		// The provider key makes CryptoFactory create the Merlin implementation, which then reads
		// the keystore keys put above.
		props.put(PROP_PROVIDER, MERLIN_PROVIDER);
		return CryptoFactory.getInstance(props);
	}
}
