/*
 * Backs the STS client settings page with static handlers that read and write an IData pipeline:
 * listing saved configurations, loading one with its editable fields, saving or deleting one, and
 * supplying option lists for key stores, certificate and private-key aliases, WS-Trust versions,
 * token types and password types. The configuration handlers fetch the ISTSClientConfigManager
 * bean from ConfigUtil on each call, and problems are reported by adding an "error" entry holding
 * a localized message. The alias lookups fall back to the first entry of the "keystores" list, so
 * without a ksName getKeyStoreHandles must already have run on the same pipeline.
 */
package com.zallador.pg.ui;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.security.ws.saml.ISTSClientConfig;
import com.zallador.pg.security.ws.saml.ISTSClientConfigManager;
import com.zallador.pg.security.ws.saml.UsernameTokenConfig;
import com.zallador.pg.security.ws.saml.impl.DefaultSTSClientConfig;
import com.zallador.pg.security.ws.saml.impl.HttpAuthenticator;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.security.keystore.ISKeyStoreManager;

import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.List;

import org.apache.axis2.transport.http.HttpTransportProperties;
import org.apache.commons.lang.StringUtils;

/**
 * Class to support STS client configuration in Settings page UI.
 */
@SuppressWarnings({ "nls", "hiding" })
public class STSConfigRetriever {
	// Shared by logger and getMessage, which turns resource keys into localized text.
	public static final PGLoggingResources LOG_RES = new PGLoggingResources(
			PGLoggingResources.LoggingFacility.CORE);

	public static final WmJournalLogger logger = LOG_RES.logger();

	// Pipeline keys used by both loadConfig and saveConfig, so a renamed key has to stay the same
	// on both paths.
	public static final String KEY_SIGNING_ALIAS = "signingAlias"; //$NON-NLS-1$

	public static final String KEY_ENCRYPTION_ALIAS = "encryptionAlias";

	public static final String KEY_TTL = "ttl"; //$NON-NLS-1$

	public static final String KEY_TOKEN_TYPE = "tokenType"; //$NON-NLS-1$

	public static final String KEY_PWD_TYPE = "pwdType"; //$NON-NLS-1$
	public static final String KEY_PWD_TYPE_DISPLAY = "pwdTypeDisplay"; //$NON-NLS-1$

	public static final String KEY_IS_SIGN_REQUEST = "isSignRequest"; //$NON-NLS-1$

	public static final String KEY_IS_ENC_REQUEST = "isEncRequest"; //$NON-NLS-1$

	public static final String KEY_ENDPOINT = "endpoint"; //$NON-NLS-1$

	public static final String KEY_HTTP_USER = "httpUser"; //$NON-NLS-1$

	public static final String KEY_HTTP_PWD = "httpPwd"; //$NON-NLS-1$

	public static final String KEY_KS_HANDLE = "ksHandle"; //$NON-NLS-1$

	public static final String KEY_TRUST_VERSION = "trustVersion"; //$NON-NLS-1$

	public static final String WS_USER = "wsUser"; //$NON-NLS-1$

	public static final String WS_PWD = "wsPwd"; //$NON-NLS-1$

	public static final String WS_PWD_TYPE = "wsPwdType"; //$NON-NLS-1$

	// Key of the document list that getKeyStoreHandles writes and getFirstKeyStoreName reads back;
	// each document holds one name under DOC_KEYSTORE_NAME.
	private static final String DOC_KEYSTORES = "keystores"; //$NON-NLS-1$

	private static final String DOC_KEYSTORE_NAME = "keystoreName"; //$NON-NLS-1$

