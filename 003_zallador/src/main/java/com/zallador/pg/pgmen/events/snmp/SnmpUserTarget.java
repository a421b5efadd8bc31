/*
 * Builds and caches the SNMPv3 user-based security setup for one destination. It picks one of two
 * configuration groups depending on isToCs. init() must run first: it derives the local engine ID
 * from the cluster member name and registers a shared USM security model if none exists.
 * getTarget() lazily builds a UserTarget from that engine ID and the configured retry, timeout and
 * size limits. getUsmUser() registers the configured user with its auth and privacy protocols and
 * keys, which are fetched lazily from a password manager by handle and cached in fields;
 * resetSender() drops that user so the next send rebuilds it.
 */
package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.utils.Utils;

import org.apache.commons.lang.StringUtils;
import org.snmp4j.Target;
import org.snmp4j.UserTarget;
import org.snmp4j.mp.MPv3;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.security.AuthMD5;
import org.snmp4j.security.AuthSHA;
import org.snmp4j.security.PrivAES128;
import org.snmp4j.security.PrivAES192;
import org.snmp4j.security.PrivAES256;
import org.snmp4j.security.PrivDES;
import org.snmp4j.security.SecurityLevel;
import org.snmp4j.security.SecurityModel;
import org.snmp4j.security.SecurityModels;
import org.snmp4j.security.SecurityProtocols;
import org.snmp4j.security.USM;
import org.snmp4j.security.UsmUser;
import org.snmp4j.security.UsmUserEntry;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;

public class SnmpUserTarget extends AbstractSnmpTarget {

	/**
	 * Cached authentication key, filled from the password manager through authKeyHandle whenever
	 * it is null or empty at read time.
	 */
	String authKey;
	String authKeyHandle;
	/**
	 * Cached privacy key, filled the same way through privKeyHandle.
	 */
	String privKey;
	String privKeyHandle;
	/**
	 * Resolved lazily by getPassMan from the bean named passman and reused afterwards.
	 */
	private IPasswordManager passMan;

	public void init() {
		// if snmp engine is clustered then set snmp engine Id as snmp engine
		// name.
		String eName = CacheManager.instance().getLocalMemberName();
		// Without a member name, the generated engine ID is kept as raw bytes.
		byte[] eBytes = (eName == null) ? MPv3.createLocalEngineID() : null;

		// SNMP local Engine ID should be between 5 and 32 octets
		if (eName != null) {
			// The length is taken before padding, so at most one of the two checks applies: "node"
			// (4) becomes "node12345" (9), and a 40-character name is cut to its first 32.
			int sz = eName.length();

			// pad when shorter than 5
			if (sz < 5) {
				eName = eName + "12345";
			}

			// must be at most 32
			if (sz > 32) {
				eName = eName.substring(0, 32);
			}
		}

		// Raw generated bytes are used when there is no member name, otherwise the adjusted name.
		engineId = (eBytes != null) ? new OctetString(eBytes) : new OctetString(eName);
		SecurityModels instance = SecurityModels.getInstance();
		securityModel = instance.getSecurityModel(new Integer32(
				SecurityModel.SECURITY_MODEL_USM));

		// The USM lives in the process-wide SecurityModels registry, so only the first target to
		// initialize creates it and later targets reuse that instance.
		if (securityModel == null) {
			USM usm = null;
			try {
				// The boot count is incremented and persisted before the USM is built, so the new
				// USM starts with the incremented count.
				SnmpEnginePropertyStore inst = SnmpEnginePropertyStore.inst();
				inst.incrementBootCount();
				inst.save();

				usm = new USM(SecurityProtocols.getInstance(), engineId,
						inst.getBootCount());
				instance.addSecurityModel(usm);
			} catch (Throwable t) {
				LOG_RES.logger().warn("0202.0012",
						new Object[] { t.getMessage() }, t);
			}
			// If creation threw, usm is still null here and securityModel stays null;
			// removeUsmUser checks for that case.
			securityModel = usm;
		}
	}

