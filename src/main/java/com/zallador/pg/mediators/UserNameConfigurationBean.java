package com.zallador.pg.mediators;

import com.zallador.pg.security.IPasswordManager;

/**
 * Settings of an outbound WS-Security username token, read by
 * WSSUserNameTokenConfigurationGenerator. The mode decides where the user comes from: in NEW mode
 * it is the configured user name, whose password the password manager keeps.
 */
public class UserNameConfigurationBean implements ConfigurationBean {
	IPasswordManager passman;
	AuthMode mode;
	String userName;

	public void setPassman(IPasswordManager passman) {
		this.passman = passman;
	}

	public AuthMode getMode() {
		return mode;
	}

	public void setMode(AuthMode mode) {
		this.mode = mode;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}
}
