package com.zallador.pg.pgmen.events.apiportal;

import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;

import java.io.Serializable;

/**
 * One API portal the gateway publishes its events to: its id and name, URL, tenant and the user it
 * signs in as. The password itself is not held; it is read from the password manager under the
 * password handle when needed.
 */
public class APIPortalInstance implements Serializable {

	private static final long serialVersionUID = 1L;

	private String ID;
	private String name;
	private String url;
	private String tenant;
	private String userName;
	private String passwordHandle;

	public String getID() {
		return ID;
	}

	public void setID(String ID) {
		this.ID = ID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getTenant() {
		return tenant;
	}

	public void setTenant(String tenant) {
		this.tenant = tenant;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPasswordHandle() {
		return passwordHandle;
	}

	public void setPasswordHandle(String passwordHandle) {
		this.passwordHandle = passwordHandle;
	}

	/**
	 * @return the password kept by the password manager under the handle, or null when there is no
	 *         handle or the password cannot be read
	 */
	public String getPassword() {
		if (passwordHandle == null) {
			return null;
		}
		try {
			IPasswordManager passMan = (IPasswordManager) ConfigUtil.getInstance()
					.getBean(IPasswordManager.DEFAULT_NAME);
			return passMan == null ? null : passMan.retrievePassword(passwordHandle);
		} catch (Exception e) {
			return null;
		}
	}
}
