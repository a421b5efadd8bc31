/*
 * Fills the Rampart config's user element with the user name from a UserNameConfigurationBean;
 * RampartPolicyGenerator calls it when no Kerberos generator is set.
 */
package com.zallador.pg.mediators;

import org.apache.axiom.om.OMElement;

public class WSSUserNameTokenConfigurationGenerator {
	
	UserNameConfigurationBean userNameConfigBean;
	public  UserNameConfigurationBean getUserNameConfigBean() {
		return userNameConfigBean;
	}

	public void setUserNameConfigBean(
			UserNameConfigurationBean userNameConfigBean) {
		this.userNameConfigBean = userNameConfigBean;
	}

	public void addUserNameToken(OMElement userConfigEl) {
		userConfigEl.setText(userNameConfigBean.getUserName());
	}
	

}
