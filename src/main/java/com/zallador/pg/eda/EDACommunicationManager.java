/*
 * Moves EDA settings between the PgMenEdaConfiguration bean and a properties manager, using
 * EDACommunication as the exchange object. loadEDACommunication copies the bean's seven values
 * into a new EDACommunication. updateProperties turns one back into pg.nerv.PgMenConfiguration.*
 * string properties and hands them to the filePropertiesManager bean to save. Both beans are
 * looked up through ConfigUtil on each call, so nothing is cached between calls.
 */
package com.zallador.pg.eda;

import com.zallador.pg.config.IFilePropertiesManager;
import com.zallador.pg.pgmen.events.eda.EDAEventConstants;
import com.zallador.pg.pgmen.events.eda.PgMenEdaConfiguration;
import com.zallador.pg.util.ConfigUtil;

import java.util.Properties;

public class EDACommunicationManager implements EDAEventConstants {
	private static EDACommunicationManager _instance = new EDACommunicationManager();

	private EDACommunicationManager() {

	}

	/**
	 * Returns the shared instance, which is created when the class loads.
	 */
	public static EDACommunicationManager getInstance() {
		if (_instance == null) {
			_instance = new EDACommunicationManager();
		}
		return _instance;
	}

	public EDACommunication loadEDACommunication() {

		EDACommunication edaCommn = new EDACommunication();

		PgMenEdaConfiguration edaBean = (PgMenEdaConfiguration) ConfigUtil
				.getInstance().getBean("PgMenEdaConfiguration");

		// With no configuration bean the caller still gets an object, holding the defaults: all
		// flags false and an interval of 0.
		if (edaBean != null) {

			edaCommn.setEmitToDefaultEndpoint(edaBean.is_emitToEDADefEP());
			edaCommn.setEmitToSqlEndpoint(edaBean.is_emitToSqlEP());
			edaCommn.setPublishLifeCycleEvents(edaBean
					.isLifeCycleEventPublished());
			edaCommn.setPublishPolicyViolationEvents(edaBean
					.isPolicyViolationEventPublished());
			edaCommn.setPublishErrorEvents(edaBean.isErrorEventPublished());
			edaCommn.setPerfDataEnabled(edaBean.isPdCollectionEnabled());
			edaCommn.setReportInterval(edaBean.getReportInterval());
		}

		return edaCommn;
	}

	public boolean updateProperties(EDACommunication edaCommn) {
		boolean result = false;

		IFilePropertiesManager mgr = (IFilePropertiesManager) ConfigUtil
				.getInstance().getBean("filePropertiesManager");

		// Without the manager no properties are built and false is returned; otherwise the result
		// is whatever saveProperties reports.
		if (mgr != null) {
			Properties prop = updateEDAProperties(edaCommn);

			result = mgr.saveProperties(prop);
		}

		return result;
	}

	// Creates the properties that have to be updated /added
	private Properties updateEDAProperties(EDACommunication edaCommn) {
		Properties prop = new Properties();

		// Each value is stored in its string form; for example, true becomes "true" and an
		// interval of 30 becomes "30".
		prop.put("pg.nerv.PgMenConfiguration.emitToDefaultEndpoint", String.valueOf(edaCommn.isEmitToDefaultEndpoint()));
		prop.put("pg.nerv.PgMenConfiguration.emitToSqlEndpoint", String.valueOf(edaCommn.isEmitToSqlEndpoint()));
		prop.put("pg.nerv.PgMenConfiguration.publishLifeCycleEvents", String.valueOf(edaCommn.isPublishLifeCycleEvents()));
		prop.put("pg.nerv.PgMenConfiguration.publishPolicyViolationEvents", String.valueOf(edaCommn.isPublishPolicyViolationEvents()));
		prop.put("pg.nerv.PgMenConfiguration.publishErrorEvents", String.valueOf(edaCommn.isPublishErrorEvents()));
		prop.put("pg.nerv.PgMenConfiguration.perfDataEnabled", String.valueOf(edaCommn.isPerfDataEnabled()));
		prop.put("pg.nerv.PgMenConfiguration.reportInterval", String.valueOf(edaCommn.getReportInterval()));
		

		return prop;
	}

}
