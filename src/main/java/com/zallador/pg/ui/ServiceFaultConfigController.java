/*
 * Reads and saves the provider-fault settings, a fault reason and a flag for sending the native
 * provider fault, between the pipeline and the IServiceGlobalConfig bean named
 * "serviceFaultConfig". Both handlers look the bean up on every access, catch any Throwable, pass
 * it to logAndSendErrorsToDSP with their own resource key, and destroy their cursor in finally.
 */
package com.zallador.pg.ui;

import com.zallador.pg.config.IServiceGlobalConfig;
import com.zallador.pg.exceptions.PGConfigurationException;
import com.zallador.pg.logging.PGLoggingResources;
import com.zallador.pg.util.ConfigUtil;
import com.webmethods.sc.logging.log4j.WmJournalLogger;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.List;

public class ServiceFaultConfigController {

	// Build a resource bundle so it can be used wherever needed
	static PGLoggingResources LOG_RES = new PGLoggingResources(ServiceFaultConfigController.class,
			PGLoggingResources.LoggingFacility.CORE);
	static WmJournalLogger logger = LOG_RES.logger();

	/**
	 * Pipeline keys shared by the get and save handlers.
	 */
	static final String FAULT_REASON_VAR = "pg.providerFault.reason";
	static final String SEND_NATIVE_PROVIDER_FAULT_VAR = "pg.providerFault.enabled";

	/**
	 * Puts the current provider fault settings into the pipeline.
	 * 
	 * @param pipeline
	 */
	public static void getServiceFaultConfig(IData pipeline) throws ServiceException {
		List<String> errMsgs = new ArrayList<String>();
		IDataCursor cursor = null;
		try {
			cursor = pipeline.getCursor();

			String reasonString = getServiceGlobalCfg().getFaultReason();

			IDataUtil.put(cursor, FAULT_REASON_VAR, reasonString);

			boolean sendFault = getServiceGlobalCfg().isSendNativeProviderFault();
			IDataUtil.put(cursor, SEND_NATIVE_PROVIDER_FAULT_VAR, sendFault);

		} catch (Throwable t) {
			logAndSendErrorsToDSP("0010.0028", errMsgs, t, cursor);
		} finally {
			if (cursor != null)
				cursor.destroy();
		}

	}

	public static void saveServiceFaultConfig(IData pipeline) throws ServiceException {

		List<String> errMsgs = new ArrayList<String>();
		IDataCursor cursor = null;
		try {
			cursor = pipeline.getCursor();

			// The flag arrives as a string; Boolean.parseBoolean gives true only for "true" in any
			// letter case, so null or any other text turns it off.
			String reasonString = (String) IDataUtil.get(cursor, FAULT_REASON_VAR);
			String faultStr = (String) IDataUtil.get(cursor, SEND_NATIVE_PROVIDER_FAULT_VAR);

			boolean sendProviderFault = Boolean.parseBoolean(faultStr);

			// Both values are set before saveConfig is called, so a single save stores the reason
			// and the flag together.
			getServiceGlobalCfg().setFaultReason(reasonString);
			getServiceGlobalCfg().setSendNativeProviderFault(sendProviderFault);
			getServiceGlobalCfg().saveConfig();

		} catch (Throwable t) {
			logAndSendErrorsToDSP("0010.0029", errMsgs, t, cursor);
		} finally {
			if (cursor != null)
				cursor.destroy();
		}
	}
	private static IServiceGlobalConfig getServiceGlobalCfg() {
		IServiceGlobalConfig globalServiceCfg = (IServiceGlobalConfig) ConfigUtil.getInstance().getBean("serviceFaultConfig");
		return globalServiceCfg;
	}

	/**
	 * Log error message and set documents in output variables.
	 * 
	 * @param resourceKey
	 * @param errMsgs
	 * @param t
	 * @param cursor
	 */

	private static void logAndSendErrorsToDSP(String resourceKey, List<String> errMsgs, Throwable t,
			IDataCursor cursor) {
		// Except for classes already have their error message added in errMsgs
		if (!(t instanceof PGConfigurationException))
			logger.error(resourceKey, new Object[] { t.getClass().getName() + " " + t.getMessage(), errMsgs }, t);

		// Moves to the end so that keys not yet in the pipeline are appended after the existing
		// entries.
		cursor.last();

		// The first entry always describes the throwable itself, e.g.
		// "java.lang.IllegalStateException bad value"; both callers pass an empty list, so sz and
		// count are 1.
		int sz = 1 + (errMsgs == null ? 0 : errMsgs.size());
		IData[] values = new IData[sz];
		values[0] = IDataFactory.create();
		values[0].getCursor().insertAfter("message", t.getClass().getName() + " " + t.getMessage());

		for (int i = 1; i < sz; i++) {
			values[i] = IDataFactory.create();
			values[i].getCursor().insertAfter("message", errMsgs.get(i));
		}

		IDataUtil.put(cursor, "messages", values);
		IDataUtil.put(cursor, "count", sz);
	}
}