	// Produces a "configs" array with one document per saved configuration, holding only its name
	// and endpoint, in the collection's iteration order; a null collection adds nothing, while a
	// missing manager yields an error entry.
	public static void loadConfigs(IData pipeline) {
		IDataCursor mainCur = pipeline.getCursor();
		ISTSClientConfigManager cfgMgr = getSTSConfigManager();
		if (cfgMgr != null) {
			Collection<ISTSClientConfig> configs = cfgMgr.getAllConfigs();
			if (configs != null) {
				IData[] conArr = new IData[configs.size()];
				int x = 0;
				for (ISTSClientConfig config : configs) {
					conArr[x] = IDataFactory.create();
					IDataCursor cur = conArr[x].getCursor();
					IDataUtil.put(cur, "name", config.getName());
					IDataUtil.put(cur, KEY_ENDPOINT, config.getEndpoint());
					cur.insertAfter("config", conArr[x]);
					x++;
				}
				mainCur.insertAfter("configs", conArr);
			}
		} else {
			mainCur.insertAfter("error", getMessage("0050.0391"));//$NON-NLS-1$ $NON-NLS-2$
		}
	}

	// Copies the fields of the configuration named by "name" to the top level of the pipeline.
	// Token type and trust version go out via toString while saveConfig parses them with valueOf,
	// so the value sent back must match a constant name.
	public static void loadConfig(IData pipeline) {
		IDataCursor mainCur = pipeline.getCursor();
		ISTSClientConfigManager cfgMgr = getSTSConfigManager();
		if (cfgMgr != null) {
			String stsName = (String) IDataUtil.get(mainCur, "name");
			if (StringUtils.isNotEmpty(stsName)) {
				ISTSClientConfig config = cfgMgr.getConfig(stsName);
				if (config != null) {
					IDataUtil.put(mainCur, KEY_ENDPOINT, config.getEndpoint());
					IDataUtil.put(mainCur, KEY_KS_HANDLE,
							config.getKeyStoreHandle());
					IDataUtil.put(mainCur, KEY_SIGNING_ALIAS,
							config.getSigningAlias());
					IDataUtil.put(mainCur, KEY_ENCRYPTION_ALIAS,
							config.getEncryptionAlias());
					IDataUtil.put(mainCur, KEY_TTL, config.getTimeToLive());
					IDataUtil.put(mainCur, KEY_TOKEN_TYPE, config.getTokenType()
							.toString());
					IDataUtil.put(mainCur, KEY_TRUST_VERSION, config
							.getTrustVersion().toString());
					IDataUtil.put(mainCur, KEY_IS_SIGN_REQUEST,
							config.isSignRequest());
					IDataUtil.put(mainCur, KEY_IS_ENC_REQUEST,
							config.isEncryptRequest());
					HttpTransportProperties.Authenticator authenticator = config.getAuthenticator();
					if (authenticator != null)
						IDataUtil.put(mainCur, KEY_HTTP_USER,
								authenticator.getUsername());
					// No need to load HTTP password

					UsernameTokenConfig utCfg = config
							.getUsernameTokenConfig();
					// WS user and password type are written only when a username token is
					// configured; the WS password itself is never returned.
					if (utCfg != null) {
						IDataUtil.put(mainCur, WS_USER, utCfg.getUsername());
						IDataUtil.put(mainCur, WS_PWD_TYPE, utCfg.getPwdType()
								.name());
					}
				} else {
					mainCur.insertAfter("error", getMessage("0050.0392", stsName));//$NON-NLS-1$ $NON-NLS-2$
				}
			}
		}
		// The option lists are added on every call, even when no name is given, the name is
		// unknown or the manager is missing.
		getKeyStoreHandles(pipeline);
		getWSTrustVersions(pipeline);
		getTokenTypes(pipeline);
		getPasswordTypes(pipeline);
	}

