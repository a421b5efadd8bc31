package com.zallador.pg.pgmen.events.snmp;

import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.cache.CacheManager;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;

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

/**
 * Implements an SNMP User Based Security target.
 */
public class SnmpUserTarget extends AbstractSnmpTarget {
  String userName;

  // passphrase used in authentication
  String authKey;
  String authKeyHandle;
  // passphrase used in privacy
  String privKey;
  String privKeyHandle;

  // authentication protocol
  String authProtocol = "MD5";
  // privacy protocol
  String privProtocol = "DES";

  boolean usePrivacy;
  boolean useAuth;

  private IPasswordManager passMan;

  /**
   * Set up the local engine ID and register the USM security model, if not yet registered.
   */
  public void init() {
    // generate the local engine ID and create the USM object, if necessary
    String eName = CacheManager.inst().getLocalMemberName();
    // Without a cluster member name, the engine ID falls back to a freshly generated MPv3 local
    // engine ID, kept as raw bytes.
    byte[] eBytes = null;
    if (eName == null) {
      eBytes = MPv3.createLocalEngineID();
      eName = "";
    }

    // engine ID must be between 5 and 32 bytes in length, pad or
    // truncate if necessary
    int sz = eName.length();
    // The length is measured once, before padding, so a padded name (for example "ab" becoming
    // "ab12345", 7 characters) is never re-checked against the 32 limit. This is not needed, since
    // any name under 5 characters stays well under 32 after adding 5.
    if (sz < 5) {
      eName += "12345";
    }

    if (sz > 32) {
      eName = eName.substring(0, 32);
    }

    engineId = (eBytes != null) ? new OctetString(eBytes) : new OctetString(eName == null ? "" : eName);
    securityModel = SecurityModels.getInstance().getSecurityModel(
        new Integer32(SecurityModel.SECURITY_MODEL_USM));

    // Only the first target to get here registers a USM. Later targets reuse the registered model,
    // whatever engine ID it was created with.
    if (securityModel == null) {
      USM usm = null;

      try {
        // The boot count is incremented and persisted before the USM is built, so every
        // registration starts with a boot count that has not been used before.
        SnmpEnginePropertyStore.inst().incrementBootCount();
        SnmpEnginePropertyStore.inst().save();
        usm = new USM(SecurityProtocols.getInstance(), engineId,
            SnmpEnginePropertyStore.inst().getBootCount());
        SecurityModels.getInstance().addSecurityModel(usm);
      } catch (Throwable t) {
        LOG_RES.logger().warn("0202.0012", new Object[]{t.getMessage()}, t);
      } // try/catch
      // If building or registering the USM failed, the warning is the only trace and securityModel
      // stays null.
      securityModel = usm;
    } // if
  }

  /**
   * Determine the security level (NO_AUTH_NO_PRIV, AUTH_NO_PRIV, AUTH_PRIV) of this USM target, based on
   * the values of "useAuth" and "usePrivacy".
   *
   * @return The security level as an integer value.
   */
  private int getSecurityLevel() {
    // Privacy only counts when auth is on. With usePrivacy set and useAuth clear, the level is
    // NOAUTH_NOPRIV.
    if (isUseAuth()) {
      return (isUsePrivacy()) ? SecurityLevel.AUTH_PRIV : SecurityLevel.AUTH_NOPRIV;
    }
    // else,...
    return SecurityLevel.NOAUTH_NOPRIV;
  }

  /**
   * Get the local engine ID of this USM target.
   *
   * @return The local engine ID.
   */
  public OctetString getLocalEngineId() {
    return engineId;
  }

