package com.zallador.pg.security.ws.saml;

import com.zallador.pg.security.ws.utils.PassManHelper;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Class which contains a username and a handle to its stored password.
 */
@XmlType(propOrder = { "username", "pwdHandle", "pwdType" })
@XmlAccessorType(XmlAccessType.FIELD)
public class UsernameTokenConfig implements ILogger {

  /** Password type */
  public enum PasswordType {
    NONE("0050.0405"), TEXT("0050.0406"), DIGEST("0050.0407");

    String key;

    PasswordType(String key) {
      this.key = key;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Enum#toString()
     */
    @Override
    public String toString() {
      // This returns the localized message text, not the constant name, so use name() wherever a
      // stable identifier is needed.
      return LOG_RES.newMessage(key).getMessage();
    }
  }

  // The handle is this prefix followed by the username; for example, username "user1" gives
  // "sts.ut.pwd.handle.user1".
  public static final String PWD_HANDLE_PREFIX = "sts.ut.pwd.handle.";

  /** Username */
  @XmlElement
  private String username;
  /** User password handle (prefix followed by the username) */
  @XmlElement
  private String pwdHandle;
  /** Password type */
  @XmlElement
  private PasswordType pwdType;

  /**
   * Default constructor, needed by JAXB
   */
  public UsernameTokenConfig() {
  }

  // The constructor stores the password through PassManHelper as a side effect. Configurations
  // with the same username share one handle.
  public UsernameTokenConfig(String username, String password,
      PasswordType pwdType) {
    this.username = username;
    this.pwdHandle = PWD_HANDLE_PREFIX + username;
    PassManHelper.storePassword(password, pwdHandle);
    this.pwdType = pwdType;
  }

  /**
   * Get the username
   * 
   * @return username part
   */
  public String getUsername() {
    return username;
  }

  /**
   * Get the password of this username
   * 
   * @return password part
   */
  public String getPassword() {
    // The handle is rebuilt from the username instead of read from pwdHandle, so a deserialized
    // pwdHandle with another value is not used here.
    return PassManHelper.getPassword(PWD_HANDLE_PREFIX + getUsername());
  }

  /**
   * Get the password type
   * 
   * @return password type
   */
  public PasswordType getPwdType() {
    return pwdType;
  }

  public String getPwdHandle() {
    return pwdHandle;
  }

}