	// Treats "name" as the configuration being edited (empty for a new one) and "stsName" as the
	// name to store it under, replaces the entry through updateConfig and then writes the new name
	// back to "name". A missing ttl defaults to 300. A missing or unknown token type or trust
	// version makes valueOf throw, which is not caught here. Without a manager nothing is saved
	// and no status is set.
	public static void saveConfig(IData pipeline) {
		IDataCursor mainCur = pipeline.getCursor();
		ISTSClientConfigManager cfgMgr = getSTSConfigManager();
		if (cfgMgr != null) {
			String stsName = (String) IDataUtil.get(mainCur, "name");
			if (StringUtils.isEmpty(stsName)) {
				stsName = "";
			}
			final String newSTSName = IDataUtil.getString(mainCur, "stsName");
			final String endpoint = IDataUtil.getString(mainCur, KEY_ENDPOINT);
			final String tokenType = IDataUtil.getString(mainCur,
					KEY_TOKEN_TYPE);
			final String trustVer = IDataUtil.getString(mainCur,
					KEY_TRUST_VERSION);
			final int ttl = IDataUtil.getInt(mainCur, KEY_TTL, 300);
			final String ksName = IDataUtil.getString(mainCur, KEY_KS_HANDLE);
			final boolean isSignReq = IDataUtil.getBoolean(mainCur,
					KEY_IS_SIGN_REQUEST);
			final String signAlias = IDataUtil.getString(mainCur,
					KEY_SIGNING_ALIAS);
			final boolean isEncReq = IDataUtil.getBoolean(mainCur,
					KEY_IS_ENC_REQUEST);
			final String encAlias = IDataUtil.getString(mainCur,
					KEY_ENCRYPTION_ALIAS);

			// HTTP credentials are built only when a user is given; an empty password reuses the
			// one stored under the old name, or stays empty or null if there is none.
			HttpAuthenticator auth = null;
			String httpUser = IDataUtil.getString(mainCur, KEY_HTTP_USER);
			if (StringUtils.isNotEmpty(httpUser)) {
				String httpPwd = IDataUtil.getString(mainCur, KEY_HTTP_PWD);
				if (StringUtils.isEmpty(httpPwd)) {
					// If HTTP password was not modified, try to pick
					// the previous saved one.
					ISTSClientConfig oldCfg = cfgMgr.getConfig(stsName);
					if (oldCfg != null) {
						HttpTransportProperties.Authenticator au = oldCfg.getAuthenticator();
						if (au != null)
							httpPwd = au.getPassword();
					}
				}
				auth = new HttpAuthenticator(httpUser, httpPwd, true);
			}
			// Same reuse rule for the WS username token; its password type must be a PasswordType
			// constant name, as getPasswordTypes lists under KEY_PWD_TYPE, or valueOf throws.
			UsernameTokenConfig utCfg = null;
			final String wsUser = IDataUtil.getString(mainCur, WS_USER);
			if (StringUtils.isNotEmpty(wsUser)) {
				String wsPwd = IDataUtil.getString(mainCur, WS_PWD);
				if (StringUtils.isEmpty(wsPwd)) {
					// If WS password was not modified, try to pick
					// the previous saved one.
					ISTSClientConfig oldCfg = cfgMgr.getConfig(stsName);
					if (oldCfg != null) {
						UsernameTokenConfig utconf = oldCfg
								.getUsernameTokenConfig();
						if (utconf != null)
							wsPwd = utconf.getPassword();
					}
				}
				String wsPwdType = IDataUtil.getString(mainCur, WS_PWD_TYPE);
				UsernameTokenConfig.PasswordType type = UsernameTokenConfig.PasswordType.valueOf(wsPwdType);
				utCfg = new UsernameTokenConfig(wsUser, wsPwd, type);
			}

			DefaultSTSClientConfig.Builder builder = new DefaultSTSClientConfig.Builder();
			builder.name(newSTSName).endpoint(endpoint)
					.tokenType(ISTSClientConfig.TokenType.valueOf(tokenType))
					.trustVersion(ISTSClientConfig.WSTrustVersion.valueOf(trustVer)).ttl(ttl)
					.keyStoreHandle(ksName).signRequest(isSignReq)
					.signAlias(signAlias).encryptRequest(isEncReq)
					.encryptAlias(encAlias).httpAuth(auth)
					.userNameTokenConfig(utCfg);
			cfgMgr.updateConfig(stsName, builder.build());
			IDataUtil.put(mainCur, "name", newSTSName);
			IDataUtil.put(mainCur, "status", "saved");
		}
	}

