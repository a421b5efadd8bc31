/*
 * Reads a Kerberos authentication element from the message configuration into a
 * KerberosConfigurationBean, and wraps that bean in a MessageOutboundKerberosTokenMediator.
 * createConfigBean runs first, and create receives the bean it returns. The authentication mode
 * attribute decides which child elements are read. The virtual service name from props is set on
 * both the bean and the mediator.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.mediators.ConfigurationBean;
import com.zallador.pg.mediators.KerberosConfigurationBean;
import com.zallador.pg.mediators.MessageOutboundKerberosTokenMediator;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;

public class KerberosMessageOutboundDeploymentHandler implements
		IMessageOutboundDeploymentHandler {

	
	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			KerberosMessageOutboundDeploymentHandler.class, PGLoggingResources.LoggingFacility.MEDIATORS);
	protected static final WmJournalLogger logger = LOG_RES.logger();
	
	/**
	 * Element names are in the Synapse namespace, while the mode attribute is unqualified.
	 */
	private static final QName AUTH_Q = new QName("http://ws.apache.org/ns/synapse",
			"authentication");

	private static final QName ATT_MODE_Q = new QName("mode");

	private static final QName CLIENT_PRINCIPAL_Q = new QName(
			"http://ws.apache.org/ns/synapse", "client-principal");

	private static final QName SERVICE_PRINCIPAL_NAME_Q = new QName(
			"http://ws.apache.org/ns/synapse", "service-principal-name");

	private static final QName SERVICE_PRINCIPAL_NAME_FORM_Q = new QName(
			"http://ws.apache.org/ns/synapse", "service-principal-name-form");
	private static final QName ALIAS_NAME_Q = new QName("http://ws.apache.org/ns/synapse",
			"alias-name");

	@Override
	public ConfigurationBean createConfigBean(OMElement messageConfigEl,
			Properties props) {

		// Without an authentication child, the bean carries only the service name, with no mode,
		// password manager or principals.
		KerberosConfigurationBean bean = new KerberosConfigurationBean();

		// extract the authentication information
		OMElement authEl = messageConfigEl.getFirstChildWithName(AUTH_Q);
		if(authEl!=null){
			// The mode is upper-cased before lookup, so "alias" becomes AuthMode.ALIAS; a value
			// that matches no constant makes valueOf throw IllegalArgumentException.
			String mode = authEl.getAttributeValue(ATT_MODE_Q).toUpperCase();
			bean.setMode(AuthMode.valueOf(mode.toUpperCase()));
			// The password manager is fetched from ConfigUtil by the bean name "passman" and set
			// for every mode.
			IPasswordManager passman = (IPasswordManager) ConfigUtil
					.getInstance().getBean("passman");
			bean.setPassMan(passman);
	
			switch (AuthMode.valueOf(mode)) {
			// NEW and DELEGATION read the same three optional elements: client principal, service
			// principal name and its name form.
			case NEW:
	
				OMElement clientPrincipal = authEl
						.getFirstChildWithName(CLIENT_PRINCIPAL_Q);
	
				if (clientPrincipal != null) {
					bean.setClientPrincipalName(clientPrincipal.getText());
				}
	
				OMElement servicePrincipalName = authEl
						.getFirstChildWithName(SERVICE_PRINCIPAL_NAME_Q);
	
				if (servicePrincipalName != null) {
					bean.setServicePrincipalName(servicePrincipalName.getText());
				}
				OMElement servicePrincipalNameForm = authEl
						.getFirstChildWithName(SERVICE_PRINCIPAL_NAME_FORM_Q);
				if (servicePrincipalNameForm != null) {
					bean.setServicePrincipalNameForm(servicePrincipalNameForm
							.getText());
	
				}
	
				break;
	
			// ALIAS reads only the alias name, leaving the principal fields as the bean holds
			// them.
			case ALIAS:
	
				OMElement alias = authEl.getFirstChildWithName(ALIAS_NAME_Q);
				if (alias != null) {
					bean.setAliasName(alias.getText());
				}
	
				break;
			case DELEGATION:
				if (authEl.getFirstChildWithName(CLIENT_PRINCIPAL_Q) != null) {
					bean.setClientPrincipalName(authEl.getFirstChildWithName(
							CLIENT_PRINCIPAL_Q).getText());
				}
	
				if (authEl.getFirstChildWithName(SERVICE_PRINCIPAL_NAME_Q) != null) {
					bean.setServicePrincipalName(authEl.getFirstChildWithName(
							SERVICE_PRINCIPAL_NAME_Q).getText());
				}
				if (authEl.getFirstChildWithName(SERVICE_PRINCIPAL_NAME_FORM_Q) != null) {
					bean.setServicePrincipalNameForm(authEl
							.getFirstChildWithName(SERVICE_PRINCIPAL_NAME_FORM_Q)
							.getText());
				}
	
				break;
	
			// INCOMING and any mode not listed read only the service principal name and its form.
			case INCOMING:
	
				servicePrincipalName = authEl
						.getFirstChildWithName(SERVICE_PRINCIPAL_NAME_Q);
	
				if (servicePrincipalName != null) {
					bean.setServicePrincipalName(servicePrincipalName.getText());
				}
				servicePrincipalNameForm = authEl
						.getFirstChildWithName(SERVICE_PRINCIPAL_NAME_FORM_Q);
				if (servicePrincipalNameForm != null) {
					bean.setServicePrincipalNameForm(servicePrincipalNameForm
							.getText());
	
				}
	
				break;
			default:
	
				servicePrincipalName = authEl
						.getFirstChildWithName(SERVICE_PRINCIPAL_NAME_Q);
	
				if (servicePrincipalName != null) {
					bean.setServicePrincipalName(servicePrincipalName.getText());
				}
				servicePrincipalNameForm = authEl
						.getFirstChildWithName(SERVICE_PRINCIPAL_NAME_FORM_Q);
				if (servicePrincipalNameForm != null) {
					bean.setServicePrincipalNameForm(servicePrincipalNameForm
							.getText());
	
				}
	
				break;
	
			}
	
			// Logs the parsed settings; fields the chosen mode did not read are logged as the bean
			// holds them.
			logger.info(
					"0070.0168",
					new Object[] {
					props.getProperty("VirtualService_Name"),
					bean.getMode(),
					bean.getClientPrincipalName(),
					bean.getAliasName(),
					bean.getServicePrincipalName(),
					bean.getServicePrincipalNameForm() });

		}
		
		// The service name is set whether or not an authentication element was present.
		bean.setServiceName(props
				.getProperty("VirtualService_Name"));
		return bean;

	}

	@Override
	public Mediator create(ConfigurationBean bean, Properties props) {

		MessageOutboundKerberosTokenMediator
				mediator = new MessageOutboundKerberosTokenMediator();
		// The cast expects the KerberosConfigurationBean produced by createConfigBean; the service
		// name is read from props again rather than taken from the bean.
		mediator.setKerberosConfigBean((KerberosConfigurationBean) bean);
		mediator.setServiceName(props.getProperty("VirtualService_Name"));
		return mediator;
	}

}