	/**
	 * Privacy only counts together with authentication: auth plus privacy gives AUTH_PRIV, auth
	 * alone gives AUTH_NOPRIV, and without auth the result is NOAUTH_NOPRIV whatever usePrivacy
	 * says.
	 */
	private int getSecurityLevel() {
		return isUseAuth() ? (isUsePrivacy() ? SecurityLevel.AUTH_PRIV
				: SecurityLevel.AUTH_NOPRIV) : SecurityLevel.NOAUTH_NOPRIV;
	}

	public OctetString getLocalEngineId() {
		return this.engineId;
	}

	/**
	 * Returns the USM entry for this engine ID and user name, creating it from current
	 * configuration only when absent. Once registered, its protocols and keys are reused as they
	 * are; changed keys take effect only after resetSender removes the user. Throws PgMenException
	 * when auth or privacy is enabled but the matching key resolves to null or empty.
	 */
	public UsmUser getUsmUser() {
		UsmUser usmUser = null;
		OctetString secName = new OctetString(getUserName());
		/*
		 * If the target's user name is not in the USM table, create a new
		 * user and add it. If found we use its UsmUser.
		 */
		USM usm = (USM) securityModel;

		UsmUserEntry usmUserEntry = null;
		try {
			// Lookup failures are ignored; a missing user is created below.
			usmUserEntry = usm.getUser(engineId, secName);
		} catch (Exception e) {
		}
		if (usmUserEntry == null) {
			OID authOid = null;
			OctetString authKey = null;
			OID privOid = null;
			OctetString privKey = null;

			// Protocol OIDs and keys stay null for disabled features.
			if (isUseAuth()) {
				authOid = getAuthProtocolOID();
				String authKeyString = getAuthKey();
				if (authKeyString != null && authKeyString.length() > 0) {
					authKey = new OctetString(authKeyString);
				} else {
					LOG_RES.logger().error("0202.0017");
					throw new PgMenException(LOG_RES.bundleName(), "0202.0017",
							new Object[]{}, LOG_RES.loader());
				}
			}
			if (isUsePrivacy()) {
				privOid = getPrivProtocolOID();
				String privKeyString = getPrivKey();
				if (privKeyString != null && privKeyString.length() > 0) {
					privKey = new OctetString(privKeyString);
				} else {
					LOG_RES.logger().error("0202.0018");
					throw new PgMenException(LOG_RES.bundleName(), "0202.0018",
							new Object[]{}, LOG_RES.loader());
				}
			}

			usmUser = new UsmUser(secName, authOid, authKey, privOid, privKey);
			usm.addUser(secName, usmUser);
		} else {
			usmUser = usmUserEntry.getUsmUser();
		}

		return usmUser;
	}

	@Override
	public void resetSender() {
		// The user is removed before the parent reset so the next getUsmUser call re-reads
		// configuration and keys instead of reusing the old entry.
		removeUsmUser();
		super.resetSender();
	}

	private void removeUsmUser() {
		if (securityModel != null) {
			String userName = getUserName();
			// Removal is skipped when there is no security model or no user name.
			if (userName != null && userName.length() > 0) {
				OctetString secName = new OctetString(userName);
				USM usm = (USM) securityModel;
				usm.removeUser(engineId, secName);
			}
		}
	}

	/**
	 * Defaults to MD5: an empty value, "MD5" and any unrecognized value all yield AuthMD5; only
	 * "SHA", in any case, selects AuthSHA.
	 */
	private OID getAuthProtocolOID() {
		OID oid = AuthMD5.ID;
		String authProto = getAuthProtocol();
		if (!StringUtils.isNotEmpty(authProto)) {
			;
		} else if ("MD5".equals(authProto)) {
			;
		} else if ("SHA".equalsIgnoreCase(authProto)) {
			oid = AuthSHA.ID;
		}
		return oid;
	}

	/**
	 * Defaults to DES for an empty, "DES" or unrecognized value; AES128, AES192 and AES256 are
	 * matched in any case.
	 */
	private OID getPrivProtocolOID() {
		OID oid = PrivDES.ID;
		String privProto = getPrivProtocol();
		if (!StringUtils.isNotEmpty(privProto)) {
			;
		} else if ("DES".equals(privProto)) {
			;
		} else if ("AES128".equalsIgnoreCase(privProto)) {
			oid = PrivAES128.ID;
		} else if ("AES192".equalsIgnoreCase(privProto)) {
			oid = PrivAES192.ID;
		} else if ("AES256".equalsIgnoreCase(privProto)) {
			oid = PrivAES256.ID;
		}
		return oid;
	}