	private static ISTSClientConfigManager getSTSConfigManager() {
		ISTSClientConfigManager cfgMgr = (ISTSClientConfigManager) ConfigUtil
				.getInstance().getBean(ISTSClientConfigManager.class.getName());
		return cfgMgr;
	}

	// Deletes by "name" and reports success with a status and a localized message; an empty name
	// yields only an error entry, and a missing manager adds nothing.
	public static void deleteconfig(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();
		String name = (String) IDataUtil.get(cursor, "name");
		if (StringUtils.isNotEmpty(name)) {
			ISTSClientConfigManager cfgMgr = getSTSConfigManager();
			if (cfgMgr != null) {
				cfgMgr.deleteConfig(name);
				cursor.insertAfter("status", "deleted");
				cursor.insertAfter("msg", getMessage("0050.0393", name));//$NON-NLS-1$ $NON-NLS-2$
			}
		} else {
			cursor.insertAfter("error", getMessage("0050.0392", name));//$NON-NLS-1$ $NON-NLS-2$
		}
	}

	// Asks the manager to load all stores and aliases when isStoresLoaded is false, then lists the
	// store names. Any exception is both returned as an error entry and logged.
	public static void getKeyStoreHandles(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();
		try {
			ISKeyStoreManager ksMgr = ISKeyStoreManager.getInstance();
			if (!ksMgr.isStoresLoaded)
				ksMgr.listKeyStoreNamesAndAllAliases();
			String[] ks = ksMgr.listKeyStoreNames();
			IData[] names = new IData[ks.length];
			for (int i = 0; i < ks.length; i++) {
				IData ksDoc = IDataFactory.create();
				IDataCursor ksCur = ksDoc.getCursor();
				String ksName = ks[i];
				ksCur.insertAfter(DOC_KEYSTORE_NAME, ksName);
				names[i] = ksDoc;
			}
			cursor.insertAfter(DOC_KEYSTORES, names);
		} catch (Exception e) {
			cursor.insertAfter("error", getMessage("0050.0395", e.getMessage()));//$NON-NLS-1$ $NON-NLS-2$
			logger.error("0050.0395", e.getMessage(), e);
		}
	}

