/*
 * Builds a UserNameConfigurationBean from a mediator's XML configuration element. The mode
 * attribute selects the AuthMode, and the password manager bean from ConfigUtil is attached. Only
 * in NEW mode is the username child element read, then logged with the virtual service name taken
 * from the supplied properties.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.mediators.AuthMode;
import com.zallador.pg.mediators.ConfigurationBean;
import com.zallador.pg.mediators.UserNameConfigurationBean;
import com.zallador.pg.security.IPasswordManager;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.synapse.Mediator;

public class UserNameTokenMessageOutboundDeploymentHandler implements
		IMessageOutboundDeploymentHandler {

	protected static final PGLoggingResources LOG_RES = new PGLoggingResources(
			UserNameTokenMessageOutboundDeploymentHandler.class, PGLoggingResources.LoggingFacility.MEDIATORS);

	protected static final WmJournalLogger logger = LOG_RES.logger();

	// Mediator configuration specific attributes
	private static final QName ATT_MODE_Q = new QName("mode");
	private static final QName USERNAME_Q = new QName(
			"http://ws.apache.org/ns/synapse", "username");
	private static final QName PASSWORD_Q = new QName(
			"http://ws.apache.org/ns/synapse", "password");

	@Override
	public ConfigurationBean createConfigBean(OMElement elem, Properties props) {
		UserNameConfigurationBean bean = new UserNameConfigurationBean();

		// Mode attribute is matched regardless of case
		String mode = elem.getAttributeValue(ATT_MODE_Q).toUpperCase();
		// The attribute is upper-cased, so "new" and "New" both map to AuthMode.NEW. A name
		// matching no constant makes valueOf throw IllegalArgumentException, and a missing mode
		// attribute fails earlier, when toUpperCase is called on null.
		bean.setMode(AuthMode.valueOf(mode.toUpperCase()));

		IPasswordManager passman = (IPasswordManager) ConfigUtil
				.getInstance().getBean("passman");
		bean.setPassman(passman);
		switch (AuthMode.valueOf(mode)) {
		case NEW:
			OMElement userName = elem.getFirstChildWithName(USERNAME_Q);
			// Without a username child in the synapse namespace the bean keeps no user name and
			// nothing is logged; every other mode skips this lookup.
			if (userName != null) {
				bean.setUserName(userName.getText());
				logger.info("0070.0182",
						new Object[] { props.getProperty("VirtualService_Name"), bean.getUserName() });
			}
			break;
		default:
			break;
		}
		return bean;
	}

	@Override
	public Mediator create(ConfigurationBean bean, Properties prop) {
		return null;
	}

}