	@Override
	public Target getTarget() {
		// Built once and cached in target; the local engine ID also serves as the target's
		// authoritative engine ID.
		if (target == null) {
			try {
				UserTarget userTarget = new UserTarget(getAddress(),
						new OctetString(getUserName()), engineId.getValue());

				// Set target attributes first.
				userTarget.setSecurityLevel(getSecurityLevel());
				userTarget.setVersion(SnmpConstants.version3);

				// Setup target attributes
				if (isToCs()) {
					// CS destinations read retries, timeout and maximum request size from the
					// pg.cs.snmpTarget keys, others from the pg.snmp.userTarget keys. Each value
					// is parsed here, so a missing or non-numeric value throws and is caught
					// below.
					userTarget
							.setRetries(Integer
									.parseInt((String) Utils
											.getConfigurationPropertyValue(
													"extended",
													"pg.cs.snmpTarget.retries")));
					userTarget
							.setTimeout(Long
									.parseLong((String) Utils
											.getConfigurationPropertyValue(
													"extended",
													"pg.cs.snmpTarget.sendTimeOut")));
					userTarget
							.setMaxSizeRequestPDU(Integer
									.parseInt((String) Utils
											.getConfigurationPropertyValue(
													"extended",
													"pg.cs.snmpTarget.maxRequestSize")));
				} else {

					userTarget
							.setRetries(Integer
									.parseInt((String) Utils
											.getConfigurationPropertyValue(
													"extended",
													"pg.snmp.userTarget.retries")));
					userTarget
							.setTimeout(Long
									.parseLong((String) Utils
											.getConfigurationPropertyValue(
													"extended",
													"pg.snmp.userTarget.sendTimeOut")));
					userTarget
							.setMaxSizeRequestPDU(Integer
									.parseInt((String) Utils
											.getConfigurationPropertyValue(
													"extended",
													"pg.snmp.userTarget.maxRequestSize")));
				}

				// Assigned only after every setting succeeded, so a failed build leaves target
				// null and the next call tries again.
				target = userTarget;
			} catch (Exception e) {
				LOG_RES.logger().error("0202.0011",
						new Object[] { e.getMessage() }, e);
			}
		}
		return target;
	}

	/**
	 * Read from configuration on every call, from the group chosen by isToCs.
	 */
	public String getUserName() {
		if (isToCs()) {
			return (String) Utils.getConfigurationPropertyValue(
					"centraSiteDestinationSNMPConfig", "userName");
		}
		return (String) Utils.getConfigurationPropertyValue(
				"snmpDestinationConfig", "userName");
	}

	public String getAuthKeyHandle() {
		return authKeyHandle;
	}

	public void setAuthKeyHandle(String inHandle) {
		authKeyHandle = inHandle;
	}

	/**
	 * Returns the cached key, first trying the password manager when it is null or empty. If that
	 * lookup fails or finds nothing, the null or empty value is returned and getUsmUser rejects
	 * it.
	 */
	public String getAuthKey() {
		String key = authKey;
		if (nullOrEmpty(key)) {
			refreshAuthKey();
		}
		return authKey;
	}

	private void refreshAuthKey() {
		try {
			String key = lookupKey(authKeyHandle);
			if (neitherNullNorEmpty(key)) {
				setAuthKey(key);
			}
		} catch (Exception e) {
			// Lookup errors are logged with an "auth" marker and swallowed, leaving the cached key
			// unchanged.
			Object[] params = { "auth", e.getClass().getName(),
					e.getLocalizedMessage() };
			LOG_RES.logger().error("0202.0016", params, e);
		}
	}

	protected void setAuthKey(String inKey) {
		authKey = inKey;
	}

	public String getPrivKeyHandle() {
		return privKeyHandle;
	}

	public void setPrivKeyHandle(String inHandle) {
		privKeyHandle = inHandle;
	}

	/**
	 * Same lazy lookup as getAuthKey, through privKeyHandle.
	 */
	public String getPrivKey() {
		String key = privKey;
		if (nullOrEmpty(key)) {
			refreshPrivKey();
		}
		return privKey;
	}

