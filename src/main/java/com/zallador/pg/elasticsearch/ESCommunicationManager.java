/*
 * Moves Elasticsearch publishing settings between the esPublisher bean and a properties manager,
 * using ESCommunication as the exchange object. Loading copies the connection and event settings
 * from the publisher and hands the password out Base64-encoded. Updating expects that encoded form
 * back, decodes it and pushes the plain password straight into the publisher, then saves the
 * remaining values as pg.es.* string properties. Beans are looked up through ConfigUtil on every
 * call.
 */
package com.zallador.pg.elasticsearch;

import com.zallador.pg.config.IFilePropertiesManager;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.pgmen.events.es.ESPublisher;
import com.zallador.pg.util.CollectionUtils;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.LocalizedMessage;

import java.util.Properties;

import org.apache.axiom.om.util.Base64;
import org.springframework.util.StringUtils;

public class ESCommunicationManager {

	private static final PGLoggingResources LOG_RES = new PGLoggingResources(
			ESCommunicationManager.class, PGLoggingResources.LoggingFacility.CORE);

	private static ESCommunicationManager _instance = new ESCommunicationManager();

	private ESCommunicationManager() {

	}

	/**
	 * Returns the shared instance, which is created when the class loads.
	 */
	public static ESCommunicationManager getInstance() {
		if (_instance == null) {
			_instance = new ESCommunicationManager();
		}
		return _instance;
	}

	public ESCommunication loadESCommunication() {

		ESCommunication esCommunication = new ESCommunication();

		ESPublisher esPublisher = (ESPublisher) ConfigUtil.getInstance()
				.getBean("esPublisher");

		// Without the publisher bean, the returned object keeps whatever defaults ESCommunication
		// has.
		if (esPublisher != null) {

			esCommunication.setUserName(esPublisher.getUsername());
			esCommunication.setHostName(esPublisher.getHostName());
			esCommunication.setPort(esPublisher.getPort());
			esCommunication.setProtocal(esPublisher.getProtocol());
			esCommunication.setPublishLifeCycleEvents(esPublisher
					.isPubLifecycleEventsEnabled());
			esCommunication
					.setPublishPolicyViolationEvents(esPublisher
							.isPubPolicyViolationEventsEnabled());
			esCommunication.setPublishErrorEvents(esPublisher
					.isPubErrorEventsEnabled());
			esCommunication.setPerfDataEnabled(esPublisher.isPdEnabled());
			esCommunication.setReportInterval(esPublisher.getReportInterval());

			// If encoding throws, the exception is dropped and the password is left unset on the
			// returned object.
			try {
				String p = CollectionUtils.encodeUsingBase64(esPublisher
						.getPassword());
				esCommunication.setPassword(p);
			} catch (Exception e) {

			}
		}

		return esCommunication;
	}

	public boolean updateProperties(ESCommunication esCommunication) {
		boolean result = false;

		IFilePropertiesManager mgr = (IFilePropertiesManager) ConfigUtil
				.getInstance().getBean("filePropertiesManager");

		// Without the manager no properties are built, so the publisher's password is not touched
		// either, and false is returned.
		if (mgr != null) {
			Properties prop = updateESProperties(esCommunication);

			result = mgr.saveProperties(prop);
		}

		return result;
	}

	// Creates the properties that have to be updated /added
	private Properties updateESProperties(ESCommunication esCommunication) {
		Properties prop = new Properties();

		prop.put("pg.es.userName", esCommunication.getUserName());
		prop.put("pg.es.hostName", esCommunication.getHostName());
		prop.put("pg.es.port", String.valueOf(esCommunication.getPort()));
		prop.put("pg.es.protocol", esCommunication.getProtocal());
		prop.put("pg.es.PgMenConfiguration.publishLifeCycleEvents",
				String.valueOf(esCommunication.getPublishLifeCycleEvents()));
		prop.put("pg.es.PgMenConfiguration.publishPolicyViolationEvents",
				String.valueOf(esCommunication
						.getPublishPolicyViolationEvents()));
		prop.put("pg.es.PgMenConfiguration.publishErrorEvents",
				String.valueOf(esCommunication.getPublishErrorEvents()));
		prop.put("pg.es.PgMenConfiguration.perfDataEnabled",
				String.valueOf(esCommunication.getPerfDataEnabled()));
		prop.put("pg.es.PgMenConfiguration.reportInterval",
				String.valueOf(esCommunication.getReportInterval()));

		// decode the password and update the property
		String secureString = esCommunication.getPassword();
		String plainString = null;
		// A null password skips decoding and leaves plainString null. A non-null value that is not
		// valid Base64 is logged and rejected with IllegalArgumentException, before the publisher
		// is changed or any property is returned.
		if (secureString != null) {
			if (!Base64.isValidBase64Encoding(secureString)) {

				LOG_RES.logger().error("0010.0401");

				LocalizedMessage msg = LOG_RES.newMessage("0010.0401");

				throw new IllegalArgumentException(msg.getMessage());
			}

			plainString = new String(Base64.decode(secureString));
		}
		// The flag is "true" only when the decoded password is non-empty; a null or empty input
		// records "false".
		prop.put("pg.es.password.changed",
				String.valueOf(!StringUtils.isEmpty(plainString)));

		// The password reaches the publisher here, before the caller's saveProperties runs, so it
		// changes whether or not the save succeeds; a null plainString is passed on as null.
		ESPublisher esPublisher = (ESPublisher) ConfigUtil.getInstance()
				.getBean("esPublisher");

		// call update password method of ESPublisher
		esPublisher.setPassword(plainString);

		return prop;
	}
}