	// Keeps only aliases for which KeyStore.isCertificateEntry is true, that is
	// trusted-certificate entries, and writes them under "certAliases". With no ksName and no
	// earlier "keystores" list, nothing is added at all.
	public static void getCertAliases(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();
		String ksName = IDataUtil.getString(cursor, "ksName"); //$NON-NLS-1$
		if (StringUtils.isEmpty(ksName)) {
			ksName = getFirstKeyStoreName(pipeline);
		}
		if (StringUtils.isNotEmpty(ksName)) {
			try {
				List<IData> certDocs = new ArrayList<IData>();
				KeyStore store = ISKeyStoreManager.getInstance().getKeyStore(
						ksName);
				Enumeration<String> aliases = store.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					IData data = IDataFactory.create();
					IDataCursor cur = data.getCursor();
					cur.insertAfter("alias", alias);
					if (store.isCertificateEntry(alias))
						certDocs.add(data);
				}
				cursor.insertAfter("certAliases",
						certDocs.toArray(new IData[certDocs.size()])); //$NON-NLS-1$
			} catch (Exception e) {
				cursor.insertAfter("error", getMessage("0050.0394", ksName, e.getMessage()));//$NON-NLS-1$ $NON-NLS-2$
				logger.error("0050.0394", // $NON-NLS-1$
						new Object[] { ksName, e.getMessage() }, e);
			}
		}
	}

	// Mirrors getCertAliases but keeps entries where isKeyEntry is true and writes them to
	// "pkAliases"; failing to read the store gives the same kind of error entry.
	public static void getPrivateKeyAliases(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();
		String ksName = IDataUtil.getString(cursor, "ksName"); //$NON-NLS-1$
		if (StringUtils.isEmpty(ksName)) {
			ksName = getFirstKeyStoreName(pipeline);
		}
		if (StringUtils.isNotEmpty(ksName)) {
			try {
				List<IData> pkDocs = new ArrayList<IData>();
				KeyStore store = ISKeyStoreManager.getInstance().getKeyStore(
						ksName);
				Enumeration<String> aliases = store.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement();
					IData data = IDataFactory.create();
					IDataCursor cur = data.getCursor();
					cur.insertAfter("alias", alias);
					if (store.isKeyEntry(alias))
						pkDocs.add(data);
				}
				cursor.insertAfter("pkAliases",
						pkDocs.toArray(new IData[pkDocs.size()])); //$NON-NLS-1$
			} catch (Exception e) {
				cursor.insertAfter("error", getMessage("0050.0394", ksName, e.getMessage()));//$NON-NLS-1$ $NON-NLS-2$
				logger.error("0050.0394", // $NON-NLS-1$
						new Object[] { ksName, e.getMessage() }, e);
			}
		}
	}

	// Returns the keystoreName of the first document in "keystores", or null when the pipeline,
	// the list or that name is absent.
	private static String getFirstKeyStoreName(IData pipeline) {
		String ksName = null;
		if (pipeline != null) {
			IDataCursor cursor = pipeline.getCursor();
			IData[] ksArr = IDataUtil.getIDataArray(cursor, DOC_KEYSTORES);
			if (ksArr != null && ksArr.length > 0)
				ksName = IDataUtil.getString(ksArr[0].getCursor(),
						DOC_KEYSTORE_NAME);
		}
		return ksName;
	}

	// One document per WSTrustVersion constant, in declaration order, holding its name, which is
	// the form saveConfig accepts back.
	public static void getWSTrustVersions(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();
		ISTSClientConfig.WSTrustVersion[] versions = ISTSClientConfig.WSTrustVersion.values();
		IData[] vers = new IData[versions.length];
		int i = 0;
		for (ISTSClientConfig.WSTrustVersion version : versions) {
			IData ver = IDataFactory.create();
			ver.getCursor().insertAfter("version", version.name());
			vers[i++] = ver;
		}
		cursor.insertAfter("versions", vers);
	}

	// Same shape for TokenType, written under "tokenTypes".
	public static void getTokenTypes(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();
		ISTSClientConfig.TokenType[] tokenTypes = ISTSClientConfig.TokenType.values();
		IData[] typesData = new IData[tokenTypes.length];
		int i = 0;
		for (ISTSClientConfig.TokenType tokenType : tokenTypes) {
			IData type = IDataFactory.create();
			type.getCursor().insertAfter("tokenType", tokenType.name());
			typesData[i++] = type;
		}
		cursor.insertAfter("tokenTypes", typesData);
	}

	// Each document carries the toString text for display and the constant name under
	// KEY_PWD_TYPE, which is the value saveConfig passes to valueOf.
	public static void getPasswordTypes(IData pipeline) {
		IDataCursor cursor = pipeline.getCursor();
		UsernameTokenConfig.PasswordType[] pwdTypes = UsernameTokenConfig.PasswordType.values();
		IData[] typesData = new IData[pwdTypes.length];
		int i = 0;
		for (UsernameTokenConfig.PasswordType pwdType : pwdTypes) {
			IData type = IDataFactory.create();
			type.getCursor().insertAfter(KEY_PWD_TYPE_DISPLAY,
					pwdType.toString());
			type.getCursor().insertAfter(KEY_PWD_TYPE, pwdType.name());
			typesData[i++] = type;
		}
		cursor.insertAfter("pwdTypes", typesData);
	}

	// Resolves the resource key through LOG_RES and fills in the parameters in order.
	private static String getMessage(String key, Object... params) {
		return LOG_RES.newMessage(key, params).getMessage();
	}
}