  /**
   * Use this method to get the USM user security attributes (eg, authKey, privKey...) for this session.
   *
   * @return A fully-formed SNMP USM user entry (for retrieval of security attributes).
   */
  public UsmUser getUsmUser() {
    UsmUser usmUser = null;
    OctetString secName = new OctetString(getUserName());
    USM usm = (USM) securityModel;

    UsmUserEntry usmUserEntry = null;

    try {
      // Any failure during lookup is treated as "no user yet", and a new entry is built.
      usmUserEntry = usm.getUser(engineId, secName);
    } catch (Exception snmpE) {
      // ignore
    } // try/catch

    // An existing entry is returned as is. Changed keys or protocols take effect only after
    // removeUsmUser clears it, which resetSender does.
    if (usmUserEntry == null) {
      // get the user's security settings
      OID authOid = null;
      OctetString authKey = null;
      OID privOid = null;
      OctetString privKey = null;

      // setup authentication params
      if (isUseAuth()) {
        authOid = getAuthProtocolOID();

        String authKeyString = getAuthKey();
        // getAuthKey may fetch the key through the password manager first. The exception is raised
        // only if that also yields nothing.
        if (authKeyString == null || authKeyString.length() <= 0) {
          // missing authentication key, unable to create the USM user entry
          LOG_RES.logger().error("0202.0017");
          throw new PgMenException(LOG_RES.bundleName(), "0202.0017", new Object[0], LOG_RES.loader());
        } // if

        authKey = new OctetString(authKeyString);
      } // if

      // setup privacy params
      if (isUsePrivacy()) {
        // Privacy parameters are filled in whenever usePrivacy is set, regardless of useAuth.
        privOid = getPrivProtocolOID();

        String privKeyString = getPrivKey();
        if (privKeyString == null || privKeyString.length() <= 0) {
          // missing privacy key, unable to create the USM user entry
          LOG_RES.logger().error("0202.0018");
          throw new PgMenException(LOG_RES.bundleName(), "0202.0018", new Object[0], LOG_RES.loader());
        } // if

        privKey = new OctetString(privKeyString);
      } // if

      // add the new user
      usmUser = new UsmUser(secName, authOid, authKey, privOid, privKey);
      // Registered under the security name, so later calls find it through getUser instead of
      // rebuilding it.
      usm.addUser(secName, usmUser);
    } else {
      usmUser = usmUserEntry.getUsmUser();
    } // if

    return usmUser;
  }

  /**
   * Remove the USM user and reset the sender.
   */
  @Override
  public void resetSender() {
    // The user is removed first, so the next getUsmUser rebuilds it from the current settings.
    removeUsmUser();
    super.resetSender();
  } // resetSender

  /**
   * remove the USM user associated with this configuration mapping
   */
  private void removeUsmUser() {
    if (securityModel != null) {
      String userName = getUserName();

      // Without a user name there is no entry to remove, so nothing is done.
      if (userName != null && userName.length() > 0) {
        // conditionally remove the USM user
        OctetString secName = new OctetString(getUserName());
        USM usm = (USM) securityModel;
        usm.removeUser(engineId, secName);
      } // if
    } // if
  } // removeUsmUser

  /**
   * Convert the configured authentication protocol to the Object ID representing the SNMPv3
   * authentication algorithm.
   *
   * @return The Object ID representing user's authentication algorithm. The default is MD5.
   */
  private OID getAuthProtocolOID() {
    // default
    OID oid = AuthMD5.ID;

    String authProto = getAuthProtocol();
    if (StringUtils.isNotEmpty(authProto)) {
      // "MD5" matches only exactly and "SHA" in any case. Anything else, including "md5" or an
      // unknown name, falls back to MD5.
      if (authProto.equals("MD5")) {
        // keep the default
      } else if (authProto.equalsIgnoreCase("SHA")) {
        oid = AuthSHA.ID;
      } // if
    } // if

    return oid;
  } // getAuthProtocolOID

  /**
   * Convert the configured privacy protocol to the Object ID representing the SNMPv3 privacy algorithm.
   *
   * @return The Object ID representing user's privacy algorithm. The default is DES.
   */
  private OID getPrivProtocolOID() {
    // default
    OID oid = PrivDES.ID;

    String privProto = getPrivProtocol();
    if (StringUtils.isNotEmpty(privProto)) {
      // "DES" matches only exactly and the AES names in any case. Any unrecognised value falls
      // back to DES.
      if (privProto.equals("DES")) {
        // keep the default
      } else if (privProto.equalsIgnoreCase("AES128")) {
        oid = PrivAES128.ID;
      } else if (privProto.equalsIgnoreCase("AES192")) {
        oid = PrivAES192.ID;
      } else if (privProto.equalsIgnoreCase("AES256")) {
        oid = PrivAES256.ID;
      } // if
    } // if

    return oid;
  } // getPrivProtocolOID

  /**
   * Get the SNMP security target for this endpoint.
   *
   * @return The SNMPv3 user target, or null if it could not be created.
   */
  @Override
  public Target getTarget() {
    // The target is built once and cached. Later setter calls do not change a target that already
    // exists. On failure the error is logged, null is returned, and the next call tries again.
    if (target == null) {
      try {
        // create the target
        UserTarget userTarget = new UserTarget(getAddress(), new OctetString(getUserName()),
            engineId.getValue());
        userTarget.setSecurityLevel(getSecurityLevel());
        userTarget.setVersion(SnmpConstants.version3);
        userTarget.setRetries(getRetries());
        userTarget.setTimeout(getTimeOut());
        userTarget.setMaxSizeRequestPDU(getMaxRequestSize());

        target = userTarget;
      } catch (Exception e) {
        LOG_RES.logger().error("0202.0011", new Object[]{e.getMessage()}, e);
      } // try/catch
    } // if

    return target;
  } // getTarget

  // ===================================================================
  // getters/setters
  // ===================================================================

