/*
 * Appends four rampart policy elements to a given Kerberos configuration element: the service
 * principal name, its form, the client principal name and the client password. The text for each
 * is taken from the bean. The password comes from the bean's password manager under a key chosen
 * by the mode. setKerberosConfigBean must be called before addKerberosConfig, otherwise the bean
 * is null and the call fails.
 */
package com.zallador.pg.mediators;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;

public class KerberosConfigurationGenerator {
	/**
	 * All four names share the rampart policy namespace; only the local names differ.
	 */
	private static final QName ServicePrincipalName_Q = new QName("http://ws.apache.org/rampart/policy","servicePrincipalName");
	private static final QName ServicePrincipalNameForm_Q = new QName("http://ws.apache.org/rampart/policy","servicePrincipalNameForm");
	private static final QName ClientPrincipalName_Q = new QName("http://ws.apache.org/rampart/policy","principalName");
	private static final QName ClientPrincipalPassword_Q = new QName("http://ws.apache.org/rampart/policy","principalPassword");
	/**
	 * Set through setKerberosConfigBean and read on every addKerberosConfig call.
	 */
	KerberosConfigurationBean   kerberosConfigBean;
	

	/**
	 * Children are built with the target element's own factory. The password is looked up before
	 * anything is attached, so a failed lookup throws and leaves the element unchanged.
	 */
	public void addKerberosConfig(OMElement kerberosConfig) throws Exception {
		
		OMElement servicePrincipalNameEl = kerberosConfig.getOMFactory().createOMElement(ServicePrincipalName_Q);
		servicePrincipalNameEl.setText(kerberosConfigBean.getServicePrincipalName());
		
		OMElement servicePrincipalNameFormEl = kerberosConfig.getOMFactory().createOMElement(ServicePrincipalNameForm_Q);
		servicePrincipalNameFormEl.setText(kerberosConfigBean.getServicePrincipalNameForm());
		
		OMElement clientPrincipalNameEl = kerberosConfig.getOMFactory().createOMElement(ClientPrincipalName_Q);
		clientPrincipalNameEl.setText(kerberosConfigBean.getClientPrincipalName());
		
		OMElement clientPrincipalPasswordEl = kerberosConfig.getOMFactory().createOMElement(ClientPrincipalPassword_Q);
		String password =getPassword();
		clientPrincipalPasswordEl.setText(password);

		// Attached after any existing children, in the order password, client name, name form,
		// service name.
		kerberosConfig.addChild(clientPrincipalPasswordEl);
		kerberosConfig.addChild(clientPrincipalNameEl);
		kerberosConfig.addChild(servicePrincipalNameFormEl);
		kerberosConfig.addChild(servicePrincipalNameEl);
		
		
	}

	/**
	 * ALIAS looks up the alias name, NEW the service name, client principal and a fixed suffix,
	 * INCOMING the service name and that suffix, and any other mode yields an empty password. A
	 * null mode fails with a NullPointerException at the switch.
	 */
	private String getPassword() throws Exception {
		switch (kerberosConfigBean.getMode()) {
		case ALIAS:
			return this.kerberosConfigBean.getPassman().retrievePassword(kerberosConfigBean.getAliasName());
		case NEW:
			return this.kerberosConfigBean.getPassman().retrievePassword(kerberosConfigBean.getServiceName() + kerberosConfigBean.getClientPrincipalName() + "Kerberos_Outbound_Message_Client_Pass");
		case INCOMING:
			return this.kerberosConfigBean.getPassman().retrievePassword(kerberosConfigBean.getServiceName() + "Kerberos_Outbound_Message_Client_Pass");
			default:
				return "";
		}
		
	
	}
	public KerberosConfigurationBean getKerberosConfigBean() {
		return kerberosConfigBean;
	}
	public void setKerberosConfigBean(KerberosConfigurationBean kerberosConfigBean) {
		this.kerberosConfigBean = kerberosConfigBean;
	}

}
