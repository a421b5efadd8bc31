/*
 * Saves LicenseMetrics records for the GATEWAY_LICENSE destination through the
 * ILicensePersistenceHandler bean. send, onInit and onDestroy do nothing, and isActive always
 * reports true.
 */
package com.zallador.pg.pgmen.events.gateway;

import com.zallador.apigateway.api.model.license.LicenseMetrics;
import com.zallador.pg.init.BeanConfigUtil;
import com.zallador.pg.pgmen.PgMenException;
import com.zallador.pg.pgmen.events.EventSender;
import com.zallador.pg.pgmen.events.ILicensePersistenceHandler;
import com.zallador.pg.pgmen.policy.config.DestinationConfigType;

import java.io.Serializable;

public class LicenseEventSender extends EventSender {

	public static final String BEAN_NAME = "LicenseEventSender";

	public LicenseEventSender() {
		super();
		setDestinationConfigType(DestinationConfigType.GATEWAY_LICENSE);
	}
	
	@Override
	public boolean isActive() {
		return true;
	}

	public void send(Serializable eventContent, String eventType) throws PgMenException {
		// DO nothing.
	}
	
	protected void onInit() throws Exception {
		// Nothing to perform
	}

	protected void onDestroy() throws Exception {
		// Nothing to perform
	}

	protected void onSend(Serializable eventContent) throws Exception {
		try {
			// The handler is looked up again on every send rather than cached, so a bean that
			// becomes available later is still used.
			ILicensePersistenceHandler handler = (ILicensePersistenceHandler) BeanConfigUtil.getInstance().getBean(ILicensePersistenceHandler.BEAN_NAME);
			LicenseMetrics lc = (LicenseMetrics) eventContent;
			// Records with a zero total are not saved, and a missing handler bean skips the save
			// without any error.
			if(lc.getTotalCount() > 0 && handler != null){
				handler.saveLicenseMetrics(lc);
			}
		} catch (Exception e) {
			throw e;
		}
	}
}
