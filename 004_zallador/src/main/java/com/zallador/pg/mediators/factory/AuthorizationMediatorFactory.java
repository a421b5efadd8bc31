/*
 * Builds an authorization mediator from a Synapse "authorization" XML element. createMediator
 * checks the tag, attaches the "authorizationManager" bean and copies the optional name attribute.
 * It then passes the users, groups and accessProfiles children to processUserGroup, which splits
 * each comma list into entries on the mediator. At least one of those three children must be
 * present, or a policy-creation exception is thrown. Both methods work on the same mediator field,
 * so creation is synchronized.
 */
package com.zallador.pg.mediators.factory;

import com.zallador.pg.config.ConfigProvider;
import com.zallador.pg.exceptions.IExceptionProvider;
import com.zallador.pg.logging.provider.ILoggerProvider;
import com.zallador.pg.logging.provider.ILoggingResources;
import com.zallador.pg.mediators.AuthorizationMediator;
import com.zallador.pg.security.IAuthorizationManager;

import java.util.Properties;

import javax.xml.namespace.QName;

import org.apache.axiom.om.OMElement;
import org.apache.commons.lang.StringUtils;
import org.apache.synapse.Mediator;
import org.apache.synapse.config.xml.MediatorFactory;

public class AuthorizationMediatorFactory implements MediatorFactory {

	private static final ILoggingResources LOG_RES = ConfigProvider.getInstance().getLoggingProvider()
			.getLoggingResources(AuthorizationMediatorFactory.class, ILoggerProvider.LoggingFacility.IAM);
	private static final QName AUTH_Q = new QName("http://ws.apache.org/ns/synapse", "authorization");
	private static final QName ATTR_NAME_Q = new QName("name");
	private static final QName USERS_Q = new QName("http://ws.apache.org/ns/synapse", "users");
	private static final QName GROUPS_Q = new QName("http://ws.apache.org/ns/synapse", "groups");
	private static final QName ACCESS_PROFILES_Q = new QName("http://ws.apache.org/ns/synapse", "accessProfiles");

	/**
	 * Holds the mediator under construction so processUserGroup can add to it; because each call
	 * overwrites it, one factory instance must not build two mediators at once.
	 */
	AuthorizationMediator authMediator;

	public synchronized Mediator createMediator(OMElement elem, Properties props) {
		// Clearing the field first makes a call with a null or wrongly tagged element return null
		// instead of the mediator left by an earlier call.
		authMediator = null;

		// If elem is null or has a different tag, nothing is built and null is returned.
		if (elem != null && elem.getQName().equals(getTagQName())) {

			authMediator = new AuthorizationMediator();

			authMediator.setAuthorizationManager(
					(IAuthorizationManager) ConfigProvider.getInstance().getBeanProvider().getBean("authorizationManager"));

			String name = ((OMElement) elem).getAttributeValue(ATTR_NAME_Q);
			if (StringUtils.isNotEmpty(name))
				authMediator.setName(name);

			OMElement userEl = elem.getFirstChildWithName(USERS_Q);
			OMElement groupEl = elem.getFirstChildWithName(GROUPS_Q);
			OMElement accessProfileEl = elem.getFirstChildWithName(ACCESS_PROFILES_Q);

			// The check is only for presence, so an empty users element still passes and yields a
			// mediator with no users.
			if (userEl == null && groupEl == null && accessProfileEl == null) {
				LOG_RES.logger().info("0102.0006");
				IExceptionProvider provider = (IExceptionProvider) ConfigProvider.getInstance()
						.getBeanProvider().getBean("exceptionProvider");
				throw provider.getException(IExceptionProvider.ExceptionType.POLICY_CREATION_EXCEPTION, AuthorizationMediatorFactory.class, "0102.0006", new Object[0]);
			}

			processUserGroup(userEl, groupEl, accessProfileEl);

			if (LOG_RES.logger().isDebugEnabled()) {
				LOG_RES.logger().debugString(() -> "Authorization Mediator is successfully created.");
			}
		}
		return authMediator;
	}

	private void processUserGroup(OMElement userEl, OMElement groupEl, OMElement accessProfileEl) {

		if (userEl != null) {
			// Entries are split on commas, trimmed, and blank pieces are dropped, so " a, ,b,"
			// adds "a" and "b"; groups and access profiles below follow the same rule.
			String[] users = userEl.getText().split(",");
			for (String user : users) {
				if (StringUtils.isNotBlank(user)) {
					this.authMediator.addUser(user.trim());
				}
			}
		}

		if (groupEl != null) {
			String[] groups = groupEl.getText().split(",");
			for (String group : groups) {
				if (StringUtils.isNotBlank(group)) {
					this.authMediator.addGroup(group.trim());
				}
			}
		}

		if (accessProfileEl != null) {
			String[] accessProfiles = accessProfileEl.getText().split(",");
			for (String accessProfile : accessProfiles) {
				if (StringUtils.isNotBlank(accessProfile)) {
					this.authMediator.addAccessProfile(accessProfile.trim());
				}
			}
		}
	}

	public QName getTagQName() {
		return AUTH_Q;
	}
}