  /**
   * @return the userName
   */
  public String getUserName() {
    return userName;
  }

  /**
   * @param userName
   *          the userName to set
   */
  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getAuthKeyHandle() {
    return authKeyHandle;
  }

  public void setAuthKeyHandle(String inHandle) {
    authKeyHandle = inHandle;
  }

  /**
   * @return the authKey
   */
  public String getAuthKey() {
    // An empty in-memory key triggers a lookup via the handle. The result is stored only if
    // non-empty, so a failed lookup is repeated on every call.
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
      // The "auth" or "priv" tag tells the two key lookups apart in the shared log message.
      Object [] params = {"auth", e.getClass().getName(), e.getLocalizedMessage()};
      LOG_RES.logger().error("0202.0016", params, e);
    }

  }

  /**
   * @param inKey
   *          the authKey to set
   */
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
   * @return the privKey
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
      Object [] params = {"priv", e.getClass().getName(), e.getLocalizedMessage()};
      LOG_RES.logger().error("0202.0016", params, e);
    }
  }

  /**
   * @param inKey
   *          the privKey to set
   */
  protected void setPrivKey(String inKey) {
    privKey = inKey;
  }

  /**
   * @return the usePrivacy flag
   */
  public boolean isUsePrivacy() {
    return usePrivacy;
  }

  /**
   * @param usePrivacy
   *          the usePrivacy flag to set
   */
  public void setUsePrivacy(boolean usePrivacy) {
    this.usePrivacy = usePrivacy;
  }

  /**
   * @return the useAuth flag
   */
  public boolean isUseAuth() {
    return useAuth;
  }

  /**
   * @param useAuth
   *          the useAuth flag to set
   */
  public void setUseAuth(boolean useAuth) {
    this.useAuth = useAuth;
  }

  /**
   * @return the authProtocol
   */
  public String getAuthProtocol() {
    return authProtocol;
  }

  /**
   * @param authProtocol
   *          the authProtocol to set
   */
  public void setAuthProtocol(String authProtocol) {
    this.authProtocol = authProtocol;
  }

  /**
   * @return the privProtocol
   */
  public String getPrivProtocol() {
    return privProtocol;
  }

  /**
   * @param privProtocol
   *          the privProtocol to set
   */
  public void setPrivProtocol(String privProtocol) {
    this.privProtocol = privProtocol;
  }

  /**
   * @return PduType v3
   */
  @Override
  public PduType getPduType() {
    return PduType.v3;
  }

  private static final String NL = System.getProperty("line.separator");

  /**
   * String method
   *
   * @return The USM user attributes of this target
   */
  @Override
  public String toString() {
    StringBuilder sb = new StringBuilder();
    UsmUser user = null;
    try {
      // Building the string can register a USM user and look up keys as side effects. Failures are
      // written into the text instead of being thrown.
      user = getUsmUser();
    } catch (Exception e) {
      sb.append("getUsmUser() threw type(");
      sb.append(e.getClass().getName()).append("), msg(");
      sb.append(e.getLocalizedMessage()).append(")").append(NL);
    } // try/catch

    if (user != null) {
      sb.append("modelId: ").append(user.getSecurityModel()).append(";");
      sb.append("securityName: ").append(user.getSecurityName()).append(";");
      sb.append("authProtocol: ").append(user.getAuthenticationProtocol()).append(";");
      sb.append("authPassPhrase: ").append(user.getAuthenticationPassphrase() == null ? "null" : "****").append(";");
      sb.append("privProtocol: ").append(user.getPrivacyProtocol()).append(";");
      sb.append("privPassPhrase: ").append(user.getPrivacyPassphrase() == null ? "null" : "****");
    } // if

    return sb.toString();
  }

  protected static boolean nullOrEmpty(String inStr) {
    return inStr == null || inStr.length() == 0;
  }

  protected String lookupKey(String inHandle) throws Exception {
    // Returns null when no password manager is available, which getAuthKey and getPrivKey treat as
    // "no key".
    return getPassMan() == null ? null : getPassMan().retrievePassword(inHandle);
  }

  protected static boolean neitherNullNorEmpty(String inStr) {
    return inStr != null && inStr.length() > 0;
  }

  protected IPasswordManager getPassMan() {
    // The manager is fetched from the "passman" bean lazily. If the bean is null, the fetch is
    // repeated on each call.
    if (passMan == null) {
      final ConfigUtil beanHelper = ConfigUtil.getInstance();
      Object bean = beanHelper.getBean("passman");
      if (LOG_RES.logger().isDebugEnabled()) {
        LOG_RES.logger().debug("0202.0018", bean);
      } // if
      passMan = (IPasswordManager) bean;
    } // if

    return passMan;
  }// getPassMan
}