	private void refreshPrivKey() {
		try {
			String key = lookupKey(privKeyHandle);
			if (neitherNullNorEmpty(key)) {
				setPrivKey(key);
			}
		} catch (Exception e) {
			Object[] params = { "priv", e.getClass().getName(),
					e.getLocalizedMessage() };
			LOG_RES.logger().error("0202.0016", params, e);
		}
	}

	protected void setPrivKey(String inKey) {
		privKey = inKey;
	}

	public boolean isUsePrivacy() {
		// CS destinations never use auth or privacy, so they always end up with NOAUTH_NOPRIV.
		if (isToCs()) {
			return false;
		}
		Boolean usePrivacy = (Boolean) Utils.getConfigurationPropertyValue(
				"snmpDestinationConfig", "usePrivacy");
		return usePrivacy.booleanValue();
	}

	public boolean isUseAuth() {
		if (isToCs()) {
			return false;
		}
		Boolean useAuth = (Boolean) Utils.getConfigurationPropertyValue(
				"snmpDestinationConfig", "useAuth");
		return useAuth.booleanValue();
	}

	/**
	 * The two configuration groups use different property names for this setting.
	 */
	public String getAuthProtocol() {
		if (isToCs()) {
			return (String) Utils.getConfigurationPropertyValue(
					"centraSiteDestinationSNMPConfig", "authorizationProtocol");
		}
		return (String) Utils.getConfigurationPropertyValue(
				"snmpDestinationConfig", "authProtocol");
	}

	public String getPrivProtocol() {
		if (isToCs()) {
			return (String) Utils.getConfigurationPropertyValue(
					"centraSiteDestinationSNMPConfig", "privacyProtocol");
		}
		return (String) Utils.getConfigurationPropertyValue(
				"snmpDestinationConfig", "privacyProtocol");
	}

	@Override
	public PduType getPduType() {
		return PduType.v3;
	}

	private static final String NL = System.getProperty("line.separator");

	@Override
	public String toString() {
		// Calling getUsmUser here can register the user in the USM as a side effect. Any failure
		// is written into the string instead of thrown, and passphrases appear only as null or
		// ****.
		StringBuilder sb = new StringBuilder();
		UsmUser user = null;
		try {
			user = getUsmUser();
		} catch (Exception e) {
			sb.append("getUsmUser() threw type(");
			sb.append(e.getClass().getName()).append("), msg(");
			sb.append(e.getLocalizedMessage()).append(")").append(NL);
		}
		if (user != null) {
			sb.append("modelId: ").append(user.getSecurityModel())
					.append(";");
			sb.append("securityName: ").append(user.getSecurityName())
					.append(";");
			sb.append("authProtocol: ")
					.append(user.getAuthenticationProtocol()).append(";");
			sb.append("authPassPhrase: ")
					.append(user.getAuthenticationPassphrase() == null ? "null" : "****").append(";");
			sb.append("privProtocol: ").append(user.getPrivacyProtocol())
					.append(";");
			sb.append("privPassPhrase: ").append(user.getPrivacyPassphrase() == null ? "null" : "****");
		}

		return sb.toString();
	}

	protected static boolean nullOrEmpty(String inStr) {
		return null == inStr || inStr.length() == 0;
	}

	protected String lookupKey(String inHandle) throws Exception {
		// Returns null when no password manager is available, which the refresh methods treat as
		// no key found.
		return getPassMan() == null ? null : getPassMan().retrievePassword(
				inHandle);
	}

	protected static boolean neitherNullNorEmpty(String inStr) {
		return null != inStr && inStr.length() > 0;
	}

	protected IPasswordManager getPassMan() {
		// A null bean result is not kept, so the lookup repeats on each call until a bean is
		// found.
		if (passMan == null) {
			BeanConfigUtil beanHelper = BeanConfigUtil.getInstance();
			Object bean = beanHelper.getBean("passman");
			if (LOG_RES.logger().isDebugEnabled()) {
				LOG_RES.logger().debug("0202.0018");
			}
			passMan = (IPasswordManager) bean;
		}
		return passMan;
	}
}
